/*
 * Shows a share sheet for the user's invite link. It first checks that the app is current and the
 * user is signed in, then fetches the link on the IO dispatcher, checks its format and passes it
 * to the system chooser. Signed-out users are sent to MivoProActivity instead. Any failure shows a
 * localized toast, and the finally block always finishes the activity, so it lives for a single
 * attempt.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MivoInviteActivity : Activity() {
    /**
     * Main-dispatcher scope tied to this activity. SupervisorJob keeps a failing child from
     * cancelling the scope, and onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null state means the activity was recreated, so it closes instead of requesting
        // and sharing the invite again.
        if (savedInstanceState != null) {
            finish()
            return
        }
        scope.launch {
            try {
                MivoAppUpdates.requireCurrent(this@MivoInviteActivity)
                val snapshot = MivoEntitlements.snapshot(this@MivoInviteActivity)
                if (!snapshot.optBoolean("signedIn")) {
                    startActivity(Intent(this@MivoInviteActivity, MivoProActivity::class.java))
                    return@launch
                }
                val response = withContext(Dispatchers.IO) {
                    MivoEntitlements.request(this@MivoInviteActivity, "/v1/invite", null, true)
                }
                val url = response.getString("url")
                // Only a well-formed invite link is shared.
                require(Regex("https://invite\\.example/i/[A-Za-z0-9_-]{3,80}").matches(url))
                val title = when (mivoLanguage(this@MivoInviteActivity)) {
                    "az" -> "Dostunu dəvət et"
                    "en" -> "Invite a friend"
                    else -> "Пригласить друга"
                }
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
                    title
                ))
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from onDestroy ends the coroutine without showing
                // the error toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(
                    this@MivoInviteActivity,
                    when (mivoLanguage(this@MivoInviteActivity)) {
                        "az" -> "Dəvət açıla bilmədi. Yenidən cəhd edin."
                        "en" -> "Could not open invitation. Please retry."
                        else -> "Не удалось открыть приглашение. Повторите попытку."
                    },
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                finish()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
