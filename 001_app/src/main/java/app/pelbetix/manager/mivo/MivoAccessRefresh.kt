/*
 * Throttles entitlement refreshes so feature checks can retry once against fresh data, and
 * background refreshes run on one worker thread. resolve answers from cached entitlements first
 * and refreshes synchronously only when the feature is registered and the user is signed in.
 * schedule queues an asynchronous refresh. Both paths go through refresh, whose lock and
 * lastAttempt limit real refresh calls to one per 15 seconds across all callers.
 */
package app.pelbetix.manager.mivo

import android.content.Context
import android.os.SystemClock
import app.syritix.access.FeatureRegistry
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object MivoAccessRefresh {
    private val executor = Executors.newSingleThreadExecutor()
    private val refreshLock = Any()
    private val scheduled = AtomicBoolean(false)
    /**
     * Starting at -15000 lets the first call pass the 15-second check even just after boot; for
     * example, now=3000 gives a gap of 18000.
     */
    private var lastAttempt = -15_000L
    private var last = -15_000L

    // Refreshes entitlements at most once per 15 seconds; failures are ignored.
    private fun refresh(context: Context) {
        synchronized(refreshLock) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastAttempt < 15_000L) return
            lastAttempt = now
            try {
                MivoEntitlements.refresh(context.applicationContext)
            } catch (e: Exception) {
                Unit
            }
        }
    }

    fun resolve(context: Context, feature: String): Boolean {
        if (MivoEntitlements.allowed(context, feature)) return true
        if (!FeatureRegistry.isAvailable(feature) || !MivoEntitlements.snapshot(context).optBoolean("signedIn")) return false
        refresh(context)
        return MivoEntitlements.allowed(context, feature)
    }

    @Synchronized
    fun schedule(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // The atomic flag keeps at most one refresh queued. It is cleared in finally, so a
        // throwing refresh cannot block later schedules.
        if (now - last < 15_000L || !scheduled.compareAndSet(false, true)) return
        last = now
        executor.execute {
            try {
                refresh(context)
            } finally {
                scheduled.set(false)
            }
        }
    }
}
