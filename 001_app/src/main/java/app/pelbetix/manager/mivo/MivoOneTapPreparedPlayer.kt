/*
 * Delegates to PreparedPlayerCache.find with this activity and REQUIRED_SCHEMA.
 */
package app.pelbetix.manager.mivo

import app.syritix.update.PreparedPlayerCache

internal fun MivoOneTapActivity.readyPlayer() =
    PreparedPlayerCache.find(this, PreparedPlayerCache.REQUIRED_SCHEMA)
