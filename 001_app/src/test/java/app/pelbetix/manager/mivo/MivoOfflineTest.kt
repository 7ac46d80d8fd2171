/*
 * Tests the offline library screen against 150 audio entries added in setUp. A MivoOfflineService
 * is created and bound so the screen's media controller can connect, and it is destroyed after
 * each case. The cases page, create, move and delete through web messages, then check that playing
 * without PRO opens the pro screen instead.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import app.syritix.library.LibraryStore
import app.syritix.test.MediaDownloads
import app.syritix.test.Page
import app.syritix.test.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MivoOfflineTest {
    private val application = RuntimeEnvironment.getApplication()

    /**
     * Kept so stop() can destroy the service that setUp created.
     */
    private var service: ServiceController<MivoOfflineService>? = null

    @After
    fun stop() {
        service?.destroy()
    }

    @Before
    fun library() {
        Page.currentRelease()
        // The screen's media controller binds to the playback service.
        val controller = Robolectric.buildService(MivoOfflineService::class.java).create()
        service = controller
        // Robolectric answers a bind to this component with the service's own binder, so the media
        // controller reaches a live session.
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, MivoOfflineService::class.java),
            controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        // The list is reversed before adding: index 0 is titled "Song 150" and gets the last uri,
        // and the final entry is "Song 1" with the first uri.
        MediaDownloads.add(150).asReversed().forEachIndexed { index, uri -> LibraryStore.add(application, "Song ${150 - index}", uri.toString(), "audio/mpeg", "") }
    }

    private fun offline(): Activity {
        mivoOpenPage(Robolectric.buildActivity(Activity::class.java).setup().get(), "offline")
        return Robolectric.buildActivity(MivoOfflineActivity::class.java, shadowOf(application).nextStartedActivity).setup().get()
    }

    @Test
    fun foldersAndFilesAreCreatedMovedDeletedAndPaged() {
        val web = Page.web(offline())
        Screen.runUntil { Page.state(web).getInt("total") == 150 }
        Page.send(web, "folder.create", JSONObject().put("name", "Trips"))
        // Two folders means the root entry plus "Trips".
        Screen.runUntil { !Page.state(web).getBoolean("busy") && Page.state(web).getJSONArray("folders").length() == 2 }
        val trips = Page.state(web).getJSONArray("folders").getJSONObject(1)
        assertEquals("Trips", trips.getString("name"))

        Page.send(web, "folder.open", JSONObject().put("id", ""))
        var state = Page.state(web)
        // 150 files at 100 per page give two pages: 100 on the first and 50 on the second.
        assertEquals(2, state.getInt("pages"))
        assertEquals(100, state.getJSONArray("files").length())
        Page.send(web, "folder.page", JSONObject().put("page", 1))
        assertEquals(50, Page.state(web).getJSONArray("files").length())

        val first = Page.state(web).getJSONArray("files").getJSONObject(0).getString("id")
        Page.send(web, "file.move", JSONObject().put("id", first).put("folder", trips.getString("id")))
        // Moving one file into Trips brings its count to 1.
        Screen.runUntil { !Page.state(web).getBoolean("busy") && Page.state(web).getJSONArray("folders").getJSONObject(1).getInt("count") == 1 }
        val second = Page.state(web).getJSONArray("files").getJSONObject(0).getString("id")
        Page.send(web, "file.delete", JSONObject().put("id", second))
        Screen.runUntil { !Page.state(web).getBoolean("busy") && Page.state(web).getInt("total") == 149 }
        state = Page.state(web)
        assertEquals("", state.getString("libraryError"))
        // 150 files, one moved to Trips and one deleted, leave 148 in the root folder.
        assertEquals(148, state.getJSONArray("folders").getJSONObject(0).getInt("count"))

        Page.send(web, "back")
        // "back" leaves the open folder, so "folder" becomes JSON null.
        assertEquals(JSONObject.NULL, Page.state(web).get("folder"))
    }

    @Test
    fun playingWithoutProOpensTheProScreen() {
        val activity = offline()
        val web = Page.web(activity)
        Screen.runUntil { Page.state(web).getInt("total") == 150 }
        Page.send(web, "folder.open", JSONObject().put("id", ""))
        val file = Page.state(web).getJSONArray("files").getJSONObject(0).getString("id")
        // The play message is sent again on each pass until an activity start appears, since an
        // early send may arrive before the screen can act on it.
        Screen.runUntil {
            Page.send(web, "offline.play", JSONObject().put("id", file))
            shadowOf(application).peekNextStartedActivity() != null
        }
        assertEquals(MivoProActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
        assertTrue(!Page.state(web).getJSONObject("playback").getBoolean("playing"))
    }
}
