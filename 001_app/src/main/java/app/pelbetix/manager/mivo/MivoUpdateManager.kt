/*
 * Asks the PelbeTix API for the latest patches release on the IO dispatcher and returns its
 * version string without a leading v. The call throws on a non-200 response, a body over 512 KiB,
 * unparsable JSON, or a version that does not match the expected format.
 */
package app.pelbetix.manager.mivo

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object MivoUpdateManager {
    suspend fun latestPatchVersion(): String = withContext(Dispatchers.IO) {
        val connection = (URL("https://api.pelbetix.app/v5/patches")
            .openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            // Redirects are not followed, so a 3xx reply fails the status check below.
            instanceFollowRedirects = false
        }
        try {
            check(connection.responseCode == HttpsURLConnection.HTTP_OK) {
                "Official update service: HTTP ${connection.responseCode}"
            }
            val bytes = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before each write, so the buffered body never exceeds
                    // 524288 bytes.
                    check(out.size() + read <= 512 * 1024) { "Update response too large" }
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
            JSONObject(String(bytes, Charsets.UTF_8)).getString("version")
                .removePrefix("v")
                .also {
                    // For example, v19.2.0 becomes 19.2.0 and passes, as does 5.0.0-dev.3, while
                    // 19.2 fails.
                    check(it.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+(?:[-.][A-Za-z0-9.]+)?"""))) { "Invalid update metadata" }
                }
        } finally {
            // Runs on success and on every thrown check alike.
            connection.disconnect()
        }
    }
}
