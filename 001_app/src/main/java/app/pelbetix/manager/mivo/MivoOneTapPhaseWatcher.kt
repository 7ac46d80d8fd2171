/*
 * Polls the saved state every 500 ms while the scope is active. CONFIRM resumes confirmation,
 * ERROR and SUCCESS do nothing, and any other phase calls drive().
 */
package app.pelbetix.manager.mivo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MivoOneTapActivity.resumedLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        val state = MivoOneTapState.read(this)
        when (state.optString("phase")) {
            "CONFIRM" -> resumeConfirmation()
            "ERROR", "SUCCESS" -> Unit
            else -> drive()
        }
        // delay is cancellable, so cancelling the scope also ends the loop here.
        delay(500)
    }
}
