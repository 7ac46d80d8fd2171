/*
 * Runs the one-tap setup screen under Robolectric on a test APK whose classes.dex each test
 * supplies, with WorkManager running its work on the calling thread. preparation copies that APK
 * to the source path the activity reads and starts the activity. It returns a lambda that reads
 * the page's preparation state afresh on every call, and the tests poll that lambda through
 * Screen.runUntil. calls then opens the APK at the fixed output path with dexlib2 and checks one
 * method's bytecode for a hook reference.
 */
package app.pelbetix.manager.mivo

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.syritix.test.Page
import app.syritix.test.Screen
import app.syritix.test.SourceDex
import app.syritix.test.TestApks
import app.syritix.update.PreparedPlayerCache
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MivoSetupTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The patch run writes its APK to this fixed path; calls reads it back, and the failing test
     * checks that it never appears.
     */
    private val output = File(application.filesDir, "ui_ephemeral/installer/output.apk")

    /**
     * The synchronous executor runs enqueued work on the calling thread, so work the activity
     * schedules can finish while the test polls.
     */
    @Before
    fun work() = WorkManagerTestInitHelper.initializeTestWorkManager(application, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /** Opens the patch screen as the one-tap setup does, on a downloaded source with dex. */
    private fun preparation(dex: ByteArray): JSONObject.() -> JSONObject {
        // Package app.pelbetix.android.youtube, version code 1, version name 20.40.45, with the
        // given bytes as classes.dex.
        val apk = TestApks.build(application.cacheDir, "app.pelbetix.android.youtube", 1, "20.40.45", mapOf("classes.dex" to dex))
        // parentFile is never null because the path has a folder; mkdirs creates that folder so
        // copyTo can write.
        val source = File(application.filesDir, "mivo/youtube-source.apk").apply { parentFile!!.mkdirs() }
        apk.copyTo(source, true)
        val activity = Robolectric.buildActivity(MivoSetupActivity::class.java,
            Intent(application, MivoSetupActivity::class.java).putExtra("mivo_source_path", source.path)).setup().get()
        // The lambda ignores its receiver. Until the page can be read and has a preparation
        // object, runCatching returns an empty JSONObject, so pollers see missing keys instead of
        // an exception.
        return { runCatching { Page.state(Page.web(activity)).getJSONObject("preparation") }.getOrDefault(JSONObject()) }
    }

    private fun calls(apk: File, type: String, method: String, hook: String): Boolean {
        val dex = ZipFile(apk).use { zip -> zip.getInputStream(zip.getEntry("classes.dex")).readBytes() }
        // single throws unless exactly one class and one method match. A reference counts when its
        // text begins with the hook's class and method, whatever its signature.
        return DexBackedDexFile(Opcodes.getDefault(), dex).classes.single { it.type == type }.methods.single { it.name == method }
            .implementation!!.instructions.any { (it as? ReferenceInstruction)?.reference?.toString()?.startsWith(hook) == true }
    }

    @Test
    fun thePatchRunSignsStoresAndPinsAPlayerThatCallsTheHooks() {
        val state = preparation(SourceDex.dex())
        // The 60-second limit gives the patch and signing time to finish. installing turns true
        // once the APK goes to the system installer.
        Screen.runUntil(60_000) { JSONObject().state().optBoolean("installing") }
        assertTrue(JSONObject().state().getString("log").contains("Prepared player signed and stored"))
        assertNotNull(PreparedPlayerCache.find(application, PreparedPlayerCache.REQUIRED_SCHEMA))
        // Each hook is checked in the class and method that the patch edits.
        assertTrue(calls(output, "Llze;", "<init>", "Lapp/syritix/player/MivoAutoplay;->captureController"))
        assertTrue(calls(output, "Landroid/support/v7/widget/SwitchCompat;", "onDraw", "Lapp/syritix/player/MivoAutoplay;->draw"))
        assertTrue(calls(output, "Lyth;", "e", "Lapp/syritix/player/ShortsFrameCapture;->apply"))

        // The system installer refuses the player and says so through the session's status.
        application.sendBroadcast(Intent("app.syritix.tube.PATCHER_INSTALL_STATUS").setPackage(application.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        // Waits for the page to turn the status broadcast into an error.
        Screen.runUntil { JSONObject().state().getString("error").isNotEmpty() }
        // STATUS_FAILURE is 1, and the message shows it as the Android code.
        assertEquals("Could not install the APK. (Android: 1)", JSONObject().state().getString("error"))
        assertFalse(JSONObject().state().getBoolean("installing"))
    }

    @Test
    fun aSourceWhoseClassesDoNotMatchFailsWithThePatchMessage() {
        val state = preparation(SourceDex.dex(autonav = "other_autonav"))
        // opt returns the raw value, so this waits until succeeded is present and false, not just
        // absent.
        Screen.runUntil(60_000) { JSONObject().state().opt("succeeded") == false }
        assertTrue(JSONObject().state().getString("log").contains("MIVO: native autoplay controller ABI changed"))
        // No APK is written when the class check fails.
        assertFalse(output.exists())
    }
}
