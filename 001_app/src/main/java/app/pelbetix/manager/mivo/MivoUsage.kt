/*
 * Sends at most one app-activity heartbeat per minute of elapsed realtime, performing the request
 * on a single background thread and only while signed in.
 */
package app.pelbetix.manager.mivo

import android.content.Context
import android.os.SystemClock

import java.util.concurrent.Executors

import org.json.JSONObject

object MivoUsage {
    private const val INTERVAL_MS = 60_000L // At most one heartbeat a minute
    private val executor = Executors.newSingleThreadExecutor()
    private var nextAttemptAt = 0L

    @Synchronized
    fun noteForeground(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // For example, a call at 100000 ms sets the next attempt to 160000, so a call at 130000
        // returns early.
        if (now < nextAttemptAt) return
        nextAttemptAt = now + INTERVAL_MS
        val app = context.applicationContext
        executor.execute {
            // Signed out: the throttle is reset, so the next return to the foreground retries at
            // once.
            if (!MivoEntitlements.snapshot(app).optBoolean("signedIn")) {
                synchronized(MivoUsage) { nextAttemptAt = 0L }
                return@execute
            }
            // Failures are discarded and the throttle stays set, so no retry happens until the
            // interval ends.
            runCatching {
                MivoEntitlements.request(
                    app, "/v1/app-activity", JSONObject()
                        .put("version", "0.4.76")
                        .put("versionCode", 206005059),
                    true,
                )
            }
        }
    }
}
