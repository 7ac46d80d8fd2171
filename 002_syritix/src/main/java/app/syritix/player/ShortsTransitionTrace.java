/*
 * Diagnostic logging for Shorts page transitions and stream waits. collect walks a view tree and
 * observe logs a one-line snapshot of a fixed set of reel layer views. A snapshot is written only
 * when it differs from the last one logged for that same view instance. queuedStream and
 * awaitStream log stream request identities, whether a request was already done and how long a
 * caller blocked. They also log the selected Shorts id at the start and end of the wait.
 */
package app.syritix.player;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ShortsTransitionTrace {
    /**
     * Last logged snapshot per view; weak keys let discarded views drop out.
     */
    private static final Map<View, String> observed = new WeakHashMap<>();

    private ShortsTransitionTrace() {}

    static void observe(View view) {
        int id = view.getId();
        // Views with any other id are ignored entirely.
        if (id != R.id.reel_progress_bar
                && id != R.id.reel_time_bar
                && id != R.id.reel_player_overlay_root
                && id != R.id.reel_player_footer_container
                && id != R.id.reel_video_shutter_layer
                && id != R.id.reel_frame0_image_view
                && id != R.id.reel_player_current_frame_snapshot_image_view) return;
        // The identity hash tells apart separate view instances that share one id, such as several
        // pages present at once.
        String state = "id=" + Integer.toHexString(id)
                + " view=" + System.identityHashCode(view)
                + " selected=" + InlineDownloads.currentShortsId()
                + " visibility=" + view.getVisibility()
                + " shown=" + view.isShown()
                + " alpha=" + view.getAlpha()
                + " y=" + view.getY()
                + " height=" + view.getHeight()
                + " drawable=" + (view instanceof ImageView
                && ((ImageView) view).getDrawable() != null);
        // Unchanged state is not logged again, so per-frame calls do not flood the log.
        if (state.equals(observed.get(view))) return;
        observed.put(view, state);
        Log.i("MIVOShortsLayer", state);
    }

    static void collect(View view, int depth) {
        // Depth cap bounds recursion on deep or unusual trees.
        if (depth > 40) return;
        observe(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), depth + 1);
        }
    }

    public static void queuedStream(String video, Future<?> request) {
        Log.i("MIVOStreamWait", "queuedRequest=" + System.identityHashCode(request) + " video=" + video);
    }

    /**
     * Behaves like Future.get with a timeout, returning the result or rethrowing; the finally
     * block logs on success, failure, timeout and interrupt alike.
     */
    public static Object awaitStream(Future<?> future, long delay, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        long startedAt = SystemClock.elapsedRealtime();
        // Records whether the result was already available before waiting.
        boolean precached = future.isDone();
        String startedFor = InlineDownloads.currentShortsId();
        try {
            return future.get(delay, unit);
        } finally {
            Log.i("MIVOStreamWait", "request=" + System.identityHashCode(future)
                    + " readyAtStart=" + precached
                    + " waitMs=" + (SystemClock.elapsedRealtime() - startedAt)
                    + " selectedAtStart=" + startedFor
                    + " selectedAtEnd=" + InlineDownloads.currentShortsId()
                    + " thread=" + Thread.currentThread().getName());
        }
    }
}
