/*
 * Stops one download job. It destroys the job's inspect and download youtube-dl processes by id.
 * It then signals any other process under the app's own uid whose command line contains the job's
 * cache directory, skipping the app's own pid.
 */
package app.pelbetix.manager.mivo

import android.content.Context
import android.os.Process
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.util.UUID

object MivoDownloadProcesses {
    fun stopProcesses(c: Context, id: String) {
        // Throws for a non-UUID id before any process is touched.
        UUID.fromString(id)
        runCatching { YoutubeDL.destroyProcessById("$id:inspect") }
        runCatching { YoutubeDL.destroyProcessById(id) }
        // The trailing slash keeps one job id from matching a sibling directory whose name merely
        // starts with it.
        val scope = File(c.cacheDir, "mivo-downloads/$id").absolutePath + "/"
        File("/proc").listFiles()?.forEach { d ->
            val pid = d.name.toIntOrNull() ?: return@forEach
            if (pid == Process.myPid()) return@forEach
            runCatching {
                // Takes the second column of the Uid line, the real uid. A missing line gives
                // null, which never equals myUid, so that process is skipped.
                val uid = File(d, "status").readLines().firstOrNull { it.startsWith("Uid:") }?.trim()?.split(Regex("\\s+"))?.getOrNull(1)?.toIntOrNull()
                if (uid != Process.myUid()) return@runCatching
                val process = File(d, "cmdline").readText()
                if (!process.contains(scope)) return@runCatching
                // Splits after the last ") " because the parenthesized command name can itself
                // contain spaces.
                val start = File(d, "stat").readText().substringAfterLast(") ").split(' ').getOrNull(19)
                // Signal only if the start time and command line read back unchanged
                if (start != null && start == File(d, "stat").readText().substringAfterLast(") ").split(' ').getOrNull(19) && File(d, "cmdline").readText() == process) {
                    // 15 = SIGTERM
                    Process.sendSignal(pid, 15)
                }
            }
        }
    }
}
