/*
 * Shows the downloaded media library in a web page and plays it through a MediaController
 * connected to MivoOfflineService. The page sends named actions with JSON payloads to the callback
 * in onCreate, which changes the activity's state (selected folder, page, busy flag, error) or
 * drives the player. After each change, publish sends the page a complete JSON snapshot. onStart
 * loads the library off the main thread, listens for preference changes, connects the controller
 * and starts a 500 ms republish ticker, and onStop undoes each of these. A PlayerView is placed
 * over the page at the geometry the page reports.
 */
package app.pelbetix.manager.mivo

import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView
import app.syritix.library.LibraryStore
import app.syritix.web.MivoWebView
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MivoOfflineActivity : AppCompatActivity() {
    private lateinit var stage: FrameLayout
    private lateinit var video: PlayerView
    private lateinit var web: MivoWebView
    private var ticker: Job? = null
    private var libraryRefresh: Job? = null
    private var future: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    /**
     * Both lists are replaced whole, on the main thread, by reload; publish derives folder counts
     * and the current page from them.
     */
    private var files = emptyList<MivoDownloadedFile>(); private var folders = emptyList<LibraryStore.Folder>()
    /**
     * A null selected means the folder list is shown; an empty string is a real folder id, the
     * unnamed entry that publish always lists first.
     */
    private var libraryError = ""; private var message = ""; private var selected: String? = null
    /**
     * busy lets mutate run one library change at a time; page is zero-based with 100 files per
     * page, and publish clamps it.
     */
    private var busy = false; private var page = 0
    /**
     * The listener is kept in a field so that onStop can unregister the same instance that onStart
     * registered.
     */
    private val libraryChanges = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "folders" || key == "files") refreshLibrary()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns early, web, stage and video stay uninitialized, which is why publish
        // and onDestroy check isInitialized.
        if (!MivoAppUpdates.ensure(this, false)) return
        // Restores what onSaveInstanceState wrote; a stale page is clamped by the first publish.
        selected = savedInstanceState?.getString("folder"); page = savedInstanceState?.getInt("page") ?: 0
        val root = mivoRoot(this); stage = FrameLayout(this); root.addView(stage)
        // Unknown actions throw, and JSONObject getters throw on missing keys; every handled
        // branch ends with publish so the page sees the result.
        web = MivoWebView(this, MivoWebAssets.source(this), "offline", false) { action, payload ->
            when (action) {
                "close" -> { finish(); publish() }
                "back" -> { if (selected != null) { selected = null; page = 0 } else finish(); publish() }
                "folder.page" -> { page = payload.getInt("page").also { require(it >= 0) }; publish() }
                "folder.home" -> { selected = null; page = 0; libraryError = ""; publish() }
                "folder.open" -> { val id = payload.getString("id"); MivoDownloadHistory.requireFolder(this, id); selected = id; page = 0; libraryError = ""; publish() }
                "offline.play" -> {
                    // The queue is every file in the tapped file's folder, in library order, so
                    // previous and next stay inside that folder.
                    val item = item(payload.getString("id")); val queue = files.filter { it.folder == item.folder }
                    // Does nothing until the controller has connected; play() may open the upgrade
                    // screen instead of starting playback.
                    controller?.let { player -> play { player.setMediaItems(queue.map { MivoOfflineService.mediaItem(it) }, queue.indexOf(item), 0L); player.prepare(); player.play() } }; publish()
                }
                "offline.toggle" -> controller?.let { player -> if (player.isPlaying) player.pause() else play { player.play() } }.also { publish() }
                "offline.previous" -> controller?.let { player -> play { player.seekToPreviousMediaItem() } }.also { publish() }
                "offline.next" -> controller?.let { player -> play { player.seekToNextMediaItem() } }.also { publish() }
                "offline.seek" -> { val value = payload.getLong("position"); controller?.let { check(value in 0L..it.duration.coerceAtLeast(0L)); it.seekTo(value) }; publish() }
                "player.layout" -> { layoutVideo(payload); publish() }
                "folder.create" -> { mutate { MivoDownloadHistory.createFolder(this, payload.getString("name")) }; publish() }
                "file.delete" -> { val file = item(payload.getString("id")); mutate { MivoDownloadHistory.delete(this, file) }; publish() }
                "file.move" -> { val file = item(payload.getString("id")); val folder = payload.getString("folder"); mutate { MivoDownloadHistory.move(this, file, folder) }; publish() }
                else -> throw IllegalArgumentException()
            }
        }
        // The page draws its own controls; the view stays hidden at 1x1 until layoutVideo receives
        // usable geometry.
        video = PlayerView(this).apply {
            useController = false; visibility = View.GONE; setBackgroundColor(Color.BLACK); clipToOutline = true
        }
        // Added after the web view, so the video is drawn above it.
        stage.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); stage.addView(video, FrameLayout.LayoutParams(1, 1))
        setContentView(root); publish(); MivoWebAssets.refreshLater(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page gets the first chance to close an open overlay.
                web.evaluateJavascript("window.Mivo&&Mivo.closeOverlay?Mivo.closeOverlay():false") { if (it != "true") if (selected != null) { selected = null; page = 0; publish() } else finish() }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        getSharedPreferences("mivo_download_history", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(libraryChanges)
        refreshLibrary()
        // A new controller is built on every start, because onStop releases the previous one.
        val value = MediaController.Builder(this, SessionToken(this, ComponentName(this, MivoOfflineService::class.java))).buildAsync()
        future = value
        value.addListener({
            // The identity check ignores completions from a future that onStop released or a later
            // start replaced.
            if (future === value) {
                try {
                    val connected = value.get()
                    // Reverses the video-track disable that onStop applies, so the attached
                    // PlayerView gets frames again.
                    connected.trackSelectionParameters = connected.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build()
                    connected.addListener(object : Player.Listener {
                        // Any player event republishes, keeping the page's play state, title and
                        // error current between ticks.
                        override fun onEvents(player: Player, events: Player.Events) { publish() }
                    })
                    video.player = connected; controller = connected; publish()
                } catch (e: Exception) {
                    // A failed connection is reported to the page through the same error key as a
                    // library failure.
                    libraryError = "LIBRARY_ERROR"; publish()
                }
            }
        }, ContextCompat.getMainExecutor(this))
        // Keeps the page's playback position current.
        ticker = lifecycleScope.launch { while (isActive) { delay(500); publish() } }
    }

    /**
     * A null folder is not written, so restoring it yields null and the folder list.
     */
    override fun onSaveInstanceState(outState: Bundle) { selected?.let { outState.putString("folder", it) }; outState.putInt("page", page); super.onSaveInstanceState(outState) }

    override fun onStop() {
        getSharedPreferences("mivo_download_history", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(libraryChanges)
        libraryRefresh?.cancel(); ticker?.cancel(); video.player = null
        // Disables video tracks on the session while the activity is stopped and nothing is
        // attached to render them.
        controller?.let { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build() }
        // releaseFuture also releases a controller that has already connected; clearing future
        // makes a pending listener skip its body.
        future?.let(MediaController::releaseFuture); future = null; controller = null; super.onStop()
    }

    override fun onDestroy() { if (::web.isInitialized) web.close(); super.onDestroy() }

    private fun refreshLibrary() {
        // Only the latest read may write files and folders, so an older refresh is cancelled
        // first.
        libraryRefresh?.cancel()
        libraryRefresh = lifecycleScope.launch {
            try {
                reload(); publish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                libraryError = "LIBRARY_ERROR"; publish()
            }
        }
    }

    private suspend fun reload() {
        withContext(Dispatchers.IO) {
            val latestFiles = MivoDownloadHistory.read(this@MivoOfflineActivity)
            val latestFolders = MivoDownloadHistory.folders(this@MivoOfflineActivity)
            // Assignment happens on Main so the fields are only written on the thread that publish
            // reads them from.
            withContext(Dispatchers.Main) { files = latestFiles; folders = latestFolders }
        }
    }

    /**
     * singleOrNull throws on both no match and duplicate ids, so both cases become FILE_UNKNOWN.
     */
    private fun item(id: String) = files.singleOrNull { mivoFileId(it) == id } ?: throw IllegalArgumentException("FILE_UNKNOWN")

    private fun play(action: () -> Unit) {
        // Every playback start goes through this entitlement check; pausing does not.
        if (MivoEntitlements.allowed(this, "playback.offline")) { action(); return }
        startActivity(Intent(this, MivoProActivity::class.java))
    }

    private fun layoutVideo(payload: JSONObject) {
        val density = resources.displayMetrics.density
        val width = payload.optDouble("width"); val height = payload.optDouble("height")
        val top = payload.optDouble("top"); val left = payload.optDouble("left")
        // The page reports CSS pixels, which are scaled by density and must fit in the stage with
        // 2 px slack; for example, density 2.5, left 10, width 300 gives a right edge of 775 px,
        // which must be at most stage.width + 2.
        val geometryReady = listOf(width, height, top, left).all(Double::isFinite) && width > 1 && height > 1 && left >= 0 && top >= 0 && (left + width) * density <= stage.width + 2 && (top + height) * density <= stage.height + 2
        // Shown only when there is a queue; publish hides it again when the current item is audio.
        video.visibility = if (geometryReady && (controller?.mediaItemCount ?: 0) > 0) View.VISIBLE else View.GONE
        if (!geometryReady) return
        // Sizes and margins are truncated to whole pixels.
        video.layoutParams = FrameLayout.LayoutParams((width * density).toInt(), (height * density).toInt()).apply { leftMargin = (left * density).toInt(); topMargin = (top * density).toInt() }
    }

    private fun publish() {
        if (!::web.isInitialized) return; val player = controller
        // The playing file is found by comparing each file's uri with the current item's mediaId.
        val active = files.firstOrNull { it.uri == player?.currentMediaItem?.mediaId }; val visible = files.filter { it.folder == selected }
        // Clamps to the last page; for example, 250 visible files give (249)/100 = 2, so pages 0
        // to 2, and 0 files give page 0.
        page = page.coerceIn(0, (visible.size - 1).coerceAtLeast(0) / 100)
        // Duration is floored at zero because an unknown duration is reported as a negative value.
        val playback = JSONObject().put("present", player?.mediaItemCount?.let { it > 0 } == true).put("playing", player?.isPlaying == true).put("position", player?.currentPosition ?: 0L).put("duration", (player?.duration ?: 0L).coerceAtLeast(0L)).put("title", player?.mediaMetadata?.title?.toString() ?: "").put("audio", active?.mime?.startsWith("audio") == true).put("fileId", active?.let(::mivoFileId) ?: "").put("error", player?.playerError?.errorCodeName ?: "")
        if (::video.isInitialized && (!playback.getBoolean("present") || playback.getBoolean("audio"))) video.visibility = View.GONE
        val counts = files.groupingBy(MivoDownloadedFile::folder).eachCount()
        // The unnamed folder with id "" is always listed first, even when its count is zero.
        val visibleFolders = JSONArray().put(JSONObject().put("id", "").put("name", "").put("count", counts[""] ?: 0)).apply {
            folders.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("count", counts[it.id] ?: 0)) }
        }
        val renderedFiles = JSONArray().apply {
            // Files are only sent while a folder is open, and only the 100 on the current page.
            if (selected != null) visible.drop(page * 100).take(100).forEach { put(JSONObject().put("id", mivoFileId(it)).put("title", it.title).put("mime", it.mime).put("folder", it.folder)) }
        }
        // pages is the ceiling of visible/100 with a minimum of 1; for example, 250 files give 3.
        web.update(JSONObject().put("lang", mivoLanguage(this)).put("message", message).put("busy", busy).put("libraryError", libraryError).put("folders", visibleFolders).put("folder", selected ?: JSONObject.NULL).put("page", page).put("pages", ((visible.size + 99) / 100).coerceAtLeast(1)).put("total", files.size).put("files", renderedFiles).put("playback", playback))
    }

    private fun mutate(operation: suspend () -> Unit) {
        // A request made while another is running is dropped without notice; the old error is
        // cleared and busy is published before work starts.
        if (busy) return; busy = true; libraryError = ""; publish()
        lifecycleScope.launch {
            try {
                // reload runs after the operation so that the lists reflect the change even before
                // the preference listener fires.
                operation(); reload()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                libraryError = "LIBRARY_ERROR"
            } finally {
                // busy is always cleared, including after an error or cancellation, so later
                // mutations are not blocked.
                busy = false; publish()
            }
        }
    }

}
