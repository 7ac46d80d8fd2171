/*
 * Runs one media download as a foreground WorkManager job, from access checks to a saved file in
 * the user's library. doWork gates the job on input flags and entitlements and shows the
 * notification from getForegroundInfo. It then optionally inspects the URL to choose a format and
 * hands the transfer to MivoDownloadEngine. Engine callbacks become progress data with a phase,
 * and the result is published and recorded in LibraryStore. Every outcome ends with the job's
 * engine processes stopped and its per-job cache directory removed.
 */
package app.pelbetix.manager.mivo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.syritix.library.LibraryStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.writeText
import org.json.JSONObject

class MivoDownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Recreating an existing channel leaves it unchanged, so this is called again from doWork. The
     * notification id comes from the work id's hash, and the cancel action sends WorkManager's
     * cancel intent for this same job.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val channelId = "mivo_downloads"
        applicationContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(channelId, "Загрузки MIVO", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("MIVO Tube")
            .setContentText("Сохранение медиафайла")
            .setOngoing(true)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Отмена",
                WorkManager.getInstance(applicationContext).createCancelPendingIntent(id),
            )
            .build()
        return ForegroundInfo(
            id.hashCode(),
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    /**
     * Returns success with the saved "uri" and "mime", or failure with a user-facing "error".
     * Cancellation is rethrown rather than turned into a failure.
     */
    override suspend fun doWork(): Result {
        val inline = inputData.getBoolean("inline", false)
        val watchDownload = inputData.getBoolean("watchDownload", false)
        val offlineSave = inputData.getBoolean("offlineSave", false)
        val audio = inputData.getBoolean("audio", false)
        val start = inputData.getDouble("start", -1.0)
        val end = inputData.getDouble("end", -1.0)
        val shorts = inputData.getBoolean("shorts", false)
        // Only enabled downloads or permitted inline saves may run
        if ((!MivoDownloadAvailability.enabled || watchDownload) &&
            (!inline || offlineSave != !watchDownload || !MivoDownloadAvailability.allowsInline(
                inputData.getString("folder"), audio, shorts, start, end, watchDownload,
            ))
        ) {
            // Reached when downloads are disabled or this is a watch download, unless it is an
            // inline save whose offlineSave flag equals "not a watch download" and that
            // allowsInline accepts.
            return Result.failure(workDataOf("error" to MivoDownloadAvailability.message(applicationContext)))
        }

        // Scratch space is unique per work id, so parallel jobs never share files, and the finally
        // block always deletes it.
        val temp = File(applicationContext.cacheDir, "mivo-downloads/$id")
        val startMs = SystemClock.elapsedRealtime()
        // Video shorts saved inline without a clip start skip inspection and use a fixed format;
        // their metadata is read after the download instead.
        val turboShorts = shorts && inline && !audio && start < 0.0

        // Logs milliseconds since worker start, so each stage reports cumulative time, not stage
        // duration.
        fun perf(stage: String) {
            val elapsed = SystemClock.elapsedRealtime() - startMs
            Log.i("MIVODownloadPerf", "job=$id stage=$stage elapsedMs=$elapsed")
        }

        perf("worker_start")
        return try {
            // These checks run before going foreground; a failed check or require throws into the
            // generic catch and becomes a failure result.
            MivoAppUpdates.requireCurrent(applicationContext)
            val localPolicy = MivoDownloadAvailability.offlineOnly
            if (localPolicy && offlineSave) {
                check(MivoEntitlements.allowed(applicationContext, "download.offline"))
            }
            MivoEntitlements.requireDownload(applicationContext, audio, start >= 0.0)
            setForeground(getForegroundInfo())
            setProgress(workDataOf("foreground_ready" to true, "phase" to "prepare"))

            val url = requireNotNull(inputData.getString("url"))
            var title = inputData.getString("title") ?: "YouTube"
            var format = inputData.getString("format").orEmpty()
            perf("access_ready")
            val metadata = when {
                turboShorts -> {
                    format = "bestvideo*+bestaudio/best"
                    null
                }
                // runInterruptible lets cancelling the coroutine interrupt the blocking inspection
                // thread.
                inline -> runInterruptible(Dispatchers.IO) {
                    MivoDownloadEngine.inspect(applicationContext, url, "$id:inspect")
                }
                else -> null
            }
            metadata?.let {
                title = it.title
                // A clip needs end > start, and end may exceed a known duration by at most 0.1 s:
                // at 60.0 s, end 60.05 passes and 60.2 fails. Zero or negative duration skips the
                // bound.
                require(
                    start < 0.0 ||
                        (end > start && (it.duration <= 0.0 || end <= it.duration + 0.1)),
                ) { "Укажите время фрагмента в пределах ролика" }
                // Doubles print with a decimal, e.g. start 10, end 20 gives "Title [10.0-20.0]".
                if (start >= 0.0) title = "$title [$start-$end]"
                if (!audio) {
                    // Picks the tallest height up to 1080; if none, the smallest height unless a
                    // watch download. For keys {1440, 2160}, others pick 1440 and a watch download
                    // errors.
                    val height = it.formats.keys.filter { height -> height <= 1080 }.maxOrNull()
                        ?: (if (watchDownload) null else it.formats.keys.minOrNull())
                        ?: error("Для этого ролика нет доступного видеоформата")
                    format = it.formats.getValue(height)
                }
            }
            perf("metadata_ready")
            var converting = false
            var firstProgressLogged = false
            // Negative start and non-positive end go to the engine as null, meaning no clip bound.
            val result = runInterruptible(Dispatchers.IO) {
                MivoDownloadEngine.download(
                    applicationContext, url, format, audio,
                    start.takeIf { it >= 0.0 }, end.takeIf { it > 0.0 },
                    temp, id.toString(), turboShorts,
                ) { progress, extractorMs, line ->
                    if (!firstProgressLogged && progress > 0f) {
                        firstProgressLogged = true
                        perf("first_download_progress")
                    }
                    // The callback is the only place a stop is observed during transfer; throwing
                    // here aborts the engine call.
                    if (isStopped) throw InterruptedException("Download cancelled")
                    // Post-processing output means the transfer has moved on to conversion
                    if (line.startsWith("[ExtractAudio]") ||
                        line.startsWith("[Merger]") ||
                        line.startsWith("[VideoConvertor]") ||
                        line.startsWith("size=")
                    ) {
                        // Once set, converting stays true, so the phase never falls back to
                        // "downloading".
                        converting = true
                    }
                    // The callback is not a suspend function, so runBlocking is needed to call
                    // setProgress from the IO thread.
                    runBlocking { reportProgress(progress, converting, extractorMs, title) }
                }
            }
            perf("transfer_complete")
            if (turboShorts) {
                // Turbo jobs skipped inspection, so live or DRM media is only rejected here, after
                // transfer.
                val info = File(temp, "media.info.json")
                check(info.isFile) { "Downloaded video metadata is missing" }
                val root = JSONObject(info.readText())
                check(!root.optBoolean("is_live") && !root.optBoolean("has_drm")) {
                    "Unsupported live or protected media"
                }
                // Keeps the input title if the JSON has none; at most 200 characters.
                title = root.optString("title", title).take(200)
            }
            setProgress(
                workDataOf(
                    "foreground_ready" to true,
                    "progress" to 99f,
                    "phase" to "saving",
                ),
            )
            // NonCancellable keeps the publish and the library record together even if a stop
            // arrives mid-save; publish still receives the stop check.
            val (saved, mime) = withContext(NonCancellable + Dispatchers.IO) {
                val uri = MivoDownloadEngine.publish(applicationContext, result, title, id.toString()) {
                    this@MivoDownloadWorker.isStopped
                }
                // Falls back to a MIME type from the audio flag when the resolver reports none.
                val type = applicationContext.contentResolver.getType(uri)
                    ?: if (audio) "audio/mpeg" else "video/mp4"
                LibraryStore.publishDownload(
                    applicationContext, id.toString(), title, uri.toString(), type,
                    inputData.getString("folder").orEmpty(),
                )
                uri to type
            }
            perf("published")
            Result.success(workDataOf("uri" to "$saved", "mime" to mime))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("MIVODownloadPerf", "job=$id failed elapsedMs=${SystemClock.elapsedRealtime() - startMs}", error)
            withContext(Dispatchers.IO) {
                // Each failure overwrites this file, so it only holds the latest stack trace.
                val log = File(applicationContext.filesDir, "mivo/downloads/last-download-error.log")
                log.parentFile?.mkdirs()
                log.writeText(error.stackTraceToString())
            }
            Result.failure(workDataOf("error" to MivoDownloadEngine.userError(applicationContext, error)))
        } finally {
            // Runs on success, failure and cancellation; NonCancellable makes sure the suspending
            // cleanup still finishes after a cancel.
            withContext(NonCancellable + Dispatchers.IO) {
                MivoDownloadCancellation.stopProcesses(applicationContext, id.toString())
                temp.deleteRecursively()
            }
        }
    }
}
