/*
 * Supplies the files of a web interface from app-private storage. directory() copies the bundled
 * assets out after hash checks, then switches to a downloaded build if current.json and every file
 * of that build still verify. source() serves files from the chosen folder. refreshLater() queues
 * one background refresh. The refresh fetches a signed manifest, downloads each listed file within
 * its declared size and hash, moves the finished folder into place and only then rewrites
 * current.json.
 */
package app.pelbetix.manager.mivo

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import app.syritix.access.LicenseSignature
import app.syritix.web.MivoWebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

object MivoWebAssets {
    /**
     * The lowest build accepted. verify rejects payloads below it, and refresh treats it as the
     * installed build when current.json is missing or invalid.
     */
    const val BUILD = 43

    @Volatile
    private var current: File? = null

    @Synchronized
    fun directory(context: Context): File {
        // The cached choice is reused only while it is still a directory. A deleted folder
        // triggers a fresh copy.
        current?.takeIf { it.isDirectory }?.let { return it }
        val root = File(context.noBackupFilesDir, "mivo-web-v2")
        root.mkdirs()
        var selected = File(root, "bundled-$BUILD").apply { mkdirs() }
        // Copy the bundled interface out of the assets, checking every file against its listed hash
        val hashes = JSONObject(context.assets.open("mivo-web/bundle.json").bufferedReader().use { it.readText() })
        for (path in hashes.keys()) {
            // A failed check here throws out of directory, unlike the remote branch below, so a
            // damaged bundle is never served.
            check(MivoWebView.safePath(path))
            val bytes = context.assets.open("mivo-web/$path").use { it.readBytes() }
            check(bytes.sha256() == hashes.getString(path))
            val output = File(selected, path)
            // Files that already hold the right bytes are left alone. Others are written to a
            // .part file and renamed, so no reader meets a half-written file.
            if (!output.exists() || output.readBytes().sha256() != hashes.getString(path)) {
                val partial = File(selected, "$path.part")
                partial.writeBytes(bytes)
                check(partial.renameTo(output))
            }
        }
        // Prefer a previously downloaded remote build, but only if it still verifies completely
        runCatching {
            val currentFile = File(root, "current.json")
            if (currentFile.isFile) {
                val manifest = JSONObject(currentFile.readText())
                // Any exception in this block, such as a bad signature or a missing file, leaves
                // selected at the bundled folder.
                val verified = verify(context, manifest)
                val build = File(root, "remote-${verified.getInt("build")}")
                verified.getJSONObject("files").keys().forEach { name ->
                    val data = File(build, name).readBytes()
                    val metadata = verified.getJSONObject("files").getJSONObject(name)
                    // Size and hash are checked against the signed payload, so a file altered on
                    // disk disqualifies the whole build.
                    check(data.size.toLong() == metadata.getLong("size"))
                    check(data.sha256() == metadata.getString("sha256"))
                }
                selected = build
            }
        }
        current = selected
        return selected
    }

    fun source(context: Context): MivoWebView.Files {
        val root = directory(context)
        return MivoWebView.Files { path ->
            check(MivoWebView.safePath(path))
            // The root is fixed when source is called, so a later change to current does not
            // affect this Files.
            FileInputStream(File(root, path))
        }
    }

    /**
     * Guarded by the lock on refreshLater and never reset, so at most one refresh is queued per
     * process.
     */
    private var scheduled = false
    private val executor = Executors.newSingleThreadExecutor()

    @Synchronized
    fun refreshLater(context: Context) {
        if (scheduled) return
        scheduled = true
        executor.execute {
            // Using the application context means the queued task holds no reference to the
            // caller's context. Every failure ends as one log line.
            runCatching { refresh(context.applicationContext) }
                .onFailure { Log.i("MIVOWebUI", "Using verified bundled/cached interface") }
        }
    }

    private fun refresh(context: Context) {
        directory(context)
        val manifest = JSONObject(String(fetch("manifest.json", 24_000), Charsets.UTF_8))
        val verified = verify(context, manifest)
        val root = File(context.noBackupFilesDir, "mivo-web-v2")
        val current = runCatching {
            verify(context, JSONObject(File(root, "current.json").readText()))
                .getInt("build")
        }.getOrDefault(BUILD)
        // Only a strictly newer build proceeds. With current.json at 44, a remote 44 returns here
        // and a remote 45 continues.
        if (verified.getInt("build") <= current) return
        val next = File(root, "pending-${verified.getInt("build")}").apply {
            deleteRecursively(); mkdirs()
        }
        try {
            verified.getJSONObject("files").keys().forEach { path ->
                val expected = verified.getJSONObject("files").getJSONObject(path)
                // The declared size is also the read limit, so a server that sends extra bytes
                // fails inside fetch.
                val data = fetch(path, expected.getInt("size"))
                check(data.size == expected.getInt("size") && data.sha256() == expected.getString("sha256"))
                File(next, path).writeBytes(data)
            }
            val destination = File(root, "remote-${verified.getInt("build")}")
            check(!destination.exists() || destination.deleteRecursively())
            // The folder is complete before current.json names it. A crash between these steps
            // leaves the old build selected.
            check(next.renameTo(destination))
            // The new build is picked up on the next start
            val metadata = AtomicFile(File(root, "current.json"))
            val output = metadata.startWrite()
            try {
                // The whole signed manifest is stored, not just the payload, so it can be verified
                // again on every read.
                output.write(manifest.toString().toByteArray(Charsets.UTF_8))
                metadata.finishWrite(output)
            } catch (failure: Exception) {
                metadata.failWrite(output); throw failure
            }
            Log.i("MIVOWebUI", "Signed interface update ready for next start: ${verified.getInt("build")}")
        } finally {
            // After a successful rename the pending folder is already gone. Otherwise this removes
            // partial downloads.
            next.deleteRecursively()
        }
    }

    private fun fetch(name: String, expectedSize: Int): ByteArray {
        // A listed name containing a slash makes this throw, which aborts the refresh.
        check("[A-Za-z0-9_.-]+".toRegex().matches(name))
        val endpoint = URL("https://ui-host.example/app-ui/v2/$name")
        return (endpoint.openConnection() as HttpURLConnection).run {
            try {
                instanceFollowRedirects = false
                connectTimeout = 8_000
                readTimeout = 12_000
                setRequestProperty("User-Agent", "MIVO-Tube-WebUI/1")
                check(responseCode == HttpURLConnection.HTTP_OK)
                inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Reading stops as soon as the total would pass the limit. With a limit of
                        // 24,000 bytes, reading 2,000 bytes after 23,000 throws before writing.
                        check(output.size() + read <= expectedSize)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } finally {
                disconnect()
            }
        }
    }

    private fun verify(context: Context, manifest: JSONObject): JSONObject {
        val publicKeyText = context.assets.open("mivo/license-public-key.pem")
            .bufferedReader().use { it.readText() }
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        val publicKey = android.util.Base64.decode(publicKeyText, android.util.Base64.DEFAULT)
        check(
            LicenseSignature.verify(
                manifest.getString("algorithm"),
                manifest.getString("payload"),
                manifest.getString("signature"),
                publicKey,
            ),
        )
        val payload = JSONObject(String(manifest.getString("payload").decode(), Charsets.UTF_8))
        check(payload.getInt("schema") == 1)
        check(payload.getString("aud") == "app.syritix.tube.web-ui")
        check(payload.getInt("protocol") == 2)
        // A build older than the bundled one is refused, for example 42 when BUILD is 43.
        check(payload.getInt("build") >= BUILD)
        val files = payload.getJSONObject("files")
        val count = files.length()
        // The six required names below make any count under six fail as well.
        check(count in 3..32)
        listOf("index.html", "app.css", "app.js", "logo.png", "manrope.ttf", "license.txt")
            .forEach { check(files.has(it)) }
        var total = 0L
        files.keys().forEach { name ->
            check(MivoWebView.safePath(name))
            val descriptor = files.getJSONObject(name)
            val size = descriptor.getLong("size")
            // Each file may be 1 to 1,600,000 bytes and all files together at most 4,000,000.
            // Three files at the per-file maximum (4,800,000 bytes) therefore fail.
            check(size in 1..1_600_000)
            check(descriptor.getString("sha256").matches("[a-f0-9]{64}".toRegex()))
            total += size
        }
        check(total <= 4_000_000)
        return payload
    }

    private fun String.decode() = android.util.Base64.decode(
        this,
        android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP,
    )

    /**
     * Gives 64 lowercase hex characters, the form verify demands, so hashes compare as plain
     * strings.
     */
    private fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256").digest(this)
        .joinToString("") { "%02x".format(it) }
}
