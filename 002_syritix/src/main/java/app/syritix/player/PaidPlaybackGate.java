/*
 * Caches an entitlement deadline, in elapsedRealtime milliseconds, obtained from a content
 * provider call; canPlay() just compares it with the clock. enter(), attach() and current() query
 * synchronously on the caller's thread and store the application context. startMonitor() posts
 * CHECK once. CHECK then runs every second on the main thread, pausing playback when the deadline
 * has passed and queueing refresh() on the single IO thread. Any failure sets the deadline to 0,
 * so errors deny playback.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PaidPlaybackGate {
    /**
     * Application context only, so no activity is held by this static field.
     */
    private static volatile Context context;
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * 0 means not allowed; volatile because it is written on the IO thread and read on the main
     * thread.
     */
    private static volatile long deadline;
    /**
     * Keeps at most one refresh queued; it is reset in the task's finally block.
     */
    private static volatile boolean refreshing;
    private static boolean monitoring;
    private static WeakReference<Activity> visible = new WeakReference<>(null);
    /**
     * Reposts itself every second and is never removed once started.
     */
    private static final Runnable CHECK = new Runnable() {
        @Override public void run() {
            if (!canPlay()) SleepTimer.pauseOwnPlayback();
            refresh();
            UI.postDelayed(this, 1_000);
        }
    };

    private static Bundle state(Context c) throws Exception {
        // Asks the verified manager's provider for the playback entitlement and caches its deadline.
        MivoAccess.verifyManager(c);
        Bundle b = c.getContentResolver().call(Uri.parse("content://app.syritix.tube.inline"),
                "playback.state", null, null);
        if (b == null) throw new IllegalStateException("Playback verification unavailable");
        long next = b.getLong("deadline", 0);
        // Kept only when allowed and still ahead of the clock. Example: allowed with now + 60000
        // permits playback for 60 s unless a refresh changes it.
        deadline = b.getBoolean("allowed") && next > SystemClock.elapsedRealtime() ? next : 0;
        return b;
    }

    public static boolean enter(Activity activity) {
        context = activity.getApplicationContext();
        visible = new WeakReference<>(activity);
        try { state(activity); } catch (Exception e) { deadline = 0; }
        startMonitor();
        // A false return tells the caller playback was refused and a pause was requested.
        if (!canPlay()) { SleepTimer.pauseOwnPlayback(); return false; }
        return true;
    }

    public static void attach(Context c) {
        context = c.getApplicationContext();
        try { state(c); } catch (Exception e) { deadline = 0; }
        startMonitor();
    }

    public static boolean canPlay() { return deadline > SystemClock.elapsedRealtime(); }

    public static boolean current(Context c) {
        context = c.getApplicationContext();
        try { state(c); } catch (Exception e) { deadline = 0; }
        return canPlay();
    }

    public static void onVideoChanged() {
        if (!canPlay()) UI.post(SleepTimer::pauseOwnPlayback);
        refresh();
    }

    private static synchronized void startMonitor() {
        if (monitoring) return;
        monitoring = true;
        UI.post(CHECK);
    }

    private static synchronized void refresh() {
        if (refreshing || context == null) return;
        refreshing = true;
        Context c = context;
        IO.execute(() -> {
            try { state(c); } catch (Exception e) { deadline = 0; }
            finally { refreshing = false; }
            // After a failed refresh, the offer is opened and the activity finished only if that
            // activity is still alive and has window focus.
            if (!canPlay()) UI.post(() -> { SleepTimer.pauseOwnPlayback(); Activity a = visible.get();
                if (a != null && !a.isFinishing() && !a.isDestroyed() && a.hasWindowFocus()) {
                    openOffer(a); a.finish(); } });
        });
    }

    /**
     * Queries again before sending, and returns false if playback became allowed, no offer was
     * supplied, or anything threw.
     */
    static boolean openOffer(Activity activity) {
        if (canPlay()) return false;
        try { Bundle b = state(activity); if (canPlay()) return false;
            PendingIntent offer = b.getParcelable("offer");
            if (offer == null) return false;
            MivoAccess.sendActivity(activity, offer); return true;
        } catch (Exception e) { return false; }
    }

    private PaidPlaybackGate() { }
}
