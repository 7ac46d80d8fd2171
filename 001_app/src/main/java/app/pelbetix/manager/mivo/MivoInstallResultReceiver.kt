/*
 * Reads the saved one-tap state and lets InstallOutcome interpret the broadcast against its nonce,
 * session id and multi flag. The resulting phase is then written back through MivoOneTapState.
 */
package app.pelbetix.manager.mivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.syritix.install.InstallOutcome

/** Receives package installer session results and updates the one-tap state. */
class MivoInstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val state = MivoOneTapState.read(context)
        // A missing session falls back to -2, which differs from the -1 this receiver stores once
        // a session is done.
        val outcome = InstallOutcome.read(intent, state.optString("nonce"), state.optInt("session", -2), state.optBoolean("multi"))
        Log.i("MIVOOneTap", "INSTALL_RESULT session=${state.optInt("session")} next=${outcome.next} detail=${outcome.detail}")
        when (outcome.next) {
            "CONFIRM" -> MivoOneTapState.change(context) { it.put("phase", "CONFIRM").put("confirmation", outcome.confirmation!!.toUri(Intent.URI_INTENT_SCHEME)).put("confirmationLaunched", false).put("progress", 0.95) }
            "READY" -> MivoOneTapState.change(context) { it.put("phase", "READY").put("session", -1).remove("confirmation") }
            "SEQUENTIAL" -> MivoOneTapState.change(context) { it.put("phase", "READY").put("session", -1).put("sequential", true).remove("confirmation") }
            "IGNORE" -> Unit
            else -> MivoOneTapState.error(context, outcome.error!!, outcome.detail)
        }
    }
}
