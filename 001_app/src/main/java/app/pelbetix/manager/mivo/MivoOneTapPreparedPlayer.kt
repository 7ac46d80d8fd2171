/*
 * Delegates to PreparedPlayerCache.find with this activity and the fixed argument 65.
 */
package app.pelbetix.manager.mivo

import app.syritix.update.PreparedPlayerCache

private fun MivoOneTapActivity.findPreparedPlayer() =
    PreparedPlayerCache.find(this, 65)
