/*
 * The README's start command for the app. Under Robolectric it launches the launcher activity as
 * a new user would, on a validated network, with the update server stand-in given a manifest for
 * this version and the component server stand-in the files of stubs/components. It follows every
 * screen the app opens (and allows installs when the app sends the user to that setting), lets the
 * main looper run, prints what each screen shows (activity, texts, web page and its state) and
 * saves a PNG of each screen in target/start/.
 */
package app.syritix.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.pelbetix.manager.MainActivity
import app.pelbetix.manager.mivo.MivoOneTapState
import app.syritix.test.Page
import app.syritix.test.Screen
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        Page.online()
        Page.serveRelease()
        Page.serveComponents()
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (step in 1..9) {
            runCatching { Screen.runUntil(3_000) { activity.isFinishing } }
            show(step, activity)
            val next = shadowOf(application).nextStartedActivity ?: break
            if (next.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                println("-> settings: the user lets this app install apps and comes back")
                shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null)
                runCatching { Screen.runUntil(10_000) { MivoOneTapState.read(application).optString("phase") in setOf("INSTALL", "CONFIRM", "ERROR") } }
                show(step + 1, activity)
                println("-> the system installer: ${MivoOneTapState.read(application).optString("phase")} (the install sessions wait for it)")
                break
            }
            val target = next.component
            if (target == null || target.packageName != application.packageName) {
                println("-> leaves the app: $next")
                break
            }
            activity = Robolectric.buildActivity(Class.forName(target.className).asSubclass(Activity::class.java), next).setup().get()
        }
    }

    private fun show(step: Int, activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        println("== screen $step: ${activity.javaClass.name}${if (activity.isFinishing) " (finished)" else ""}")
        Screen.texts(activity).forEach { println("   text: $it") }
        runCatching { Page.web(activity) }.getOrNull()?.let { web ->
            println("   page: ${web.url}")
            println("   state: ${Page.state(web)}")
        }
        val decor = activity.window.decorView
        if (decor.width > 0 && decor.height > 0) {
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val file = File("target/start/app-$step.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   picture: ${file.absolutePath}")
        }
    }
}
