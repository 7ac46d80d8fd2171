/*
 * Covers account features. It checks the entitlement answers with no account and the AccessPolicy
 * lease rules. It checks which return links the auth-return activity accepts, a sign-in that opens
 * the browser while the stub server refuses, and an invite opened while signed out.
 * Page.currentRelease is called first in each case that opens a web-backed screen.
 */
package app.pelbetix.manager.mivo

import android.content.Intent
import android.net.Uri
import app.syritix.access.AccessPolicy
import app.syritix.test.Page
import app.syritix.test.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MivoAccountTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun freeFeaturesNeedNoAccountAndTheRestNeedAValidLease() {
        // With no lease, "core.watch" is allowed while the sleep timer and downloads are refused,
        // and the snapshot status reads "NONE".
        assertTrue(MivoEntitlements.allowed(application, "core.watch"))
        assertFalse(MivoEntitlements.allowed(application, "playback.sleep_timer"))
        assertThrows(SecurityException::class.java) { MivoEntitlements.requireDownload(application, false) }
        assertEquals("NONE", MivoEntitlements.snapshot(application).getString("status"))
        assertTrue(MivoEntitlements.deadline(application) > android.os.SystemClock.elapsedRealtime())

        // A TRIAL lease built from six values; the asserts below pin its rules with concrete times
        // and counts.
        val lease = AccessPolicy.Lease("TRIAL", 1_000, 10_000, 5_000, 100, 3)
        // At elapsed time 200 with a last argument of 3, the lease allows the feature; 4 in that
        // last place refuses it.
        assertTrue(AccessPolicy.allows("playback.sleep_timer", lease, 200, 3))
        assertFalse(AccessPolicy.allows("playback.sleep_timer", lease, 200, 4))
        // 4_100 is the lease's deadline, as asserted below, so a check at that time is refused.
        assertFalse(AccessPolicy.allows("playback.sleep_timer", lease, 4_100, 3))
        // Even a valid TRIAL lease does not allow every feature name.
        assertFalse(AccessPolicy.allows("pelbetix.seekbar", lease, 200, 3))
        assertFalse(AccessPolicy.allows("playback.sleep_timer", AccessPolicy.Lease("EXPIRED", 1_000, 10_000, 5_000, 100, 3), 200, 3))
        assertEquals(4_100L, lease.deadlineElapsed())
        // These values are rejected when the Lease is constructed, not later when it is checked.
        assertThrows(IllegalArgumentException::class.java) { AccessPolicy.Lease("PRO", 0, 200_000_000, 100_000_000, 0, 0) }
    }

    @Test
    fun onlyThePlainReturnLinkReachesTheProScreen() {
        val good = Intent(Intent.ACTION_VIEW, Uri.parse("mivotube://auth/complete"))
        assertTrue(Robolectric.buildActivity(MivoAuthReturnActivity::class.java, good).setup().get().isFinishing)
        val next = shadowOf(application).nextStartedActivity
        assertEquals(MivoProActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("mivo_auth_return", false))

        Robolectric.buildActivity(MivoAuthReturnActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("mivotube://auth/complete?token=1"))).setup()
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun signInOpensTheBrowserAndTheRefusingServerKeepsTheUserSignedOut() {
        Page.currentRelease()
        val pro = Robolectric.buildActivity(MivoProActivity::class.java).setup().get()
        val web = Page.web(pro)
        Page.send(web, "access.login")
        Screen.runUntil { shadowOf(application).peekNextStartedActivity() != null }
        val browser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith("https://accounts.example/login?state="))
        // A pending login exists after the browser opens, yet completeLogin returns false without
        // a result from the server.
        assertTrue(MivoEntitlements.hasPendingLogin(application))
        assertFalse(MivoEntitlements.completeLogin(application))

        Page.send(web, "pay")
        // Waits until the web state has a message and is no longer busy, since the pay request
        // finishes asynchronously.
        Screen.runUntil { Page.state(web).getString("message").isNotEmpty() && !Page.state(web).getBoolean("busy") }
        assertEquals("Service unavailable. Check your connection and try again.", Page.state(web).getString("message"))
        assertFalse(Page.state(web).getJSONObject("access").getBoolean("signedIn"))
    }

    @Test
    fun anInviteWhileSignedOutOpensTheProScreen() {
        Page.currentRelease()
        val invite = Robolectric.buildActivity(MivoInviteActivity::class.java).setup().get()
        Screen.runUntil { invite.isFinishing }
        assertEquals(MivoProActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
    }
}
