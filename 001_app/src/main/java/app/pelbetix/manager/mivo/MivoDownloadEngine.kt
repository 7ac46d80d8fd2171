/*
 * Turns pasted text into a canonical single-video YouTube URL, then drives the bundled yt-dlp and
 * FFmpeg libraries to list formats and download into a working directory, and copies the result
 * into the shared Downloads collection. Every yt-dlp call first passes through initialize, which
 * restores the binary when its SHA-256 differs from CHECKSUM, and through request, which validates
 * the URL again. The selectors returned by inspect are passed back to download as format.
 */
package app.pelbetix.manager.mivo

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import app.pelbetix.manager.R
import app.syritix.web.MivoLanguageStore

import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal object MivoDownloadEngine {
    private const val CHECKSUM = "e51e69e89489f199530f13d32a4342da3ddb2cf34842f364603a066db05afbf3"
    /**
     * Free space kept on the volume; the download size cap is usable space minus this reserve.
     */
    private const val MAX_DOWNLOAD_RESERVE = 128L * 1024L * 1024L
    private const val MIN_DOWNLOAD_BUDGET = 32L * 1024L * 1024L

    fun videoUrl(text: String): String {
        require(text.length <= 4096) {"Слишком длинная ссылка"}
        val raw = Regex("https?://[^\\s<>]+").find(text)?.value.orEmpty().ifEmpty{error("Вставьте ссылку YouTube")}
        val uri = Uri.parse(raw)
        require(uri.scheme in setOf("https","http") && uri.userInfo == null) {"Некорректная ссылка"}
        val video = when (uri.host?.lowercase()) {
            "youtu.be","www.youtu.be" -> uri.pathSegments.firstOrNull()
            "youtube.com","www.youtube.com","m.youtube.com","music.youtube.com" -> when {
                uri.path == "/watch" -> uri.getQueryParameter("v")
                uri.pathSegments.firstOrNull() in setOf("shorts","live","embed") -> uri.pathSegments.getOrNull(1)
                else -> null
            }
            else -> null
        }
        // The ID must be exactly 11 URL-safe characters, so it can go into the rebuilt URL without
        // escaping.
        require(video != null && Regex("[A-Za-z0-9_-]{11}").matches(video)) {"Нужна ссылка на одно видео или Shorts YouTube"}
        return "https://www.youtube.com/watch?v=$video"
    }

    /**
     * Synchronized so that concurrent calls cannot replace the binary at the same time.
     */
    @Synchronized
    fun initialize(context: Context) {
        YoutubeDL.init(context.applicationContext)
        FFmpeg.init(context.applicationContext)
        val binary = File(context.noBackupFilesDir, "youtubedl-android/yt-dlp/yt-dlp")
        // Replace the installed yt-dlp binary with the bundled one when it is missing or does not match
        if (!binary.exists() || sha256(binary.readBytes()) != CHECKSUM) {
            // The bundled copy is checked before it is written, so a resource that does not match
            // fails here.
            val bytes = context.resources.openRawResource(R.raw.mivo_ytdlp).use { it.readBytes() }
            check(sha256(bytes) == CHECKSUM) {"Downloader component checksum mismatch"}
            // Writing to a sibling file and then renaming keeps a partial write away from the
            // binary path.
            val temp = File(binary.path + ".mivo-part")
            temp.writeBytes(bytes)
            check((!binary.exists() || binary.delete()) && temp.renameTo(binary))
        }
    }

    /**
     * Because the URL is rebuilt here, inspect and download reject the same inputs.
     */
    private fun request(url: String) = YoutubeDLRequest(videoUrl(url)).apply {
        addOption("--ignore-config")
        addOption("--no-playlist")
        addOption("--no-warnings")
        addOption("--socket-timeout", 25)
        addOption("--retries", 2)
    }

    /**
     * Parses yt-dlp's JSON output and returns one selector per allowed height, sorted by height in
     * ascending order. Live streams and videos flagged as DRM fail with IllegalArgumentException.
     */
    fun inspect(context: Context, url: String, processId: String? = null): MivoMediaInfo {
        initialize(context)
        val result = YoutubeDL.execute(request(url).addOption("--dump-single-json"), processId)
        val root = JSONObject(result.out)
        require(!root.optBoolean("is_live")) {"Дождитесь завершения прямого эфира"}
        require(!root.optBoolean("has_drm")) {"Этот ролик защищён и не поддерживается"}
        val allowed = setOf(360, 720, 1080, 1440, 2160, 4320)
        val best = mutableMapOf<Int, Pair<String, Double>>()
        val formats = root.optJSONArray("formats")
        if (formats != null) for (i in 0 until formats.length()) {
            val f = formats.getJSONObject(i)
            if (f.optString("vcodec", "none") == "none" || f.optBoolean("has_drm")) continue
            val width = f.optInt("width")
            // The shorter side is the quality label, so 1080x1920 and 1920x1080 both count as
            // 1080.
            val height = f.optInt("height").let { raw ->
                if (width > 0 && raw > 0) minOf(width, raw) else raw
            }
            if (height !in allowed) continue
            val formatId = f.optString("format_id")
            // Only letters, digits, dot, underscore and hyphen are allowed, so that the ID passes
            // the format check in download.
            if (!Regex("[A-Za-z0-9._-]{1,80}").matches(formatId)) continue
            // Frame rate dominates, bitrate breaks ties
            val rank = f.optDouble("fps", 0.0)*100_000 + f.optDouble("tbr", 0.0)
            // Example: 30 fps at tbr 2500 ranks 3002500, while 60 fps at tbr 1000 ranks 6001000
            // and wins. A video-only format gets "+bestaudio" with a fallback to the video alone.
            if (rank > (best[height]?.second ?: -1.0)) best[height] = if (f.optString("acodec", "none") == "none") "$formatId+bestaudio/$formatId" to rank else formatId to rank
        }
        return MivoMediaInfo(root.optString("title", "YouTube"), root.optDouble("duration", 0.0), best.toSortedMap().mapValues { it.value.first })
    }

    /**
     * The result is found afterwards as the single non-empty media.* file, so any earlier media
     * file in the directory makes the lookup fail. Trimming applies only when both start and end
     * are given.
     */
    fun download(
        context: Context,
        url: String,
        format: String,
        audio: Boolean,
        start: Double?,
        end: Double?,
        directory: File,
        processId: String,
        shorts: Boolean = false,
        progress: (Float, Long, String) -> Unit
    ): File {
        // The entitlement check runs before any work and then again on every progress line.
        MivoEntitlements.requireDownload(context, audio, start != null, shorts)
        initialize(context)
        require(directory.isDirectory || directory.mkdirs())
        val request = request(url).apply {
            addOption("--newline")
            addOption("--no-part")
            addOption("-o", File(directory, "media.%(ext)s").path)
            if (shorts) {
                addOption("--match-filter", "!is_live")
                addOption("--write-info-json")
            }
            if (audio) {
            // In audio mode the format argument is ignored and the best matching audio is
            // converted to MP3.
            addOption("-f", "bestaudio[format_id=140]/bestaudio[audio_channels<=2]/best")
            addOption("-x")
            addOption("--audio-format", "mp3")
            addOption("--audio-quality", "0")
            } else {
                // The "+" and "/" operators are allowed, so selectors from inspect such as
                // 137+bestaudio/137 pass.
                require(format.matches(Regex("[A-Za-z0-9._+/-]{1,180}")) || (shorts && format == "bestvideo*+bestaudio/best")) {"Недопустимый формат"}
                addOption("-f", format)
                addOption("--merge-output-format", "mp4")
            }
            if (start != null && end != null) {
                // Example: start 12.5 and end 40.0 give "*12.5-40.0".
                val section = "*$start-$end"
                require(start.isFinite() && end.isFinite() && start >= 0 && end > start)
                addOption("--download-sections", section)
                addOption("--force-keyframes-at-cuts")
            }
            // Keep a reserve of free space on the device and cap the download size accordingly
            val safetyBudget = directory.usableSpace - MAX_DOWNLOAD_RESERVE
            // Example: 1 GiB usable leaves a 896 MiB cap. At 160 MiB usable or less, the download
            // is refused.
            require(safetyBudget > MIN_DOWNLOAD_BUDGET) {"Недостаточно свободного места"}
            addOption("--max-filesize", safetyBudget.toString())
        }
        val result = YoutubeDL.execute(request, processId) { p, eta, line ->
            MivoEntitlements.requireDownload(context, audio, start != null, shorts)
            progress(p, eta, line)
        }
        File(context.filesDir, "mivo/downloads").mkdirs()
        // Only the last 128000 characters of the joined output are kept, and each run overwrites
        // the log.
        File(context.filesDir, "mivo/downloads/last-download.log").writeText((result.out + "\n" + result.err).takeLast(128_000))
        // Zero matches or several matches throw IllegalStateException.
        return directory.listFiles()?.singleOrNull { it.isFile && it.name.matches(Regex("media\\.(mp3|mp4|mkv|webm|m4a|ogg|opus)")) && it.length() > 0 }
            ?: error("Готовый медиафайл не найден")
    }
    /**
     * Messages containing 403 or sign-in text take precedence. An argument error shows its own
     * message cut to 200 characters, and anything else gets a generic retry message.
     */
    fun userError(context: Context, e: Exception): String {
        val raw = e.message.orEmpty()
        val language = MivoLanguageStore.read(context)
        return when {
            raw.contains("403") -> Triple("Источник отклонил загрузку. Попробуйте другое качество или ролик.", "Mənbə yükləməni rədd etdi. Başqa keyfiyyət və ya video seçin.", "The source refused the download. Try a different quality or video.").pickByLanguage(language)
            raw.lowercase().contains("sign in") -> Triple("Источник требует отдельного входа. Выберите общедоступное видео.", "Mənbə ayrıca giriş tələb edir. Açıq video seçin.", "The source requires sign-in. Choose a public video.").pickByLanguage(language)
            e is IllegalArgumentException -> raw.take(200)
            else -> Triple("Не удалось сохранить. Проверьте интернет и повторите. Подробности сохранены в журнале.", "Saxlamaq mümkün olmadı. İnterneti yoxlayıb yenidən cəhd edin.", "Could not save. Check your connection and retry. Details were saved in the log.").pickByLanguage(language)
        }
    }
    /**
     * The Triple order is Russian, Azerbaijani, English. A null or unknown language falls back to
     * Russian.
     */
    private fun Triple<String,String,String>.pickByLanguage(language: String?)=when(language){"az"->second;"en"->third;else->first}


    /**
     * Inserts a pending MediaStore entry, copies the file into it and clears IS_PENDING only
     * inside the commit block. Any exception, cancellation included, deletes the entry and
     * rethrows.
     */
    fun publish(context: Context, file: File, title: String, jobId: String, stopped: () -> Boolean): Uri {
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {"Сохранение поддерживается начиная с Android 10"}
        // Example: "a/b: c" becomes "a_b_ c". A blank result becomes "YouTube".
        val safeTitle = Regex("[^\\p{L}\\p{N} ._-]").replace(title, "_").take(100).ifBlank{"YouTube"}
        val name = "$safeTitle-${System.currentTimeMillis()}.${file.extension}"
        // Other extensions, including m4a, ogg and opus, are labelled video/mp4.
        val mime = when(file.extension){"mp3"->"audio/mpeg";"mkv"->"video/x-matroska";"webm"->"video/webm";else->"video/mp4"}
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/MIVO Tube")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: error("Не удалось создать файл")
        try {
            requireNotNull(resolver.openOutputStream(uri, "w")).use { out -> file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Cancellation is checked before each 64 KiB chunk.
                    if (stopped() || MivoDownloadCancellation.isCancelled(context, jobId)) throw CancellationException("Download cancelled")
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                }
            } }
            MivoEntitlements.requireDownload(context, file.extension == "mp3")
            MivoDownloadCancellation.commit(context, jobId, uri, stopped) {
                val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                // If the update touches no rows, check throws and the catch block deletes the
                // entry.
                check(resolver.update(uri, done, null, null) > 0)
            }
            return uri
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    /**
     * The hex output has two lowercase digits per byte, matching the format of CHECKSUM.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
