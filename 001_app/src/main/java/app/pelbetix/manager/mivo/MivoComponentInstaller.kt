/*
 * Copies each component APK into a PackageInstaller session and commits it, with the result sent
 * as a broadcast to MivoInstallResultReceiver. On Android Q and later, several components are
 * grouped under one multi-package parent session. Every created session id is saved under
 * "staging" in MivoOneTapState. A later run can abandon those sessions, and abandon can clean them
 * up. Before committing, the target session, nonce and mode are saved. This lets resume commit the
 * same session again after the process restarts.
 */
package app.pelbetix.manager.mivo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONArray

object MivoComponentInstaller {
    data class Component(val name: String, val file: File)

    /**
     * Multi-package mode needs API 29 or later, more than one component and sequential false.
     * Otherwise only the first component is staged. For example, three components in sequential
     * mode give one session for components[0].
     */
    fun commit(c: Context, components: List<Component>, sequential: Boolean = false) {
        require(components.isNotEmpty())
        val installer = c.packageManager.packageInstaller
        val staged = mutableListOf<Int>(); val nonce = UUID.randomUUID().toString()
        try {
            // Sessions left over from an interrupted run are abandoned first
            val stale = MivoOneTapState.read(c).optJSONArray("staging")
            // runCatching lets cleanup go on when a saved session no longer exists.
            stale?.let { a -> for (i in 0 until a.length()) runCatching { installer.abandonSession(a.getInt(i)) } }
            val useMulti = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && components.size > 1 && !sequential
            // The parent id is saved as soon as it is created, so an interrupted run can still
            // find it and abandon it.
            val parent = if (useMulti) installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setMultiPackage() }).also { staged += it; MivoOneTapState.change(c) { o -> o.put("staging", JSONArray(staged)) } } else -1
            (if (useMulti) components else components.take(1)).forEach { item ->
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(item.name); setSize(item.file.length()); setInstallReason(PackageManager.INSTALL_REASON_USER)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
                val id = installer.createSession(params); staged += id
                // The whole list is rewritten after each session is created, so the state always
                // names every session opened so far.
                MivoOneTapState.change(c) { it.put("staging", JSONArray(staged)) }
                installer.openSession(id).use { s ->
                    s.openWrite("base.apk", 0, item.file.length()).use { out -> item.file.inputStream().use { it.copyTo(out, 64 * 1024) }; s.fsync(out) }
                }
                // A child session is attached to the parent only after its APK has been written
                // and synced.
                if (parent >= 0) installer.openSession(parent).use { it.addChildSessionId(id) }
            }
            val target = if (useMulti) parent else staged.first(); val packages = (if (useMulti) components else components.take(1)).map { it.name }
            // Before Q, "sequential" is saved as true even when it was not asked for. Once the
            // target is recorded under "session", "staging" is dropped.
            MivoOneTapState.change(c) { it.put("phase", "INSTALL").put("session", target).put("nonce", nonce).put("multi", useMulti).put("sequential", sequential || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q).put("progress", .9).put("commitProcess", Process.myPid()).remove("confirmation"); it.remove("staging") }
            Log.i("MIVOOneTap", "INSTALL_COMMIT session=$target multi=$useMulti packages=$packages")
            installer.openSession(target).use { it.commit(sender(c, target, nonce)) }
        } catch (e: Exception) {
            // Sessions are abandoned newest first, so children go before their parent.
            for (s in staged.asReversed()) runCatching { installer.abandonSession(s) }
            // Only these two exceptions in multi-package mode cause a retry. The retry calls
            // commit again in sequential mode, which installs only the first component.
            if (!sequential && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && components.size > 1 && (e is UnsupportedOperationException || e is IllegalArgumentException)) {
                Log.w("MIVOOneTap", "Multi-package creation unsupported; sequential fallback", e); commit(c, components, true)
            } else throw e
        }
    }
    /**
     * Fails with INSTALL_SESSION_LOST if no session was saved or the installer no longer knows it.
     * A missing nonce makes getString throw.
     */
    fun resume(c: Context) { val state = MivoOneTapState.read(c); val id = state.optInt("session", -1); check(id >= 0 && c.packageManager.packageInstaller.getSessionInfo(id) != null) { "INSTALL_SESSION_LOST" }; MivoOneTapState.change(c) { it.put("commitProcess", Process.myPid()) }; c.packageManager.packageInstaller.openSession(id).use { s -> s.commit(sender(c, id, state.getString("nonce"))) } }
    /**
     * Abandons the staged sessions first, then the committed target. Each abandon ignores its own
     * failure.
     */
    fun abandon(c: Context) { MivoOneTapState.read(c).optJSONArray("staging")?.let { a -> for (i in 0 until a.length()) runCatching { c.packageManager.packageInstaller.abandonSession(a.getInt(i)) } }; val id = MivoOneTapState.read(c).optInt("session", -1); if (id >= 0) runCatching { c.packageManager.packageInstaller.abandonSession(id) } }
    /**
     * The session id is used as the request code, and the data URI holds both the nonce and the
     * id. This keeps the PendingIntents of different sessions apart. FLAG_MUTABLE on API 31 and
     * later lets the installer add its status extras.
     */
    private fun sender(c: Context, id: Int, nonce: String): IntentSender { val intent = Intent(c, MivoInstallResultReceiver::class.java).setData(Uri.parse("mivo-install://$nonce/$id")).putExtra("install_nonce", nonce).putExtra("install_session", id); val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0; return PendingIntent.getBroadcast(c, id, intent, flags).intentSender }
}
