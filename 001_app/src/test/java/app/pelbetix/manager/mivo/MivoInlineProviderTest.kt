/*
 * Checks the content provider the player calls into. Each case starts from pinThePlayer, which
 * stores the SHA-256 of the test signer as the pinned player and makes that player the calling
 * uid. The cases cover who gets an answer, the free and PRO access answers, folder creation, and a
 * Shorts-button save. That save is driven through the start PendingIntent, MivoInlineStartService
 * and WorkManager until the engine stops it.
 */
package app.pelbetix.manager.mivo

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.syritix.test.Page
import app.syritix.test.Screen
import app.syritix.test.TestApks
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class MivoInlineProviderTest {
    private val application = RuntimeEnvironment.getApplication()
    private val player = "app.pelbetix.android.youtube"
    /**
     * An arbitrary uid; the package manager and ShadowBinder are both set to it so the provider
     * sees the player as its caller.
     */
    private val playerUid = 10_123
    private lateinit var provider: MivoInlineProvider

    private fun certificate() = (TestApks.keyStore().getCertificate("mivo") as X509Certificate).encoded

    /** The player installed under its own uid with signer, calling now. */
    private fun playerCalling(signer: ByteArray, packageName: String = player) {
        // Installs a package with the given signer and maps playerUid to it, so the provider
        // checks this package on the next call.
        val info = PackageInfo().apply {
            this.packageName = packageName
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer))) }
        }
        shadowOf(application.packageManager).installPackage(info)
        shadowOf(application.packageManager).setPackagesForUid(playerUid, packageName)
        ShadowBinder.setCallingUid(playerUid)
    }

    @Before
    fun pinThePlayer() {
        val signer = certificate()
        application.getSharedPreferences("mivo_player_trust", 0).edit()
            .putString("signer", MessageDigest.getInstance("SHA-256").digest(signer).joinToString("") { "%02x".format(it) }).commit()
        playerCalling(signer)
        // The provider is created only after the pin and the calling uid are in place.
        provider = Robolectric.setupContentProvider(MivoInlineProvider::class.java, "app.syritix.tube.inline")
    }

    @Test
    fun onlyThePinnedPlayerIsAnswered() {
        assertEquals("en", provider.call("ui.language", null, null)!!.getString("lang"))
        // After the player is installed again with the same certificate, the next call throws
        // SecurityException.
        playerCalling(certificate())
        assertThrows(SecurityException::class.java) { provider.call("ui.language", null, null) }
        // When the calling uid maps to a package other than the player, the call throws
        // IllegalStateException.
        playerCalling(certificate(), "com.example.other")
        assertThrows(IllegalStateException::class.java) { provider.call("ui.language", null, null) }
    }

    @Test
    fun accessAndPlaybackFollowTheFreeAndProRules() {
        // Plain playback is answered as allowed, with a deadline still ahead and an offer
        // PendingIntent attached.
        val watching = provider.call("playback.state", null, null)!!
        assertTrue(watching.getBoolean("allowed"))
        assertTrue(watching.getLong("deadline") > android.os.SystemClock.elapsedRealtime())
        assertNotNull(watching.getParcelable<android.app.PendingIntent>("offer"))
        Page.currentRelease()
        val timer = provider.call("access", "playback.sleep_timer", null)!!
        assertFalse(timer.getBoolean("allowed"))
        assertEquals("NONE", timer.getString("status"))
        val video = provider.call("access", "download.video", null)!!
        assertFalse(video.getBoolean("allowed"))
        assertFalse(video.getBoolean("downloadsEnabled"))
        assertFalse(provider.call("downloads.capabilities", null, null)!!.getBoolean("downloadsEnabled"))
        assertTrue(provider.call("update.state", null, null)!!.getBoolean("allowed"))
    }

    @Test
    fun foldersAreCreatedAndListedWithTheirIds() {
        Page.currentRelease()
        val created = provider.call("folder.create", "Music", null)!!
        val id = created.getString("id")!!
        val folders = JSONArray(provider.call("folders", null, null)!!.getString("folders"))
        // The list starts with an entry whose id is "", and the new folder follows it with the
        // returned id.
        assertEquals("", folders.getJSONObject(0).getString("id"))
        assertEquals(id, folders.getJSONObject(1).getString("id"))
        assertEquals("Music", folders.getJSONObject(1).getString("name"))
    }

    @Test
    fun aShortsButtonSaveRunsToTheEnginesChecksumCheck() {
        Page.currentRelease()
        // The synchronous executor runs the download job on the calling thread, so its state can
        // be polled right after it starts.
        WorkManagerTestInitHelper.initializeTestWorkManager(application, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Behind the PRO check: a lease as MivoEntitlements.refresh stores one, set by this test alone.
        val now = System.currentTimeMillis()
        // A PRO lease valid for one hour from now, anchored at the current elapsed time, so the
        // PRO check passes.
        application.getSharedPreferences("mivo_access", 0).edit().putString("lease", JSONObject().put("status", "PRO")
            .put("serverMs", now).put("accessUntilMs", now + 3_600_000).put("offlineUntilMs", now + 3_600_000)
            .put("anchorElapsedMs", android.os.SystemClock.elapsedRealtime()).put("boot", 0).toString()).commit()
        // The installer's native library folder, which Robolectric leaves unset: the downloader
        // libraries' files, as an install unpacks them from the AARs.
        val libraries = java.io.File(application.cacheDir, "lib").apply { mkdirs() }
        for (aar in listOf("library-0.17.2.aar", "ffmpeg-0.17.2.aar")) java.util.zip.ZipFile("target/aars/main/$aar").use { zip ->
            zip.entries().toList().filter { it.name.startsWith("jni/x86_64/") && !it.isDirectory }.forEach { entry ->
                zip.getInputStream(entry).use { java.io.File(libraries, entry.name.substringAfterLast('/')).outputStream().use(it::copyTo) } }
        }
        application.applicationInfo.nativeLibraryDir = libraries.path
        // The extras InlineDownloads builds for the Shorts button.
        val request = Bundle().apply { putBoolean("audio", false); putString("folder", ""); putDouble("start", -1.0)
            putDouble("end", -1.0); putBoolean("shorts", true); putBoolean("watchDownload", false) }
        val created = provider.call("create", "abcdefghijk", request)!!
        val id = created.getString("id")!!
        // Sending the start PendingIntent queues a service start, which is then run by hand
        // through the controller.
        created.getParcelable<android.app.PendingIntent>("start")!!.send()
        val start = shadowOf(application).nextStartedService
        val controller = Robolectric.buildService(MivoInlineStartService::class.java, start).create().startCommand(0, 7)
        Screen.runUntil { shadowOf(controller.get()).isStoppedBySelf }
        val work = WorkManager.getInstance(application)
        // The returned id is a WorkManager id, so the job's end can be awaited directly.
        Screen.runUntil { work.getWorkInfoById(UUID.fromString(id)).get()!!.state.isFinished }
        val info = work.getWorkInfoById(UUID.fromString(id)).get()!!
        assertEquals(WorkInfo.State.FAILED, info.state)
        val status = provider.call("status", id, null)!!
        assertEquals("FAILED", status.getString("state"))
        // The provider's status answer carries the same error text as the job's output data.
        assertEquals(info.outputData.getString("error"), status.getString("error"))
        // The engine's own check of its downloader binary is where this machine stops it.
        assertTrue(java.io.File(application.filesDir, "mivo/downloads/last-download-error.log").readText()
            .contains("Downloader component checksum mismatch"))
    }
}
