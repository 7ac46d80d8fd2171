/*
 * Waits 1.5 seconds, calls foreground(), then calls complete() only when the saved phase is
 * INSTALL or CONFIRM and allReady() holds.
 */
package app.pelbetix.manager.mivo

import kotlinx.coroutines.delay

internal suspend fun MivoOneTapActivity.confirmationResult() {
    delay(1_500)
    foreground()
    if (
        MivoOneTapState.read(this).optString("phase") in setOf("INSTALL", "CONFIRM") &&
        allReady()
    ) complete()
}
