/*
 * Runs the launcher activity under Robolectric in two cases. On a clean start, the activity
 * finishes and starts MivoActivity with a "mivo_return_video" extra. When its startup database
 * check fails, it shows an error with a retry button, and once the cause is removed that retry
 * leads to the same hand-off.
 */
package app.pelbetix.manager

import app.pelbetix.manager.mivo.MivoActivity
import app.syritix.test.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun launcherRunsTheStartupChecksThenOpensThePlayerEntry() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The checks finish asynchronously, so the test waits for the activity to finish rather
        // than asserting right after setup.
        Screen.runUntil { activity.isFinishing }
        val next = shadowOf(application).nextStartedActivity
        assertEquals(MivoActivity::class.java.name, next.component!!.className)
        assertEquals("https://www.youtube.com/", next.getStringExtra("mivo_return_video"))
    }

    @Test
    fun aFailedCheckShowsRetryAndTheRetryGoesOn() {
        // A folder where the database file belongs makes the database check fail.
        val database = application.getDatabasePath("manager.db")
        // A directory, with a child inside it, now sits at the database file's path, so the
        // database cannot be opened there.
        assertTrue(File(database, "blocked").mkdirs())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.runUntil { "Yenilə" in Screen.texts(activity) }
        assertTrue("Tətbiqi açmaq mümkün olmadı" in Screen.texts(activity))

        // Removing the blocking directory is what lets the retry pass the database check.
        database.deleteRecursively()
        Screen.click(activity, "Yenilə")
        Screen.runUntil { activity.isFinishing }
        assertEquals(MivoActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
    }
}
