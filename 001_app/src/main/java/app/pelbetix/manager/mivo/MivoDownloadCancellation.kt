/*
 * Keeps per-job cancellation, publication and deletion flags in a private shared-preferences
 * store. Both request and commit hold the same lock. A cancel therefore either lands before
 * publishing, which makes commit throw, or is refused once the published URI is recorded. deleted
 * flags every job whose published URI matches a removed file.
 */
package app.pelbetix.manager.mivo

import android.content.Context
import android.net.Uri
import java.util.UUID
import java.util.concurrent.CancellationException

object MivoDownloadCancellation {
    private val commitLock = Any()
    private fun prefs(c: Context) = c.getSharedPreferences("mivo_inline_jobs", Context.MODE_PRIVATE)
    fun isCancelled(c: Context, id: String): Boolean = prefs(c).getBoolean("cancelled:$id", false)
    fun published(c: Context, id: String): String? = prefs(c).getString("published:$id", null)
    /**
     * Scans all published entries and flags each job whose stored URI equals the given one. With
     * no match, an empty edit still commits.
     */
    fun deleted(c: Context, uri: String) = synchronized(commitLock) {
        check(
            prefs(c).edit().apply {
                prefs(c).all.forEach { (key, value) -> if (key.startsWith("published:") && value == uri) putBoolean("deleted:" + key.removePrefix("published:"), true) }
            }.commit(),
        )
    }
    fun request(c: Context, id: String): Boolean = synchronized(commitLock) {
        // Throws for an id that is not a UUID, before anything is read or written.
        UUID.fromString(id)
        if (published(c, id) != null) return false
        check(prefs(c).edit().putBoolean("cancelled:$id", true).commit())
        true
    }
    fun commit(c: Context, id: String, uri: Uri, stopped: () -> Boolean, publish: () -> Unit) = synchronized(commitLock) {
        if (stopped() || isCancelled(c, id)) throw CancellationException("Download cancelled before publishing")
        // publish runs under the lock, so the URI is recorded only after it returns. If publish
        // throws, nothing is stored.
        publish()
        check(prefs(c).edit().putString("published:$id", uri.toString()).commit())
    }
    fun stopProcesses(c: Context, id: String) = MivoDownloadProcesses.stopProcesses(c, id)
}
