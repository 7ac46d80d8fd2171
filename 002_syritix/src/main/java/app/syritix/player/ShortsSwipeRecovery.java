/*
 * Lets a vertical swipe get through a touch-blocking shield view that has been up for at least
 * STALE_MS on the same Shorts video. onCapture records when a shield is shown and forgets it when
 * hidden. onTouch checks that Shorts is open and the shield is focused, visible and parented, then
 * defers to onTouchActive. onTouchActive tracks the down point and, on a qualifying move, release
 * hides the shield and replays the gesture to its parent. Per-shield state lives in a weak map
 * keyed by the shield.
 */
package app.syritix.player;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

public final class ShortsSwipeRecovery {
    /**
     * Minimum time a shield must have been shown before a swipe may release it.
     */
    static final long STALE_MS = 5_000L;
    private static final Map<View, State> states = new WeakHashMap<>();

    private ShortsSwipeRecovery() {
    }

    /**
     * Repeated visible calls keep the first shownAt, so the shield's age counts from when it first
     * appeared.
     */
    public static void onCapture(View shield, boolean visible) {
        if (shield == null) return;
        if (!visible) {
            states.remove(shield);
            return;
        }
        State state = states.get(shield);
        if (state == null) {
            state = new State();
            state.shownAt = SystemClock.uptimeMillis();
            states.put(shield, state);
        }
    }

    /**
     * At density 3 this needs |dy| of at least 72 px and more than 1.5 times |dx|: dx 40, dy 72
     * passes because 72 > 60.
     */
    static boolean vertical(float dx, float dy, float density) {
        return Math.abs(dy) >= density * 24f && Math.abs(dy) > Math.abs(dx) * 1.5f;
    }

    public static boolean onTouch(View shield, MotionEvent event) {
        return PersistentNavigation.isShortsOpen()
                && shield.hasWindowFocus()
                && shield.getVisibility() == View.VISIBLE
                && shield.getParent() instanceof ViewGroup
                && onTouchActive(shield, event, SystemClock.uptimeMillis(),
                InlineDownloads.currentShortsId());
    }

    /**
     * Takes time and selected video as arguments so the decision does not read the clock itself; a
     * shield never captured gets state here, aged from this touch.
     */
    static boolean onTouchActive(View shield, MotionEvent event, long now, String selectedVideo) {
        State state = states.get(shield);
        if (state == null) {
            onCapture(shield, true);
            state = states.get(shield);
        }
        // Ignores events that arrive while release is dispatching its replayed events.
        if (state.replaying) return false;
        int action = event.getActionMasked();
        // Remembers the start point and the video selected at the down; returning false leaves the
        // shield's normal handling in place.
        if (action == MotionEvent.ACTION_DOWN) {
            state.x = event.getX();
            state.y = event.getY();
            state.down = true;
            state.video = selectedVideo;
            return false;
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            state.down = false;
            return false;
        }
        // Releases only on a single-pointer move after a down, for a shield aged at least
        // STALE_MS, with the same non-empty video as at the down and a vertical drag.
        if (action != MotionEvent.ACTION_MOVE || !state.down
                || event.getPointerCount() != 1
                || now - state.shownAt < STALE_MS
                || state.video.isEmpty()
                || !state.video.equals(selectedVideo)
                || !vertical(event.getX() - state.x, event.getY() - state.y,
                shield.getResources().getDisplayMetrics().density)) return false;
        return release(shield, event, state);
    }

    // Hides the shield and replays the gesture (down + current move) to the parent in its coordinates.
    private static boolean release(View shield, MotionEvent event, State state) {
        // onTouch has already checked that the parent is a ViewGroup.
        ViewGroup parent = (ViewGroup) shield.getParent();
        int[] c = new int[2];
        int[] p = new int[2];
        shield.getLocationOnScreen(c);
        parent.getLocationOnScreen(p);
        // Offset of the shield within the parent: shield at screen y 300, parent at 100 and touch
        // y 50 give parent y 250.
        float dx = c[0] - p[0], dy = c[1] - p[1];
        MotionEvent down = MotionEvent.obtain(event);
        MotionEvent move = MotionEvent.obtain(event);
        // The down copy takes the stored start point, so the parent sees the whole drag rather
        // than only its last step.
        down.setAction(MotionEvent.ACTION_DOWN);
        down.setLocation(state.x + dx, state.y + dy);
        move.offsetLocation(dx, dy);

        state.down = false;
        state.replaying = true;
        try {
            // Hiding the shield first keeps the parent from routing the replay back into it;
            // clearing disallow lets the parent intercept the swipe.
            shield.setVisibility(View.GONE);
            parent.requestDisallowInterceptTouchEvent(false);
            parent.dispatchTouchEvent(down);
            parent.dispatchTouchEvent(move);
            Log.w("MIVOShortsSwipe", "Released stale native touch shield on vertical gesture; ageMs="
                    + (SystemClock.uptimeMillis() - state.shownAt));
            // Forgets the shield after a release; the finally block always clears the replay flag
            // and recycles both copied events, even when dispatch throws.
            states.remove(shield);
            return true;
        } finally {
            state.replaying = false;
            down.recycle();
            move.recycle();
        }
    }

    private static final class State {
        float x, y;
        long shownAt;
        boolean down, replaying;
        String video = "";
    }
}
