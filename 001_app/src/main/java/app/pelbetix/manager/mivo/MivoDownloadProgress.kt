/*
 * Publishes worker progress capped at 99 percent. While processing, eta is reported as -1 and the
 * phase as processing.
 */
package app.pelbetix.manager.mivo

import androidx.work.workDataOf

internal suspend fun MivoDownloadWorker.reportProgress(percent: Float, processing: Boolean, eta: Long, title: String) = setProgress(
    workDataOf(
        "foreground_ready" to true,
        "progress" to percent.coerceIn(0f, 99f),
        "eta" to if (processing) -1L else eta,
        "title" to title,
        "phase" to if (processing) "processing" else "download",
    ),
)
