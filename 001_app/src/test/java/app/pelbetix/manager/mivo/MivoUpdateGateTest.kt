/*
 * Exercises the gate that demands an update before gated screens open, with stub servers standing
 * in for the network. manifest serves a signed update manifest for a version code, APK bytes and
 * sequence; it includes the APK's size and SHA-256 so a download can be checked against them. The
 * tests cover three paths: the bounce from a gated screen to the update screen and back, a
 * download that stops at the signer check, and offline answers from the cached manifest.
 * Page.online runs before each test and StubServers.clear after it, so served paths do not carry
 * over.
 */
package app.pelbetix.manager.mivo

import android.content.Intent
import android.os.Looper
import app.syritix.stubs.StubServers
import app.syritix.test.Page
import app.syritix.test.Screen
import app.syritix.test.TestApks
import app.syritix.update.ReleaseGate
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MivoUpdateGateTest {
    private val application = RuntimeEnvironment.getApplication()

    @Before fun online() = Page.online()

    @After fun clear() = StubServers.clear()

    /**
     * By default the APK is a single zero byte. The digest is written as two lowercase hex digits
     * per byte, so its 32 bytes give 64 characters.
     */
    private fun manifest(versionCode: Long, apk: ByteArray = ByteArray(1), sequence: Long = 1) = StubServers.serve(
        "vendor.example", "/updates/stable.json", StubServers.signed(JSONObject()
            .put("schema", 1).put("aud", "app.syritix.tube.update").put("package", "app.syritix.tube")
            .put("channel", "stable").put("sequence", sequence).put("versionCode", versionCode).put("versionName", "0.4.77")
            .put("sourceUrl", "https://releases.example/updates/releases/source.zip")
            .put("apk", JSONObject().put("url", "https://releases.example/updates/releases/mivo.apk").put("size", apk.size)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                .put("signerSha256", "d3564d8fe81ca0418725aaafa9e8ef027d23730a94c6d80eac7008c1b659f782"))).toByteArray(),
    )

    @Test
    fun aGatedScreenGoesThroughTheUpdateCheckAndComesBack() {
        // With this version code the update screen finishes and sends the user back; 206005060
        // below is reported as required.
        manifest(206005059)
        val pro = Robolectric.buildActivity(MivoProActivity::class.java).setup().get()
        // The gated screen closes at once and starts the update screen instead.
        assertTrue(pro.isFinishing)
        val update = shadowOf(application).nextStartedActivity
        assertEquals(MivoRequiredUpdateActivity::class.java.name, update.component!!.className)

        // The update screen is built from the recorded intent, so it knows which screen to return
        // to.
        val gate = Robolectric.buildActivity(MivoRequiredUpdateActivity::class.java, update).setup().get()
        Screen.runUntil { gate.isFinishing }
        val back = shadowOf(application).nextStartedActivity
        assertEquals(MivoProActivity::class.java.name, back.component!!.className)
        val returned = Robolectric.buildActivity(MivoProActivity::class.java, back).setup().get()
        assertFalse(returned.isFinishing)
        // The returned screen stays open, and its access state shows no sign-in.
        assertEquals(false, Page.state(Page.web(returned)).getJSONObject("access").getBoolean("signedIn"))
    }

    @Test
    fun aRequiredUpdateDownloadsVerifiesAndStopsAtTheSignerPin() {
        // The package and version code match the manifest, so the download gets past the version
        // check.
        val apk = TestApks.build(application.cacheDir, "app.syritix.tube", 206005060, "0.4.77").readBytes()
        manifest(206005060, apk)
        StubServers.serve("releases.example", "/updates/releases/mivo.apk", apk)
        val gate = Robolectric.buildActivity(MivoRequiredUpdateActivity::class.java,
            Intent(application, MivoRequiredUpdateActivity::class.java)).setup().get()
        val web = Page.web(gate)
        // Waits until the check has finished and has marked the update as required.
        Screen.runUntil { Page.state(web).getBoolean("required") && !Page.state(web).getBoolean("busy") }
        assertFalse(gate.isFinishing)

        Page.send(web, "app.update")
        Screen.runUntil { Page.state(web).getString("error").isNotEmpty() }
        // updateTotal equals the manifest size, so the whole file was read before it was refused.
        assertEquals(apk.size.toLong(), Page.state(web).getLong("updateTotal"))
        // No installer screen was started.
        assertNull(shadowOf(application).nextStartedActivity)
        // Repeats the download from the cached release to read the failure message,
        // UPDATE_APK_SIGNER, since the page only shows it as an error.
        val failure = runCatching { ReleaseGate.download(application, ReleaseGate.cached(application).release!!) { _, _ -> } }
        assertEquals("UPDATE_APK_SIGNER", failure.exceptionOrNull()!!.message)
    }

    @Test
    fun offlineTheGateDecidesFromTheVerifiedCache() {
        manifest(206005060)
        // This first check is online and stores the verified manifest.
        assertTrue(ReleaseGate.check(application).required)
        StubServers.clear()
        // With nothing served, the answer comes from the cache and is marked offline.
        val cached = ReleaseGate.check(application)
        assertTrue(cached.required)
        assertTrue(cached.offline)
        // A lower sequence is a rollback and never replaces what was accepted.
        manifest(206005059, sequence = 0)
        // The served manifest has sequence 0 and a lower version, yet the gate still answers from
        // the accepted one.
        assertTrue(ReleaseGate.check(application).required)
        // Runs any tasks the checks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
