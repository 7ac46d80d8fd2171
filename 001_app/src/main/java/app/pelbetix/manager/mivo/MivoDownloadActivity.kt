/*
 * Runs a download page inside a MivoWebView. publish pushes the whole page state to the view as
 * one JSON object, and the callback built in createPage handles the typed messages the page sends
 * back. Text from the intent is inspected on a coroutine to get media info. download then checks
 * the page's choices and enqueues a WorkManager job tagged "mivo_downloads", whose progress a flow
 * collector mirrors into jobs between onStart and onStop. The generation counter, bumped by
 * onNewIntent, lets coroutines started for an older intent drop their results, and publish has no
 * effect until createPage has set web.
 */
package app.pelbetix.manager.mivo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import app.syritix.web.MivoWebView

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class MivoDownloadActivity : AppCompatActivity() {
    private var web: MivoWebView? = null
    private var loading = false
    private var error = ""
    private var info: MivoMediaInfo? = null
    private var source = ""
    /**
     * Replaced whole by the collector in onStart; it also caps how many downloads run at once and
     * decides whether a cancel request is accepted.
     */
    internal var jobs = emptyList<WorkInfo>()
    /**
     * Reread on every publish, so "file.open" ids are resolved against the list the page was last
     * sent.
     */
    private var history = emptyList<MivoDownloadedFile>()
    private var inspection: Job? = null
    private var observing: Job? = null

    // Bumped on every new intent so results of older requests are ignored.
    private var generation = 0
    private val wm by lazy { WorkManager.getInstance(this) }

    /**
     * Uses EXTRA_TEXT only for ACTION_SEND and the "url" extra for any other action; a missing
     * extra becomes "", which createPage skips as blank.
     */
    private fun sourceText(intent: Intent) =
        if (intent.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        else intent.getStringExtra("url").orEmpty()

    /**
     * Sends the full state each time, not a change set. For each job, title, phase, progress and
     * eta come from its progress data and error from outputData, cut to 1000 characters; missing
     * values read as "", "prepare", 0 and -1.
     */
    internal fun publish() {
        val v = web ?: return
        history = MivoDownloadHistory.read(this)
        v.update(
            JSONObject()
                .put("lang", mivoLanguage(this))
                .put("loading", loading)
                .put("error", error)
                .put("files", JSONArray().apply {
                    history.forEach { put(JSONObject().put("id", mivoFileId(it)).put("title", it.title).put("mime", it.mime)) }
                })
                .put("jobs", JSONArray().apply {
                    jobs.forEach {
                        put(
                            JSONObject()
                                .put("id", it.id.toString())
                                .put("state", it.state.name)
                                .put("title", it.progress.getString("title") ?: "")
                                .put("progress", it.progress.getFloat("progress", 0f))
                                .put("error", (it.outputData.getString("error") ?: "").take(1000))
                                .put("phase", it.progress.getString("phase") ?: "prepare")
                                .put("eta", it.progress.getLong("eta", -1))
                        )
                    }
                })
                .put("media", info?.let { JSONObject().put("title", it.title).put("qualities", JSONArray(it.formats.keys.toList())).put("duration", it.duration) })
        )
    }

    private fun inspect(text: String) {
        if (!MivoDownloadAvailability.enabled) {
            MivoDownloadAvailability.show(this)
            return
        }
        // A second request while one is running is dropped, not queued.
        if (loading) return
        // Longer input throws IllegalStateException, which the page callback and createPage turn
        // into a shown error.
        check(text.length <= 4096)
        loading = true
        error = ""
        info = null
        publish()
        // If onNewIntent bumps generation in the meantime, both the result and the final loading
        // reset are skipped; onNewIntent has already reset loading itself.
        val operation = generation
        inspection = lifecycleScope.launch {
            try {
                source = MivoDownloadEngine.videoUrl(text)
                // runInterruptible lets cancelling inspection interrupt the blocking call on the
                // IO thread.
                val next = runInterruptible(Dispatchers.IO) { MivoDownloadEngine.inspect(this@MivoDownloadActivity, source) }
                if (operation == generation) info = next
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ex: Exception) {
                error = MivoDownloadEngine.userError(this@MivoDownloadActivity, ex)
            } finally {
                if (operation == generation) {
                    loading = false
                    publish()
                }
            }
        }
    }

    // Parses "m:ss" or "h:mm:ss" into seconds, capped at one week.
    private fun seconds(value: String): Double {
        // The length check runs before trim. The first part may be up to 999, later parts must be
        // below 60. Example: "1:05:30" folds as 1, then 65, then 3930 seconds.
        require(value.length <= 16)
        val parts = value.trim().split(':')
        require(parts.size in 2..3)
        parts.forEachIndexed { index, part ->
            require(Regex("[0-9]{1,3}").matches(part) && (index == 0 || part.toInt() < 60))
        }
        return parts.fold(0.0) { acc, part -> acc * 60 + part.toInt() }.also { require(it <= 604_800) }
    }

    private fun download(args: JSONObject) {
        MivoDownloadAvailability.requireEnabled(this)
        // info and source are read before launching, so a later intent cannot change what this job
        // downloads.
        val media = requireNotNull(info)
        val url = source
        val operation = generation
        val audio = args.getBoolean("audio")
        val clip = args.getBoolean("clip")
        val quality = args.getInt("quality")
        // -1.0 marks a download with no clip bounds.
        val start = if (clip) seconds(args.getString("start")) else -1.0
        val end = if (clip) seconds(args.getString("end")) else -1.0
        // The end must be after the start and, when the duration is known, at most 0.1 s past it;
        // with duration 60, an end of 60.05 passes and 60.2 fails.
        require(!clip || end > start && (media.duration <= 0 || end <= media.duration + 0.1))
        // Video needs a quality that is a key of formats; audio skips this check.
        require(audio || media.formats.containsKey(quality))
        lifecycleScope.launch {
            try {
                val allowed = withContext(Dispatchers.IO) {
                    MivoAccessRefresh.resolve(this@MivoDownloadActivity, if (audio) "download.audio" else "download.video")
                }
                // When access is refused, the "pro" page opens and no job is enqueued.
                if (!allowed) {
                    mivoOpenPage(this@MivoDownloadActivity, "pro")
                    return@launch
                }
                // Checked after the suspending access call, because a new intent may have arrived
                // during it.
                if (operation != generation) return@launch
                MivoEntitlements.requireDownload(this@MivoDownloadActivity, audio, clip)
                // At most two downloads may run at the same time.
                check(jobs.count { !it.state.isFinished } < 2)
                val input = Data.Builder()
                    .put("url", url)
                    .put("format", media.formats[quality] ?: "")
                    .put("audio", audio)
                    .put("start", start)
                    .put("end", end)
                    .put("title", media.title.take(200))
                    .build()
                // The tag is what the onStart collector watches; the job waits until a network is
                // connected.
                wm.enqueue(
                    OneTimeWorkRequestBuilder<MivoDownloadWorker>()
                        .setInputData(input)
                        .addTag("mivo_downloads")
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build()
                )
                error = ""
                publish()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ex: Exception) {
                error = MivoDownloadEngine.userError(this@MivoDownloadActivity, ex)
                publish()
            }
        }
    }

    /**
     * The page opens on "history" when the intent asks for it, otherwise on "download". Any
     * exception thrown while handling a message, including an unknown type, becomes the shown
     * error.
     */
    private fun createPage() {
        val root = mivoRoot(this)
        val view = MivoWebView(
            this,
            MivoWebAssets.source(this),
            if (intent.getBooleanExtra("mivo_history", false)) "history" else "download",
            false
        ) { type, data ->
            try {
                when (type) {
                    "back", "close" -> finish()
                    "native.open" -> mivoOpenPage(this@MivoDownloadActivity, data.getString("page"))
                    "video.open" -> mivoVideo(this@MivoDownloadActivity)
                    "file.open" -> {
                        // indexOfFirst gives -1 for an unknown id, which the check below rejects.
                        val file = data.getString("id").let { id -> history.indexOfFirst { mivoFileId(it) == id } }
                        check(file in history.indices)
                        val item = history[file]
                        // The read grant lets the chosen viewer open the stored uri.
                        startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.parse(item.uri), item.mime)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                    }

                    "download.inspect" -> inspect(data.getString("url"))
                    "download.start" -> download(data)
                    "download.cancel" -> {
                        // A malformed id throws here; the check then requires a matching job that
                        // has not finished.
                        val id = UUID.fromString(data.getString("id"))
                        check(jobs.any { it.id == id && !it.state.isFinished })
                        // Only when the request is accepted is the work cancelled and the process
                        // stop run, on IO to keep it off the main thread.
                        if (MivoDownloadCancellation.request(this@MivoDownloadActivity, id.toString())) {
                            wm.cancelWorkById(id)
                            lifecycleScope.launch(Dispatchers.IO) {
                                MivoDownloadCancellation.stopProcesses(this@MivoDownloadActivity, id.toString())
                            }
                        }
                    }

                    else -> throw IllegalArgumentException()
                }
            } catch (ex: Exception) {
                // In this lambda, this is the activity.
                error = MivoDownloadEngine.userError(this, ex)
                publish()
            }
        }
        web = view
        root.addView(view)
        setContentView(root)
        // The initial state is published before inspecting, so the page shows loading as soon as
        // inspect starts.
        publish()
        MivoWebAssets.refreshLater(this)
        // A refused text is shown as an error, as the page callback shows it.
        sourceText(intent).takeIf { it.isNotBlank() }?.let {
            try {
                inspect(it)
            } catch (ex: Exception) {
                error = MivoDownloadEngine.userError(this, ex)
                publish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When downloads are disabled, only history mode may open; otherwise a notice is shown and
        // the activity finishes after it is acknowledged.
        if (!MivoDownloadAvailability.enabled && !intent.getBooleanExtra("mivo_history", false)) {
            MivoDownloadAvailability.show(this, finishOnClose = true)
            return
        }
        // If this returns false, no page is built, web stays null and publish does nothing.
        if (!MivoAppUpdates.ensure(this, freshEntry = false)) return
        createPage()
    }

    override fun onNewIntent(incoming: Intent) {
        super.onNewIntent(incoming)
        // The inspection is cancelled and generation bumped before the page is rebuilt, so nothing
        // from the old intent lands on the new page.
        inspection?.cancel()
        setIntent(incoming)
        generation++
        info = null
        loading = false
        error = ""
        web?.close()
        createPage()
    }

    override fun onStart() {
        super.onStart()
        // Collection lasts only from onStart to onStop; each onStart starts a fresh collector.
        observing = lifecycleScope.launch {
            wm.getWorkInfosByTagFlow("mivo_downloads").collect {
                jobs = it
                publish()
            }
        }
    }

    override fun onStop() {
        observing?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        // The inspection is cancelled so it no longer runs after the view is closed.
        inspection?.cancel()
        web?.close()
        super.onDestroy()
    }
}
