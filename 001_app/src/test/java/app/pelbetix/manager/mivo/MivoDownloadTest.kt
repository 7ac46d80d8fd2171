/*
 * Tests the download screens. The history page is checked against the library store, and its
 * buttons must start the viewer, the player and the offline screen. A shared link must meet the
 * unavailable notice, whose close button ends the screen. MivoDownloadEngine.videoUrl must accept
 * only single-video links. Each screen is reached through the intent that mivoOpenPage starts,
 * which opened() takes from the started-activity queue.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import app.syritix.library.LibraryStore
import app.syritix.test.Page
import app.syritix.test.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MivoDownloadTest {
    private val application = RuntimeEnvironment.getApplication()

    /**
     * Pops the next started activity; each call consumes one, so the calls must follow the order
     * of the starts.
     */
    private fun opened(): Intent = shadowOf(application).nextStartedActivity

    @Test
    fun historyListsTheLibraryAndOpensWhatItShows() {
        Page.currentRelease()
        // A single library entry, so the history list's first file is known.
        LibraryStore.add(application, "Concert", "content://media/external/downloads/7", "video/mp4", "")
        mivoOpenPage(Robolectric.buildActivity(Activity::class.java).setup().get(), "history")
        val history = Robolectric.buildActivity(MivoDownloadActivity::class.java, opened()).setup().get()
        val web = Page.web(history)
        // The URL fragment selects which web page the screen shows.
        assertEquals("https://webui.example/app-ui/v2/index.html#history", web.url)
        val file = Page.state(web).getJSONArray("files").getJSONObject(0)
        assertEquals("Concert", file.getString("title"))

        // Opening a file starts a viewer with the entry's stored uri and MIME type.
        Page.send(web, "file.open", JSONObject().put("id", file.getString("id")))
        val viewer = opened()
        assertEquals("content://media/external/downloads/7", viewer.dataString)
        assertEquals("video/mp4", viewer.type)
        Page.send(web, "video.open")
        assertEquals(MivoActivity::class.java.name, opened().component!!.className)
        Page.send(web, "native.open", JSONObject().put("page", "offline"))
        assertEquals(MivoOfflineActivity::class.java.name, opened().component!!.className)
    }

    @Test
    fun aSharedLinkMeetsTheUnavailableNoticeWhichClosesTheScreen() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/abcdefghijk")
        val download = Robolectric.buildActivity(MivoDownloadActivity::class.java, share).setup().get()
        val notice = ShadowDialog.getLatestDialog()
        // The close button is found by its view tag, not its text; its text is checked separately.
        val close = notice.window!!.decorView.findViewWithTag<TextView>("MIVO_DOWNLOAD_NOTICE_CLOSE")
        assertEquals("Got it", close.text.toString())
        close.performClick()
        Screen.runUntil { download.isFinishing }
    }

    @Test
    fun onlySingleVideoLinksAreAccepted() {
        // Surrounding text and extra query parameters are dropped, and the result is the plain
        // watch form.
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", MivoDownloadEngine.videoUrl("look https://www.youtube.com/watch?v=abcdefghijk&t=3"))
        // Shorts paths and short links map to the same watch form.
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", MivoDownloadEngine.videoUrl("https://youtube.com/shorts/abcdefghijk"))
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", MivoDownloadEngine.videoUrl("https://youtu.be/abcdefghijk"))
        // The error messages are compared exactly, so changing their wording breaks this test.
        assertEquals("Нужна ссылка на одно видео или Shorts YouTube",
            assertThrows(IllegalArgumentException::class.java) { MivoDownloadEngine.videoUrl("https://vimeo.com/12345678901") }.message)
        assertEquals("Вставьте ссылку YouTube", assertThrows(IllegalStateException::class.java) { MivoDownloadEngine.videoUrl("no link") }.message)
        // A link carrying user info before the host is refused even though its host matches.
        assertEquals("Некорректная ссылка", assertThrows(IllegalArgumentException::class.java) { MivoDownloadEngine.videoUrl("https://u@youtu.be/abcdefghijk") }.message)
    }
}
