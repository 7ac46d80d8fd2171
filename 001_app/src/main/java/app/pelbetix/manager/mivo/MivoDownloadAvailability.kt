/*
 * Answers whether download features may run. Because enabled is always false, offlineOnly is
 * always true. As a result, supports and allowsInline allow only a few offline cases, and
 * requireEnabled always fails. message and show present the unavailable dialog in the language
 * saved in MivoLanguageStore.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.content.Context
import app.syritix.web.DownloadUnavailableDialog
import app.syritix.web.MivoLanguageStore

object MivoDownloadAvailability {
    val enabled: Boolean get() = false
    /**
     * Maps the two watch features to their base entitlements and returns any other feature
     * unchanged.
     */
    fun entitlement(feature: String): String = when (feature) {
        "download.watch.video" -> "download.video"
        "download.watch.audio" -> "download.audio"
        else -> feature
    }
    /**
     * The result is true only for download.offline, download.shorts and the two mapped watch
     * features.
     */
    fun supports(feature: String): Boolean = enabled || offlineOnly && (feature == "download.offline" || feature == "download.shorts" || entitlement(feature) != feature)
    /**
     * For watch downloads, there must be no folder, no shorts and no range. For other downloads,
     * audio and ranges are refused, shorts need an empty folder and other downloads need a
     * non-null folder.
     */
    fun allowsInline(folder: String?, audio: Boolean, shorts: Boolean, start: Double, end: Double, watch: Boolean = false): Boolean =
        if (watch) (enabled || offlineOnly) && folder.isNullOrEmpty() && !shorts && start == -1.0 && end == -1.0 else enabled || offlineOnly && !audio && start == -1.0 && end == -1.0 && (!shorts || folder.isNullOrEmpty()) && (shorts || folder != null)
    val offlineOnly: Boolean get() = !enabled
    fun message(c: Context) = DownloadUnavailableDialog.message(MivoLanguageStore.read(c))
    fun requireEnabled(c: Context) { if (!enabled) error(message(c)) }
    fun show(a: Activity, finishOnClose: Boolean = false) = DownloadUnavailableDialog.show(a, MivoLanguageStore.read(a)) { if (finishOnClose) a.finish() }
}
