/*
 * Hosts a web view screen for account access. The page sends string commands, and the activity
 * turns them into sign-in, refresh, logout, invite sharing, renewal and activation requests; every
 * state change goes back to the page through publish as one JSON object. Network work runs on the
 * IO dispatcher inside action, where the busy flag allows only one command at a time. onResume
 * starts either a five-second login poll or, after a login return, a faster AuthReturnFlow check,
 * and onPause cancels it. A requested invite is kept in preferences with a ten-minute deadline so
 * it can resume after sign-in.
 */
package app.pelbetix.manager.mivo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.syritix.web.AuthReturnFlow
import app.syritix.web.ExpiredAccessMessage
import app.syritix.web.MivoWebView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MivoProActivity : AppCompatActivity() {
    /**
     * Stays null when onCreate returns early, so publish and onDestroy then do nothing with it.
     */
    private var web: MivoWebView? = null
    /**
     * Holds the single background job, either the login poll or the return check; each new start
     * cancels the previous one first.
     */
    private var poll: Job? = null
    /**
     * Makes action ignore new commands while one runs and is shown to the page;
     * completeReturnedLogin also holds it for its whole run.
     */
    private var busy = false
    /**
     * Last localized status text; it is sent with every publish until replaced, and
     * auth.return.account clears it.
     */
    private var message = ""
    /**
     * Makes onResume run the return check instead of the normal poll, and is sent to the page as
     * authReturn.
     */
    private var returningAfterLogin = false

    // Shares the invite link if one was requested in the last ten minutes and the user is signed in.
    private fun continueInvitation(): Boolean {
        val preferences = getSharedPreferences("mivo_invite_action", MODE_PRIVATE)
        // With no stored deadline the default 0 is always in the past, so nothing is shared and
        // false is returned.
        if (preferences.getLong("until", 0L) <= System.currentTimeMillis() ||
            !MivoEntitlements.snapshot(this@MivoProActivity).optBoolean("signedIn")
        ) return false
        // The deadline is removed before sharing so a later poll or return step cannot share the
        // same invite twice.
        preferences.edit().remove("until").apply()
        // busy must be cleared because completeReturnedLogin may still hold it, and action would
        // otherwise silently drop inviteFriend.
        busy = false
        returningAfterLogin = false
        inviteFriend()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the update check returns false no view is built, so web stays null.
        if (!MivoAppUpdates.ensure(this, false)) return
        returningAfterLogin = intent.getBooleanExtra("mivo_auth_return", false)
        // The deadline is now plus 600,000 ms, long enough to survive the login round trip through
        // the browser.
        if (intent.getBooleanExtra("mivo_invite", false)) getSharedPreferences("mivo_invite_action", MODE_PRIVATE)
            .edit().putLong("until", System.currentTimeMillis() + 10 * 60 * 1000).apply()
        val root = mivoRoot(this)
        // The second callback argument is unused, and a command not listed below throws
        // IllegalArgumentException.
        web = MivoWebView(this, MivoWebAssets.source(this), "pro", false) { command, _ ->
            when (command) {
                "back", "close" -> finish()
                "access.login" -> action {
                    // Only opens the login page; completion is found later by the polling started
                    // in onResume.
                    val url = withContext(Dispatchers.IO) { MivoEntitlements.beginLogin(this@MivoProActivity) }
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                "auth.return.account" -> {
                    // Switches from the return check back to the normal account view and clears
                    // any status text.
                    poll?.cancel()
                    returningAfterLogin = false
                    // Removing the extra keeps this intent from turning the return check on again.
                    intent.removeExtra("mivo_auth_return")
                    busy = false
                    message = ""
                    publish()
                }
                "access.continue" -> {
                    mivoVideo(this)
                    finish()
                }
                "app.exit" -> {
                    poll?.cancel()
                    // Opens the home screen, then finishes every activity of this affinity and
                    // removes the task.
                    startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    finishAffinity()
                    finishAndRemoveTask()
                }
                "access.refresh" -> action {
                    withContext(Dispatchers.IO) { MivoEntitlements.refresh(this@MivoProActivity) }
                    message = when (mivoLanguage(this@MivoProActivity)) {
                        "az" -> "Status yenilәndi"
                        "en" -> "Status refreshed"
                        else -> "Статус обновлён"
                    }
                }
                "access.invite" -> inviteFriend()
                "access.logout" -> action {
                    withContext(Dispatchers.IO) { MivoEntitlements.logout(this@MivoProActivity) }
                }
                "expired.renew" -> action {
                    // The profile email is placed into the renewal text, which becomes the only
                    // text query parameter of the fixed chat link.
                    val profile = withContext(Dispatchers.IO) { MivoEntitlements.request(this@MivoProActivity, "/v1/profile", signedIn = true) }
                    val renewal = ExpiredAccessMessage.renewal(mivoLanguage(this@MivoProActivity), profile.getString("email"))
                    val uri = Uri.Builder().scheme("https").authority("wa.me").appendPath("15555550100")
                        .appendQueryParameter("text", renewal).build()
                    startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
                }
                "pay" -> action {
                    val activation = withContext(Dispatchers.IO) {
                        MivoEntitlements.request(this@MivoProActivity, "/v1/activation/whatsapp", JSONObject().put("lang", mivoLanguage(this@MivoProActivity)), true)
                    }
                    val uri = Uri.parse(activation.getString("url"))
                    // The server link is accepted only when it exactly matches the fixed scheme,
                    // host and path and has a single non-blank text parameter with no user info,
                    // port or fragment; any mismatch throws, action shows the service error, and
                    // nothing is opened.
                    require(uri.scheme == "https" && uri.host == "wa.me" && uri.encodedPath == "/15555550100" &&
                        uri.userInfo == null && uri.port == -1 && uri.fragment == null &&
                        uri.queryParameterNames == setOf("text") && !uri.getQueryParameter("text").isNullOrBlank())
                    startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
                    // The hint is set only after the chat has been opened successfully.
                    message = when (mivoLanguage(this@MivoProActivity)) {
                        "az" -> "WhatsApp-da hesabınızın e-poçtu ilə mesaj açılacaq. Aktivləşdirmə üçün «Göndər» düyməsinə toxunun."
                        "en" -> "WhatsApp will open a message with your account email. Tap Send to request activation."
                        else -> "В WhatsApp откроется сообщение с вашей почтой. Нажмите «Отправить», чтобы запросить активацию."
                    }
                }
                else -> throw IllegalArgumentException()
            }
        }
        root.addView(web)
        setContentView(root)
        // Gives the page its initial state before any command arrives.
        publish()
        MivoWebAssets.refreshLater(this)
        // Only on first creation: a signed-in user shares at once, otherwise the stored deadline
        // waits for the poll or the return check.
        if (savedInstanceState == null && intent.getBooleanExtra("mivo_invite", false) && MivoEntitlements.snapshot(this).optBoolean("signedIn")) {
            intent.removeExtra("mivo_invite")
            continueInvitation()
        }
    }

    override fun onResume() {
        super.onResume()
        publish()
        // Cancelling first keeps two polls from ever running together.
        poll?.cancel()
        if (returningAfterLogin) {
            completeReturnedLogin()
            return
        }
        // One refresh whose failure is ignored, then up to 120 checks five seconds apart, about
        // ten minutes, the same span as the invite deadline.
        poll = lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { MivoEntitlements.refresh(this@MivoProActivity) } }
            publish()
            repeat(120) {
                try {
                    // A true result ends the loop; false or an exception waits five seconds and
                    // tries again.
                    if (withContext(Dispatchers.IO) { MivoEntitlements.completeLogin(this@MivoProActivity) }) {
                        message = when (mivoLanguage(this@MivoProActivity)) {
                            "az" -> "Giriş təsdiqləndi"
                            "en" -> "Signed in"
                            else -> "Вход подтверждён"
                        }
                        publish()
                        // A pending invite takes priority over the continue-after-login jump to
                        // video.
                        if (continueInvitation()) return@launch
                        if (intent.getBooleanExtra("mivo_continue_after_login", false)) {
                            intent.removeExtra("mivo_continue_after_login")
                            mivoVideo(this@MivoProActivity)
                            finish()
                        }
                        return@launch
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so onPause can stop the loop; the Exception branch
                    // below would otherwise swallow it and keep polling.
                    throw error
                } catch (_: Exception) {
                    // A failed check is retried after the delay.
                }
                publish()
                delay(5_000)
            }
        }
    }

    /**
     * Runs up to 20 AuthReturnFlow steps 1.2 seconds apart, about 24 seconds at most. READY shares
     * a pending invite or opens video and finishes, SIGN_IN stops with a message, and any other
     * step waits and retries. If all 20 steps pass without a result, a "not received" message is
     * shown. Failures other than cancellation show a connection message, and finally clears busy
     * unless the activity is finishing.
     */
    private fun completeReturnedLogin() {
        busy = true
        message = returnText(
            "Завершаем проверку входа…",
            "Giriş yoxlanması tamamlanır…",
            "Finishing your sign-in check…"
        )
        publish()
        poll = lifecycleScope.launch {
            var invited = false
            try {
                // All three checks run on the IO dispatcher, because step is called inside
                // withContext.
                val checks = object : AuthReturnFlow.Checks {
                    override fun pending(): Boolean {
                        return MivoEntitlements.hasPendingLogin(this@MivoProActivity)
                    }

                    override fun signedIn(): Boolean {
                        return MivoEntitlements.snapshot(this@MivoProActivity).optBoolean("signedIn")
                    }

                    override fun complete(): Boolean {
                        return MivoEntitlements.completeLogin(this@MivoProActivity)
                    }
                }
                repeat(20) {
                    when (withContext(Dispatchers.IO) { AuthReturnFlow.step(checks) }) {
                        AuthReturnFlow.Step.READY -> {
                            // continueInvitation clears busy and returningAfterLogin itself before
                            // sharing, and the invite request then holds busy.
                            invited = continueInvitation()
                            if (invited) return@launch
                            mivoVideo(this@MivoProActivity)
                            finish()
                            return@launch
                        }
                        AuthReturnFlow.Step.SIGN_IN -> {
                            message = returnText(
                                "Вход ещё не подтверждён. Вернитесь в аккаунт и войдите снова.",
                                "Giriş hələ təsdiqlənməyib. Hesaba qayıdıb yenidən daxil olun.",
                                "Sign-in is not confirmed yet. Return to your account and sign in again."
                            )
                            return@launch
                        }
                        else -> delay(1200)
                    }
                }
                message = returnText(
                    "Подтверждение ещё не получено. Вернитесь в аккаунт и повторите вход.",
                    "Təsdiq hələ alınmayıb. Hesaba qayıdıb girişi təkrarlayın.",
                    "Confirmation has not arrived. Return to your account and try signing in again."
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                message = returnText(
                    "Не удалось завершить вход. Проверьте интернет и повторите попытку.",
                    "Giriş tamamlanmadı. İnterneti yoxlayıb yenidən cəhd edin.",
                    "Could not finish sign-in. Check your connection and try again."
                )
            } finally {
                // When READY has finished the activity or handed busy to the invite request, busy
                // is left as it is and nothing is published.
                if (!isFinishing && !invited) {
                    busy = false
                    publish()
                }
            }
        }
    }

    override fun onPause() {
        // Polling therefore runs only while the screen is in front, and onResume restarts it.
        poll?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        web?.close()
        super.onDestroy()
    }

    /**
     * Requests a signed-in invite link and accepts it only if it matches the fixed pattern: an i
     * or r segment and a 3 to 80 character token of letters, digits, underscore or dash. The link
     * is then offered as plain text through a localized share chooser, and any failure shows
     * action's service message.
     */
    private fun inviteFriend() = action {
        val invite = withContext(Dispatchers.IO) {
            MivoEntitlements.request(this@MivoProActivity, "/v1/invite?capability=partner-v1", signedIn = true)
        }
        val url = invite.getString("url")
        require(Regex("https://invite\\.example/(?:i|r)/[A-Za-z0-9_-]{3,80}").matches(url))
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(share, when (mivoLanguage(this)) {
            "az" -> "Dostunu dəvət et"
            "en" -> "Invite a friend"
            else -> "Пригласить друга"
        }))
    }

    /**
     * Drops the call while busy, so a second tap during a request does nothing. The block runs in
     * lifecycleScope, which pause does not cancel. Any exception except cancellation, including
     * require failures and missing JSON keys, becomes the localized service message. finally
     * always clears busy and publishes, so success and failure messages both reach the page.
     */
    private fun action(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        publish()
        lifecycleScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                message = when (mivoLanguage(this@MivoProActivity)) {
                    "az" -> "Xidmətlə əlaqə alınmadı. İnternet bağlantısını yoxlayıb yenidən cəhd edin."
                    "en" -> "Service unavailable. Check your connection and try again."
                    else -> "Не удалось связаться с сервисом. Проверьте подключение и повторите попытку."
                }
            } finally {
                busy = false
                publish()
            }
        }
    }

    private fun publish() {
        // Sends the full state every time: language, current entitlement snapshot, two fixed true
        // flags, busy, message and return mode.
        web?.update(JSONObject().put("lang", mivoLanguage(this))
            .put("access", MivoEntitlements.snapshot(this)).put("activationRequests", true)
            .put("expiredActions", true).put("busy", busy).put("message", message)
            .put("authReturn", returningAfterLogin))
    }

    private fun returnText(russian: String, azerbaijani: String, english: String): String {
        // Russian is the fallback for every language other than az and en, the same as the inline
        // choices above.
        return when (mivoLanguage(this)) {
            "az" -> azerbaijani
            "en" -> english
            else -> russian
        }
    }
}
