/*
 * Sleep timer that pauses captured media sessions once a deadline passes. capture adds controllers
 * from one fixed package on the main thread and also makes them pause whenever PaidPlaybackGate
 * refuses playback. start checks the duration and access, then startAuthorized sets the deadline,
 * takes a partial wake lock and schedules CHECK. CHECK polls about once a second and, at expiry,
 * pauses playing or buffering sessions before cancel clears all timer state.
 */
package app.syritix.player;

import android.app.Activity;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SleepTimer {
    /**
     * Main-looper handler; CHECK and the session callbacks run on the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Holds at most the four most recently captured controllers.
     */
    private static final List<MediaController> sessions = new ArrayList<>();
    /**
     * Deadline in elapsedRealtime milliseconds; zero means no timer.
     */
    private static long deadline;
    private static PowerManager.WakeLock wake;
    private static final Runnable CHECK = new Runnable() {
        @Override
        public void run() {
            long value = remaining();
            if (value > 0) {
                // Waits the smaller of the time left and one second: 2500 ms left reposts after
                // 1000 ms, then after 1000 ms, then after 500 ms.
                UI.postDelayed(this, Math.min(value, 1_000));
                return;
            }
            boolean paused = false;
            // Only sessions playing or buffering get a pause command.
            for (int i = sessions.size() - 1; i >= 0; i--) {
                MediaController session = sessions.get(i);
                PlaybackState state = session.getPlaybackState();
                if (state != null && (state.getState() == PlaybackState.STATE_PLAYING
                        || state.getState() == PlaybackState.STATE_BUFFERING)) {
                    session.getTransportControls().pause();
                    paused = true;
                }
            }
            Log.i("MIVOSleepTimer", "Timer fired; ownSessionPauseSent=" + paused);
            // Clears the deadline and wake lock so a fired timer reads as inactive.
            cancel();
        }
    };

    private SleepTimer() {
    }

    public static void capture(MediaSession session) {
        UI.post(() -> {
            MediaController controller = session.getController();
            // Controllers whose package differs from this fixed name are neither tracked nor
            // gated.
            if (!"app.pelbetix.android.youtube".equals(controller.getPackageName())) return;
            controller.registerCallback(new MediaController.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackState state) {
                    // Pauses any start of playback while PaidPlaybackGate.canPlay returns false,
                    // whether or not a timer runs.
                    if (state != null && (state.getState() == PlaybackState.STATE_PLAYING
                            || state.getState() == PlaybackState.STATE_BUFFERING)
                            && !PaidPlaybackGate.canPlay()) {
                        controller.getTransportControls().pause();
                    }
                }
            }, UI);
            sessions.add(controller);
            while (sessions.size() > 4) sessions.remove(0);
            Log.i("MIVOSleepTimer", "Own player media session captured");
        });
    }

    public static boolean active() {
        return deadline > SystemClock.elapsedRealtime();
    }

    static long remaining() {
        return Math.max(0, deadline - SystemClock.elapsedRealtime());
    }

    public static void start(Context context, long duration) {
        // Accepts 1 s up to 12 h (43,200,000 ms); the timer itself starts only inside the access
        // callback.
        if (duration < 1_000 || duration > 43_200_000)
            throw new IllegalArgumentException("Invalid timer");
        MivoAccess.require(context, "playback.sleep_timer", () ->
                startAuthorized(context, duration));
    }

    static void startAuthorized(Context context, long duration) {
        if (duration < 1_000 || duration > 43_200_000)
            throw new IllegalArgumentException("Invalid timer");
        // Cancelling first releases any earlier wake lock and keeps CHECK from being posted twice.
        cancel();
        deadline = SystemClock.elapsedRealtime() + duration;
        wake = ((PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MIVO:SleepTimer");
        // The timeout lets the lock release itself even if cancel never runs, with five seconds of
        // margin for the last check.
        wake.acquire(duration + 5_000);
        UI.postDelayed(CHECK, Math.min(duration, 1_000));
        Log.i("MIVOSleepTimer", "Timer started; durationMs=" + duration);
    }

    /**
     * Unlike CHECK, pauses every tracked session whatever its state.
     */
    static void pauseOwnPlayback() {
        for (MediaController session : sessions) {
            session.getTransportControls().pause();
        }
    }

    static void cancel() {
        UI.removeCallbacks(CHECK);
        deadline = 0;
        if (wake != null) {
            if (wake.isHeld()) wake.release();
            wake = null;
        }
    }

    static void show(Activity activity) { SleepTimerDialog.show(activity); }
}
