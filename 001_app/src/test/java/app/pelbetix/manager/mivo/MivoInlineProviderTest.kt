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
    private val playerUid = 10_123
    private lateinit var provider: MivoInlineProvider

    private fun certificate() = (TestApks.keyStore().getCertificate("mivo") as X509Certificate).encoded

    /** The player installed under its own uid with signer, calling now. */
    private fun playerCalling(signer: ByteArray, packageName: String = player) {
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
        provider = Robolectric.setupContentProvider(MivoInlineProvider::class.java, "app.syritix.tube.inline")
    }

    @Test
    fun onlyThePinnedPlayerIsAnswered() {
        assertEquals("en", provider.call("ui.language", null, null)!!.getString("lang"))
        playerCalling(certificate())
        assertThrows(SecurityException::class.java) { provider.call("ui.language", null, null) }
        playerCalling(certificate(), "com.example.other")
        assertThrows(IllegalStateException::class.java) { provider.call("ui.language", null, null) }
    }

    @Test
    fun accessAndPlaybackFollowTheFreeAndProRules() {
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
        assertEquals("", folders.getJSONObject(0).getString("id"))
        assertEquals(id, folders.getJSONObject(1).getString("id"))
        assertEquals("Music", folders.getJSONObject(1).getString("name"))
    }

    @Test
    fun anInlineShortsSaveReachesTheWorker() {
        Page.currentRelease()
        WorkManagerTestInitHelper.initializeTestWorkManager(application, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val id = UUID.randomUUID()
        // The start the provider hands the player for a Shorts save into the unsorted folder.
        val start = Intent(application, MivoInlineStartService::class.java).putExtra("id", id.toString())
            .putExtra("video", "abcdefghijk").putExtra("shorts", true).putExtra("folder", "").putExtra("offlineSave", true)
        val controller = Robolectric.buildService(MivoInlineStartService::class.java, start).create().startCommand(0, 7)
        val work = WorkManager.getInstance(application)
        Screen.runUntil { shadowOf(controller.get()).isStoppedBySelf }
        val info = work.getWorkInfoById(id).get()!!
        assertTrue(info.tags.contains("mivo_downloads"))
        assertEquals(WorkInfo.State.FAILED, info.state)
        assertTrue(controller.get().handoffs.isEmpty())
    }
}
