/*
 * Delegates to PreparedPlayerCache.find with this activity and the fixed argument 65.
 */
package app.pelbetix.manager.mivo

import app.syritix.update.PreparedPlayerCache

internal fun MivoOneTapActivity.readyPlayer() =
    PreparedPlayerCache.find(this, 65)
