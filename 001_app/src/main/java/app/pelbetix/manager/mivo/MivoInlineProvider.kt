/*
 * Answers a caller's requests through call() with Bundles, and serves read-only web UI files
 * through openFile(). Every request must pass MivoPlayerTrust.requirePlayer, then runs with the
 * caller's Binder identity cleared until it returns. Language, update, profile, invite and
 * playback queries answer straight away. Download methods share the "mivo_inline_jobs" preferences
 * and WorkManager under one lock: a video key and a clip key map to a job UUID, and each UUID has
 * "job:", "offline:", "created:", "error:" and "deleted:" entries that "lookup", "create",
 * "status" and "cancel" read and write.
 */
package app.pelbetix.manager.mivo

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.syritix.library.LibraryStore
import app.syritix.update.ReleaseGate
import app.syritix.web.MivoLanguageStore
import app.syritix.web.MivoWebView
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/**
 * Only call and openFile do work; query, insert, delete and update throw
 * UnsupportedOperationException, and getType reports no type.
 */
class MivoInlineProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = throw UnsupportedOperationException()
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Nothing = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Nothing = throw UnsupportedOperationException()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val context = requireNotNull(context)
        MivoPlayerTrust.requirePlayer(context)
        // Clearing the identity makes preference, WorkManager and PendingIntent work run as this
        // app rather than the caller; the finally block restores it on every return or throw.
        return Binder.clearCallingIdentity().let { token ->
            try {
                // An "access" check for a download feature that MivoDownloadAvailability does not
                // support ends here with allowed=false, before any update gate or entitlement
                // refresh.
                if (method == "access" && arg?.startsWith("download.") == true && !MivoDownloadAvailability.supports(arg))
                    return Bundle().apply { putBoolean("allowed", false); putBoolean("downloadsEnabled", false); putString("lang", MivoLanguageStore.read(context)) }
                // Set only when extras carry watchProgress=true; it later skips the update gate
                // and the inline download checks.
                val watchProgress = extras?.getBoolean("watchProgress", false) == true
                // With downloads disabled, "lookup" returns an empty Bundle unless watchProgress
                // and offlineOnly are both true. For example, enabled=false, watchProgress=true
                // and offlineOnly=false still gives an empty Bundle.
                if (method == "lookup" && !MivoDownloadAvailability.enabled && (!watchProgress || !MivoDownloadAvailability.offlineOnly)) return Bundle()
                when (method) {
                    "ui.language" -> return Bundle().apply { putString("lang", if (arg == null) MivoLanguageStore.read(context) else MivoLanguageStore.save(context, arg)) }
                    "downloads.capabilities" -> return Bundle().apply { putBoolean("downloadsEnabled", MivoDownloadAvailability.enabled); putString("lang", MivoLanguageStore.read(context)) }
                    "update.state" -> return Bundle().apply { putBoolean("allowed", ReleaseGate.cached(context).allowed) }
                    "update.enter" -> return Bundle().apply { putBoolean("allowed", MivoAppUpdates.consumePlayer(context)) }
                    "update.verify" -> {
                        MivoUsage.noteForeground(context)
                        // The !! makes a null check result fail the call with a
                        // NullPointerException instead of reporting allowed=false.
                        val release = ReleaseGate.check(context)!!
                        MivoAppUpdates.checked(release)
                        return Bundle().apply {
                            putBoolean("allowed", release.allowed)
                        }
                    }
                    "profile.read" -> {
                        // A signed-out snapshot answers signedIn=false without making a profile
                        // request.
                        if (!MivoEntitlements.snapshot(context).optBoolean("signedIn")) return Bundle().apply { putBoolean("signedIn", false) }
                        val profile = MivoEntitlements.request(context, "/v1/profile", null, true)
                        return Bundle().apply { putBoolean("signedIn", true); putString("profile", profile.toString()) }
                    }
                    "invite.link" -> {
                        MivoAppUpdates.requireCurrent(context)
                        // Signed-out callers get an offer PendingIntent instead of a link;
                        // FLAG_UPDATE_CURRENT lets the mivo_invite extra replace any earlier
                        // intent held under request code 421.
                        if (!MivoEntitlements.snapshot(context).optBoolean("signedIn")) return Bundle().apply { putParcelable("offer", PendingIntent.getActivity(context, 421, android.content.Intent(context, MivoProActivity::class.java).putExtra("mivo_invite", true), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) }
                        val result = MivoEntitlements.request(context, "/v1/invite?capability=partner-v1", null, true)
                        val url = result.getString("url")
                        val uri = Uri.parse(url)
                        // The returned URL is accepted only if it uses https, the fixed host and
                        // the default port, has no user info, query or fragment, and its path is
                        // /i/ or /r/ followed by 3 to 80 letters, digits, underscores or dashes;
                        // otherwise the caller gets IllegalArgumentException.
                        require(uri.scheme == "https" && uri.host == "invite.example" && uri.port == -1 && uri.userInfo == null && uri.path.orEmpty().matches(Regex("/(?:i|r)/[A-Za-z0-9_-]{3,80}")) && uri.query == null && uri.fragment == null)
                        return Bundle().apply { putString("url", url) }
                    }
                    "playback.state" -> {
                        // Each playback poll schedules an entitlement refresh before the current
                        // snapshot is read.
                        MivoAccessRefresh.schedule(context)
                        return Bundle().apply { putBoolean("allowed", MivoEntitlements.allowed(context, "core.watch")); putLong("deadline", MivoEntitlements.deadline(context)); putString("status", MivoEntitlements.snapshot(context).getString("status")); putParcelable("offer", PendingIntent.getActivity(context, 0, android.content.Intent(context, MivoProActivity::class.java), PendingIntent.FLAG_IMMUTABLE)) }
                    }
                }
                // Locking on the provider makes the read, check and write of job entries one step,
                // so two concurrent "create" calls cannot both find no job and enqueue twice.
                synchronized(this) {
                    val prefs = context.getSharedPreferences("mivo_inline_jobs", Context.MODE_PRIVATE)
                val work = WorkManager.getInstance(context)
                    // "status", "cancel" and the update methods skip the update gate, so existing
                    // jobs can still be watched or stopped.
                    if (!watchProgress && method !in setOf("update.enter", "update.state", "status", "cancel")) MivoAppUpdates.requireCurrent(context)
                    when (method) {
                        "offline" -> return Bundle().apply { putParcelable("open", PendingIntent.getActivity(context, 31, android.content.Intent(context, MivoOfflineActivity::class.java), PendingIntent.FLAG_IMMUTABLE)) }
                        "invite" -> return Bundle().apply { putParcelable("open", PendingIntent.getActivity(context, 32, android.content.Intent(context, MivoInviteActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) }
                        "folders" -> return Bundle().apply {
                            putString("folders", MivoDownloadHistory.folderJson(context).toString())
                        }
                        "folder.create" -> {
                            // A missing folder name fails through requireNotNull with
                            // IllegalArgumentException.
                            val folder = MivoDownloadHistory.create(context, requireNotNull(arg))
                            return Bundle().apply {
                                putString("id", folder.id)
                                putString("folders", MivoDownloadHistory.folderJson(context).toString())
                            }
                        }
                        "access" -> {
                            // Feature names are limited to 1 to 120 lowercase letters, digits,
                            // underscores or dots.
                            require(requireNotNull(arg).matches(Regex("[a-z0-9_.]{1,120}")))
                            // Access is resolved first and the refresh is scheduled after, so the
                            // answer uses the freshest state that resolve returns.
                            val freshAccess = MivoAccessRefresh.resolve(context, MivoDownloadAvailability.entitlement(arg))
                            MivoAccessRefresh.schedule(context)
                            return Bundle().apply {
                                // proRemaining is nonzero only for a PRO status with no refresh
                                // pending, while headerRemaining ignores the status; both fall
                                // back to 0 when refreshRequired is set.
                                putBoolean("downloadsEnabled", MivoDownloadAvailability.supports(arg)); putBoolean("allowed", freshAccess); val snapshot = MivoEntitlements.snapshot(context); putString("status", snapshot.getString("status")); putLong("proRemaining", if (snapshot.optString("status") == "PRO" && !snapshot.optBoolean("refreshRequired")) snapshot.optLong("remaining") else 0L); putLong("headerRemaining", if (!snapshot.optBoolean("refreshRequired")) snapshot.optLong("remaining") else 0L); putLong("paidUntil", snapshot.optLong("paidUntil")); putLong("futureStart", snapshot.optLong("futureProStart")); putLong("serverNow", snapshot.optLong("serverNow")); putString("lang", MivoLanguageStore.read(context)); putLong("deadline", MivoEntitlements.deadline(context)); putParcelable("offer", PendingIntent.getActivity(context, 0, android.content.Intent(context, MivoProActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                            }
                        }
                        "status" -> {
                            // The id must parse as a UUID and have a "job:" entry; the first
                            // WorkInfo emission must arrive within 2 seconds or the call throws.
                            val id = UUID.fromString(requireNotNull(arg)); require(prefs.contains("job:$id")) { "Unknown inline download" }; val info = runBlocking { withTimeout(2_000) { work.getWorkInfoByIdFlow(id).first() } }
                            // A stored error wins; otherwise a job that WorkManager does not know
                            // and that was created more than 30 seconds ago is reported as failing
                            // to start. With no "created:" entry the default is the current time,
                            // the age is 0, and no failure is reported.
                            val failure = prefs.getString("error:$id", null) ?: if (info == null && System.currentTimeMillis() - prefs.getLong("created:$id", System.currentTimeMillis()) > 30_000) "Не удалось начать загрузку. Нажмите ещё раз." else null
                            // Checks run in this order: deleted, succeeded without a published
                            // file, published, cancellation marker, failure, then WorkManager's
                            // state, or ENQUEUED when WorkManager has no record. For example, a
                            // SUCCEEDED job whose file left the download history reports
                            // CANCELLED.
                            val state = when { prefs.getBoolean("deleted:$id", false) -> "CANCELLED"; info?.state == WorkInfo.State.SUCCEEDED && publishedUri(prefs, context, id.toString(), info) == null -> "CANCELLED"; publishedUri(prefs, context, id.toString(), info) != null -> "SUCCEEDED"; MivoDownloadCancellation.isCancelled(context, id.toString()) -> "CANCELLED"; failure != null -> "FAILED"; else -> info?.state?.name ?: "ENQUEUED" }
                            return Bundle().apply {
                                putString("state", state)
                                // Defaults cover a missing WorkInfo: progress 0, eta -1 and phase
                                // "prepare".
                                putFloat("progress", info?.progress?.getFloat("progress", 0f) ?: 0f)
                                putLong("eta", info?.progress?.getLong("eta", -1) ?: -1)
                                putString("phase", info?.progress?.getString("phase") ?: "prepare")
                                putString("error", failure ?: info?.outputData?.getString("error"))
                            }
                        }
                        "cancel" -> {
                            val id = UUID.fromString(requireNotNull(arg)); require(prefs.contains("job:$id")) { "Unknown inline download" }; val current = runBlocking { withTimeout(2_000) { work.getWorkInfoByIdFlow(id).first() } }
                            // Cancels only when the work has not succeeded and the cancellation
                            // request returns true, waiting up to 3 seconds for a finished state
                            // when the work exists before stopping processes. Every other case
                            // reports SUCCEEDED.
                            if (current?.state != WorkInfo.State.SUCCEEDED && MivoDownloadCancellation.request(context, id.toString())) { work.cancelWorkById(id); current?.let { runBlocking { withTimeout(3_000) { work.getWorkInfoByIdFlow(id).first { it?.state?.isFinished == true } } } }; MivoDownloadCancellation.stopProcesses(context, id.toString()); return Bundle().apply { putString("state", "CANCELLED") } }
                            return Bundle().apply { putString("state", "SUCCEEDED") }
                        }
                        "lookup", "create" -> {}
                        else -> throw IllegalArgumentException("Unsupported MIVO operation")
                    }
                    // From here on, arg must be exactly 11 letters, digits, underscores or dashes.
                    require(requireNotNull(arg).matches(Regex("[A-Za-z0-9_-]{11}")))
                    val audio = extras?.getBoolean("audio", false) == true
                    val requestedFolder = extras?.getString("folder")
                    // For example, arg "abcdefghijk" with audio=true gives the key
                    // "abcdefghijk:audio".
                    val key = "$arg:${if (audio) "audio" else "video"}"
                    // -1 means the bound was not given; any value of 0 or more marks the request
                    // as a clip.
                    val start = extras?.getDouble("start", -1.0) ?: -1.0
                    val end = extras?.getDouble("end", -1.0) ?: -1.0
                    val shorts = extras?.getBoolean("shorts", false) == true
                    val watchDownload = extras?.getBoolean("watchDownload", false) == true
                    // A folder means an offline save unless the request is a watchDownload.
                    val saveOffline = requestedFolder != null && !watchDownload
                    if (!watchProgress) {
                        // When inline checks fail, the check message comes from
                        // MivoDownloadAvailability.message.
                        check(MivoDownloadAvailability.allowsInline(requestedFolder, audio, shorts, start, end, watchDownload)) { MivoDownloadAvailability.message(context) }
                        if (method == "create" && requestedFolder != null) MivoDownloadHistory.requireFolder(context, requestedFolder)
                        if (MivoDownloadAvailability.offlineOnly && saveOffline) check(MivoEntitlements.allowed(context, "download.offline"))
                    }
                    val clipped = start >= 0 || end >= 0
                    // A clip must be video only, with finite bounds where 0 ≤ start < end ≤ 604800
                    // seconds.
                    if (clipped) require(!audio && start.isFinite() && end.isFinite() && start >= 0 && end > start && end <= 604_800.0) { "Укажите корректное начало и конец фрагмента" }
                    // For example, "abcdefghijk:video:clip:10.0:25.5" for a clip, or
                    // "abcdefghijk:video:full".
                    val clipKey = "$key:${if (clipped) "clip:$start:$end" else "full"}"
                    // "lookup" reads only the key's latest job. "create" prefers the exact clip
                    // key, and for a full request falls back to the key's job only when that job's
                    // "job:" entry equals the key.
                    val oldId = if (method == "lookup") prefs.getString(key, null) else prefs.getString(clipKey, null) ?: prefs.getString(key, null)?.takeIf { !clipped && prefs.getString("job:$it", null) == key }
                    // A stored id that does not parse as a UUID counts as no job.
                    val old = oldId?.let { runCatching { UUID.fromString(it) }.getOrNull() }?.let { runBlocking { withTimeout(2_000) { work.getWorkInfoByIdFlow(it).first() } } }
                    // When there is no job, lookup returns an empty Bundle. Without a stored
                    // "offline:" flag, a job counts as offline when offlineOnly is set and it is
                    // not audio.
                    if (method == "lookup") return Bundle().apply { old?.let { putString("id", it.id.toString()); putBoolean("offline", prefs.getBoolean("offline:${it.id}", MivoDownloadAvailability.offlineOnly && !audio)); putString("state", if (it.state == WorkInfo.State.SUCCEEDED && publishedUri(prefs, context, it.id.toString(), it) == null || prefs.getBoolean("deleted:${it.id}", false) || MivoDownloadCancellation.isCancelled(context, it.id.toString())) "CANCELLED" else it.state.name) } }
                    // A new job is made when there is none, when it was deleted or cancelled, when
                    // it succeeded but its file is no longer published, or when it failed or was
                    // cancelled; any other job is reused.
                    if (old == null || prefs.getBoolean("deleted:${old.id}", false) || MivoDownloadCancellation.isCancelled(context, old.id.toString()) || old.state == WorkInfo.State.SUCCEEDED && publishedUri(prefs, context, old.id.toString(), old) == null || old.state in setOf(WorkInfo.State.FAILED, WorkInfo.State.CANCELLED)) {
                        // Download entitlement is checked only before a new job is made, never
                        // when a job is reused.
                        MivoEntitlements.requireDownload(context, audio, clipped, shorts)
                        // At most two unfinished jobs tagged "mivo_downloads" may run; a third
                        // create fails with the check message.
                        check(runBlocking { withTimeout(2_000) { work.getWorkInfosByTagFlow("mivo_downloads").first().count { !it.state.isFinished } < 2 } }) { "Дождитесь завершения текущих загрузок" }
                        val id = UUID.randomUUID().toString()
                        // commit() writes synchronously, and check fails the call if the write
                        // does not succeed, so "status" can find "job:$id" before the start intent
                        // exists.
                        check(prefs.edit().putString(key, id).putString(clipKey, id).putString("job:$id", clipKey).putBoolean("offline:$id", saveOffline).putLong("created:$id", System.currentTimeMillis()).commit())
                        // The data URI carries the id, so PendingIntents for different jobs stay
                        // distinct even though they all use request code 0.
                        val intent = android.content.Intent(context, MivoInlineStartService::class.java).setData(Uri.parse("mivo-inline://download/$id")).putExtra("id", id).putExtra("video", arg).putExtra("audio", audio).putExtra("shorts", shorts).putExtra("start", start).putExtra("end", end).putExtra("folder", requestedFolder ?: "").putExtra("offlineSave", saveOffline).putExtra("watchDownload", watchDownload)
                        // The caller gets a one-shot PendingIntent and starts the foreground
                        // service itself by sending it.
                        return Bundle().apply { putString("id", id); putString("state", "ENQUEUED"); putParcelable("start", PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)) }
                    }
                    // A folder given for a reused job moves its published file into that folder
                    // and marks the job offline; old is known to be non-null here.
                    if (requestedFolder != null) { LibraryStore.chooseDownloadFolder(context, old.id.toString(), requestedFolder, publishedUri(prefs, context, old.id.toString(), old)); prefs.edit().putBoolean("offline:${old.id}", true).apply() }
                    return Bundle().apply { putString("id", old.id.toString()); putString("state", old.state.name) }
                }
            } finally { Binder.restoreCallingIdentity(token) }
        }
    }

    /**
     * Serves a web UI file only after the same player check that call() makes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val context = requireNotNull(context)
        MivoPlayerTrust.requirePlayer(context)
        // Only mode "r" and a path of exactly "web-ui/<name>" are accepted, and the name must pass
        // MivoWebView.safePath.
        check(mode == "r" && uri.pathSegments.size == 2 && uri.pathSegments[0] == "web-ui" && MivoWebView.safePath(uri.pathSegments[1]))
        return Binder.clearCallingIdentity().let { token ->
            try {
                val file = File(MivoWebAssets.directory(context), uri.pathSegments[1])
                // The target must be a regular file of at most 1,600,000 bytes.
                check(file.isFile && file.length() <= 1_600_000)
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            } finally { Binder.restoreCallingIdentity(token) }
        }
    }

    // Returns the saved file's URI only while it is still listed in the download history.
    private fun publishedUri(p: SharedPreferences, c: Context, id: String, info: WorkInfo?): String? = if (p.getBoolean("deleted:$id", false)) null else (MivoDownloadCancellation.published(c, id) ?: info?.outputData?.getString("uri"))?.takeIf { u -> MivoDownloadHistory.read(c).any { it.uri == u } }
}
