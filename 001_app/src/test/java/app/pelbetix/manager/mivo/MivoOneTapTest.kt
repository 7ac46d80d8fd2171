/*
 * Drives the one-tap setup through its phases, which are stored in MivoOneTapState, against stub
 * component servers and WorkManager. The phases are PATCH, then READY, INSTALL and SUCCESS, with
 * ERROR carrying a reason. Each phase change is followed by launching whatever activity was
 * started next. The system installer is imitated by installing the APKs and sending the result
 * broadcast by hand. The cases cover a full first setup, a damaged download that retry recovers, a
 * player signed by another key, and a patch that ends while the screen waits.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.pelbetix.manager.patcher.PatcherWorker
import app.syritix.stubs.StubServers
import app.syritix.test.Page
import app.syritix.test.Screen
import app.syritix.test.TestApks
import app.syritix.update.PreparedPlayerCache
import java.io.File
import java.security.cert.X509Certificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class MivoOneTapTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The stub components directory comes from the "mivo.stubs" system property.
     */
    private val components = File(System.getProperty("mivo.stubs"), "components")

    @Before
    fun device() {
        Page.currentRelease()
        WorkManagerTestInitHelper.initializeTestWorkManager(application, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        Page.serveComponents()
    }

    @After fun clear() = StubServers.clear()

    /**
     * Replaces what the stub server returns for the player APK path, so a case can serve damaged
     * or intact bytes.
     */
    private fun serve(source: ByteArray) = StubServers.serve("components.example", "/player/youtube-20.40.45.apk", source)

    private fun state() = MivoOneTapState.read(application)

    /**
     * Builds whichever activity class the intent names, so the next screen can be followed without
     * knowing it in advance.
     */
    private fun launch(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    /** What the system installer does with a committed session: installs the APK and reports success. */
    private fun install(apk: File) {
        // Reads the package info and signers from the APK file and installs it with sourceDir
        // pointing at that file.
        val info = application.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!
        info.applicationInfo!!.sourceDir = apk.path
        shadowOf(application.packageManager).installPackage(info)
    }

    @Test
    fun aNewUserGetsBothComponentsPatchedInstalledVerifiedAndThePlayerOpened() {
        MivoOneTapState.start(application, true)
        val oneTap = Robolectric.buildActivity(MivoOneTapActivity::class.java).setup().get()
        Screen.runUntil { oneTap.isFinishing }
        assertEquals("PATCH", state().getString("phase"))
        val setup = launch(shadowOf(application).nextStartedActivity)
        // Patching takes longer than the other steps, so this wait has a 60-second limit.
        Screen.runUntil(60_000) { setup.isFinishing }
        assertEquals("READY", state().getString("phase"))
        val installing = launch(shadowOf(application).nextStartedActivity)
        Screen.runUntil { state().optString("phase") in setOf("INSTALL", "ERROR") }
        // On failure the assert message shows the stored detail, which explains an ERROR phase.
        assertEquals(state().optString("detail"), "INSTALL", state().optString("phase"))

        install(File(application.filesDir, "mivo/gms.apk"))
        install(PreparedPlayerCache.find(application, PreparedPlayerCache.REQUIRED_SCHEMA)!!)
        // The success broadcast carries the nonce and session id the state recorded, as the
        // installer's result would.
        application.sendBroadcast(Intent(application, MivoInstallResultReceiver::class.java)
            .putExtra("install_nonce", state().getString("nonce")).putExtra("install_session", state().getInt("session"))
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        Screen.runUntil { installing.isFinishing }
        assertEquals("SUCCESS", state().getString("phase"))

        val entry = launch(shadowOf(application).nextStartedActivity)
        // The entry activity finishes at once and starts a view intent aimed at the player
        // package.
        assertTrue(entry.isFinishing)
        val player = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, player.action)
        assertEquals("app.pelbetix.android.youtube", player.`package`)
    }

    @Test
    fun aDamagedDownloadShowsItsErrorAndRetryStartsOver() {
        // Adding one to the middle byte damages the APK, which verification reports as "VERIFY".
        serve(File(components, "youtube-20.40.45.apk").readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        MivoOneTapState.start(application, true)
        val oneTap = Robolectric.buildActivity(MivoOneTapActivity::class.java).setup().get()
        Screen.runUntil { state().optString("phase") == "ERROR" }
        assertEquals("VERIFY", state().getString("error"))
        val web = Page.web(oneTap)
        Screen.runUntil { Page.state(web).getJSONObject("preparation").getString("error").isNotEmpty() }
        assertEquals("Component verification failed. Please retry.", Page.state(web).getJSONObject("preparation").getString("error"))

        // Intact bytes are served again before the retry, so the fresh start reaches the setup
        // screen.
        serve(File(components, "youtube-20.40.45.apk").readBytes())
        Page.send(web, "prepare.retry")
        Screen.runUntil { oneTap.isFinishing }
        assertEquals(MivoSetupActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPlayerWithAnotherSignerOpensTheReplaceDialog() {
        // A player already installed with the test key as its signer, which one-tap reports as
        // "PLAYER_KEY" and answers with a dialog.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = "app.pelbetix.android.youtube"
            val other = Signature((TestApks.keyStore().getCertificate("mivo") as X509Certificate).encoded)
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(other)) }
        })
        MivoOneTapState.start(application, true)
        Robolectric.buildActivity(MivoOneTapActivity::class.java).setup()
        Screen.runUntil { state().optString("phase") == "ERROR" }
        assertEquals("PLAYER_KEY", state().getString("error"))
        Screen.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun aPatchThatEndsWhileTheScreenWaitsGoesOnInOneRunOnly() {
        // The patch the setup screen started is still going (nothing lets its job start here).
        val manager = WorkManager.getInstance(application)
        // Requiring charging keeps this job from starting, so it stays unfinished for as long as
        // the case needs.
        val patch = OneTimeWorkRequestBuilder<PatcherWorker>().setConstraints(Constraints.Builder().setRequiresCharging(true).build()).build()
        manager.enqueue(patch).result.get()
        MivoOneTapState.start(application, true)
        // Points the state at that job, as if the setup screen had started it.
        MivoOneTapState.change(application) { it.put("phase", "PATCH").put("worker", patch.id.toString()) }
        val oneTap = Robolectric.buildActivity(MivoOneTapActivity::class.java).setup().get()
        // Lets the screen run for three seconds; the timeout that runUntil raises is discarded on
        // purpose.
        runCatching { Screen.runUntil(3_000) { false } }
        // The patch ends with a signed player in the cache.
        val marker = JSONObject().put("schema", PreparedPlayerCache.REQUIRED_SCHEMA).put("mandatoryUpdateGuard", true).put("manager", "app.syritix.tube")
            .put("sourceVersion", "20.40.45").put("patchBundle", "6.2.1")
        val apk = TestApks.build(application.cacheDir, "app.pelbetix.android.youtube", 1, "20.40.45",
            mapOf("assets/mivo-configuration.json" to marker.toString().toByteArray()))
        MivoPlayerTrust.recordSignedOutput(application, apk)
        PreparedPlayerCache.remember(application, apk, PreparedPlayerCache.REQUIRED_SCHEMA)
        // Cancelling the job ends it, and the waiting screen then finds the signed player already
        // in the cache.
        manager.cancelWorkById(patch.id)
        val end = System.currentTimeMillis() + 20_000
        // Runs main-looper tasks one at a time until READY, failing with the current state after
        // 20 seconds.
        while (state().optString("phase") != "READY") {
            check(System.currentTimeMillis() < end) { state().toString() }
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(1)
        }
        // The run goes on from READY, and a drive() meanwhile starts no second one.
        assertTrue(MivoOneTapActivity::class.java.getDeclaredField("running").apply { isAccessible = true }.getBoolean(oneTap))
        Screen.runUntil { state().optString("phase") in setOf("INSTALL", "ERROR") }
    }
}
