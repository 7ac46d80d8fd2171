/*
 * Gates a fixed set of activities behind a release check and redirects them to
 * MivoRequiredUpdateActivity when it fails. install records which activities are visible and just
 * created, and runs a heartbeat that re-checks the gate off the main thread. ensure is the central
 * decision: it passes on a cached allow plus either a one-time entry grant or a recent successful
 * check, and otherwise launches the update screen. checked stores the time of the last successful
 * check that sessionCurrent relies on. A separate time window controls native player admission.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.syritix.update.PlayerEntryWindow
import app.syritix.update.ReleaseGate
import app.pelbetix.manager.DownloaderActivity
import app.pelbetix.manager.MainActivity
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object MivoAppUpdates {
    private const val HEARTBEAT_MS = 60_000L
    /**
     * Entry grants expire 30 seconds after grantEntry.
     */
    private const val ENTRY_TTL_MS = 30_000L
    /**
     * A successful check keeps sessionCurrent true for two minutes.
     */
    private const val CHECK_TTL_MS = 120_000L
    @Volatile private var checkedAt = 0L

    private val entries = ConcurrentHashMap<String, Long>()
    private val playerEntry = PlayerEntryWindow()
    /**
     * Weak keys let activities be collected. Entries are also removed on destroy or when ensure
     * passes.
     */
    internal val resuming = WeakHashMap<Activity, Boolean>()

    internal val destinations = setOf(
        MivoActivity::class.java.name,
        MivoProActivity::class.java.name,
        MivoOfflineActivity::class.java.name,
        MivoDownloadActivity::class.java.name,
        MivoSetupActivity::class.java.name,
        MainActivity::class.java.name,
        DownloaderActivity::class.java.name
    )

    fun install(application: Application) {
        val resumed = WeakHashMap<Activity, Boolean>()
        val visible = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
        val handler = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        val checking = AtomicBoolean(false)
        // Periodically re-checks the release gate while a guarded activity is in the foreground.
        handler.postDelayed(object : Runnable {
            override fun run() {
                val current = visible.firstOrNull { it.javaClass.name in destinations && !it.isFinishing && !it.isDestroyed }
                // The flag stops checks from overlapping when one takes longer than the heartbeat.
                if (current != null && checking.compareAndSet(false, true)) {
                    executor.execute {
                        try {
                            val snapshot = ReleaseGate.check(application)
                            checked(snapshot)
                            if (snapshot.required) handler.post {
                                // This re-verifies on the main thread, because the activity may
                                // have stopped or finished during the background check.
                                if (current in visible && !current.isFinishing && !current.isDestroyed) ensure(current, freshEntry = true)
                            }
                        } finally {
                            checking.set(false)
                        }
                    }
                }
                // The heartbeat reschedules every 60 seconds whether or not any check ran, so it
                // repeats for as long as the process lives.
                handler.postDelayed(this, HEARTBEAT_MS)
            }
        }, HEARTBEAT_MS)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { resumed[activity] = true }
            override fun onActivityPreResumed(activity: Activity) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ensureResumed(activity) }
            override fun onActivityResumed(activity: Activity) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ensureResumed(activity) }
            // The first resume after creation is skipped; later resumes are gated.
            private fun ensureResumed(activity: Activity) {
                // remove also clears the creation marker, so exactly one resume per creation is
                // exempt.
                if (activity.javaClass.name in destinations && !activity.isFinishing && !activity.isDestroyed && resumed.remove(activity) != true) ensure(activity, freshEntry = true)
            }
            override fun onActivityStarted(activity: Activity) { visible.add(activity) }
            override fun onActivityStopped(activity: Activity) { visible.remove(activity) }
            override fun onActivityDestroyed(activity: Activity) { resumed.remove(activity); MivoAppUpdates.resuming.remove(activity) }
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    fun targetAllowed(intent: Intent): Boolean {
        val target = intent.component ?: return false
        // Accepts only explicit intents aimed at package app.syritix.tube and a listed destination
        // class. An intent without a component fails.
        return target.packageName == "app.syritix.tube" && target.className in destinations
    }

    fun checked(snapshot: ReleaseGate.Snapshot) {
        // A failed check resets checkedAt to 0, so sessionCurrent fails, and clears any open
        // player window.
        checkedAt = if (snapshot.allowed) SystemClock.elapsedRealtime() else 0L
        if (!snapshot.allowed) playerEntry.clear()
    }

    fun grantEntry(destination: String) {
        // Only listed destinations can receive a grant, and anything else throws
        // IllegalStateException.
        check(destination in destinations)
        entries[destination] = SystemClock.elapsedRealtime() + ENTRY_TTL_MS
    }

    fun sessionCurrent(context: Context): Boolean =
        checkedAt > 0L && SystemClock.elapsedRealtime() - checkedAt < CHECK_TTL_MS && ReleaseGate.cached(context).allowed

    fun consumeEntry(activity: Activity): Boolean {
        val expiresAt = entries.remove(activity.javaClass.name) ?: return false
        // The grant is removed even when expired, so each grant works once. The expiry time itself
        // still counts as valid.
        return expiresAt >= SystemClock.elapsedRealtime()
    }

    fun checkingResume(activity: Activity): Boolean = resuming[activity] == true

    fun ensure(activity: Activity, freshEntry: Boolean = false): Boolean {
        val snapshot = ReleaseGate.cached(activity)
        val authorized = consumeEntry(activity)
        // Passes when the gate allows and either an entry grant was just consumed or, for
        // non-fresh entries, the session was checked within two minutes. With freshEntry=true and
        // no grant, this always redirects. consumeEntry runs first, so a grant is used up even if
        // access is denied.
        if (snapshot.allowed && (authorized || !freshEntry && sessionCurrent(activity))) {
            resuming.remove(activity)
            return true
        }
        // This rebuilds the activity's own intent as an explicit intent to its own class and
        // package with flags cleared, so it can be handed back through the return extra.
        val target = Intent(activity.intent)
            .setComponent(ComponentName(activity, activity.javaClass))
            .setPackage(activity.packageName)
            .setFlags(0)
        check(targetAllowed(target))
        // Marks the activity so checkingResume reports true until ensure passes or the activity is
        // destroyed.
        if (freshEntry) resuming[activity] = true
        activity.startActivity(
            Intent(activity, MivoRequiredUpdateActivity::class.java)
                .putExtra("return", target)
                .putExtra("return_existing", freshEntry)
        )
        // Non-fresh entries finish the gated activity. Fresh entries leave it running, and the
        // return_existing extra flags this.
        if (!freshEntry) activity.finish()
        return false
    }

    fun requireCurrent(context: Context) {
        check(ReleaseGate.cached(context).allowed) { "MIVO_UPDATE_REQUIRED" }
    }

    @Synchronized
    fun grantPlayer(context: Context) {
        requireCurrent(context)
        check(sessionCurrent(context))
        // Throws unless the cached gate allows and a successful check happened within the last two
        // minutes.
        playerEntry.grant(SystemClock.elapsedRealtime())
        Log.i("MIVOEntry", "Verified native launch window opened")
    }

    @Synchronized
    fun consumePlayer(context: Context): Boolean {
        // Admission needs both an open player window at the current time and a cached allow. The
        // result is logged either way.
        return (playerEntry.allows(SystemClock.elapsedRealtime()) && ReleaseGate.cached(context).allowed).also {
            Log.i("MIVOEntry", "Native player admission allowed=$it")
        }
    }
}
