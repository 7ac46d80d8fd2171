/*
 * The README's start command for the player part. Under Robolectric it starts the player stand-in
 * (stubs/) as the package app.pelbetix.android.youtube, calling from the player's uid with the
 * signer the manager pins, while the manager's own MivoInlineProvider answers under
 * app.syritix.tube.inline, on a phone-sized screen. On the home feed, a watch page and a Short it
 * lets the main looper run, prints what the extension added to the screen and saves a PNG of each
 * in target/start/; then it opens the settings and plays the video, printing what the gates answer.
 */
package app.syritix.start

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import app.pelbetix.manager.mivo.MivoInlineProvider
import app.syritix.stubs.PlayerStandIn
import app.syritix.test.Page
import app.syritix.test.Screen
import app.syritix.test.TestApks
import java.io.File
import java.security.MessageDigest
import java.security.cert.X509Certificate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class PlayerStart {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        Page.currentRelease()
        PlayerHost.install()
        Robolectric.setupContentProvider(MivoInlineProvider::class.java, "app.syritix.tube.inline")
        val player = Robolectric.buildActivity(PlayerStandIn::class.java).setup().windowFocusChanged(true).get()
        fun walk(view: View, depth: Int) {
            val tag = view.tag?.toString().orEmpty()
            if (tag.startsWith("MIVO") || view.javaClass.name.startsWith("app.syritix.player")) {
                println("   ${"  ".repeat(depth)}${view.javaClass.simpleName} tag=$tag shown=${view.isShown} description=${view.contentDescription ?: ""}")
            }
            (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { walk(group.getChildAt(it), depth + 1) } }
        }
        runCatching { Screen.runUntil(3_000) { false } }
        println("== player stand-in: ${player.packageName}, home feed")
        walk(player.window.decorView, 0)
        picture(player, "player-feed")
        player.openWatch()
        runCatching { Screen.runUntil(3_000) { false } }
        println("== watch page")
        walk(player.window.decorView, 0)
        picture(player, "player-watch")
        player.openShorts()
        runCatching { Screen.runUntil(3_000) { false } }
        println("== a Short")
        walk(player.window.decorView, 0)
        picture(player, "player-short")
        player.openSettings()
        val settings = Robolectric.buildActivity(PlayerStandIn.Settings::class.java, shadowOf(player).nextStartedActivity).setup().get()
        println("== settings (a player activity): update guard ${if (settings.isFinishing) "refused, the screen closes" else "admitted"}")
        @Suppress("DEPRECATION")
        (0 until settings.preferenceScreen.preferenceCount).map { settings.preferenceScreen.getPreference(it) }
            .forEach { println("   ${it.javaClass.simpleName}: ${it.title} · ${it.summary}") }
        player.openWatch()
        player.play()
        println("== play: the paid gate ${if (player.playback == android.media.session.PlaybackState.STATE_PLAYING) "lets it play" else "keeps it paused"}")
        // The extension's provider calls first check the manager's certificate (MivoAccess.verifyManager).
        println("   manager check: " + (runCatching { verifyManager(player) }.exceptionOrNull()?.toString() ?: "passed"))
    }

    private fun picture(player: android.app.Activity, name: String) {
        val decor = player.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.absolutePath}")
    }
}

/** MivoAccess.verifyManager, which the extension runs before each provider call. */
private fun verifyManager(context: android.content.Context) {
    val check = app.syritix.player.MivoAccess::class.java.getDeclaredMethod("verifyManager", android.content.Context::class.java)
    check.isAccessible = true
    try { check.invoke(null, context) } catch (failure: java.lang.reflect.InvocationTargetException) { throw failure.targetException }
}

/** The player installed under its uid with a signer the manager pins, and calling from it. */
object PlayerHost {
    const val UID = 10_123

    fun install() {
        val application = RuntimeEnvironment.getApplication()
        val signer = (TestApks.keyStore().getCertificate("mivo") as X509Certificate).encoded
        application.getSharedPreferences("mivo_player_trust", 0).edit()
            .putString("signer", MessageDigest.getInstance("SHA-256").digest(signer).joinToString("") { "%02x".format(it) }).commit()
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = PlayerStandIn.PACKAGE
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer))) }
        })
        shadowOf(application.packageManager).setPackagesForUid(UID, PlayerStandIn.PACKAGE)
        // The manager itself is signed by this build's own key, as on a device.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).signingInfo =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer))) }
        ShadowBinder.setCallingUid(UID)
    }
}
