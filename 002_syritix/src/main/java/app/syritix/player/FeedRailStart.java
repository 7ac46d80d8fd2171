/*
 * Keeps the horizontal rail inside the filter bar scrolled to its start unless the user has
 * touched it. update must run repeatedly: it adopts the rail and attaches this touch listener,
 * notes whether a swipe refresh is showing, and scrolls back to the start when that is allowed. A
 * touch sets manual, which blocks resets until a refresh finishes or the filter bar's parent
 * changes. dispose detaches the listener and clears all state.
 */
package app.syritix.player;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

final class FeedRailStart implements View.OnTouchListener {
    private ViewGroup rail;
    private View generation;
    private boolean manual, refreshing;

    void dispose() {
        if (rail != null) rail.setOnTouchListener(null);
        rail = null;
        generation = null;
        refreshing = false;
        manual = false;
    }

    void update(Activity activity, View root) {
        if (PersistentNavigation.isShortsOpen() || PersistentNavigation.isRegularVideoOpen()) { dispose(); return; }
        View filter = BrowseHeaderPin.visible(root, BrowseHeaderPin.id(activity, "filter_bar"));
        View results = BrowseHeaderPin.visible(root, BrowseHeaderPin.id(activity, "results"));
        ViewGroup next = filter instanceof ViewGroup ? (ViewGroup) filter : null;
        // Only a filter bar whose single child is a RecyclerView is handled; any other shape
        // releases the current rail.
        if (next == null || next.getChildCount() != 1
                || !(next.getChildAt(0) instanceof ViewGroup)
                || !next.getChildAt(0).getClass().getName().endsWith("RecyclerView")) {
            dispose();
            return;
        }
        next = (ViewGroup) next.getChildAt(0);
        // The filter bar's parent serves as a key, so a rebuilt parent around the same rail clears
        // the manual flag.
        View key = filter.getParent() instanceof View ? (View) filter.getParent() : filter;
        if (rail != next) { dispose(); rail = next; generation = key; next.setOnTouchListener(this); }
        else if (generation != key) { generation = key; manual = false; }
        boolean busy = false;
        // Any visible, non-zero-height sibling of the results inside a SwipeRefreshLayout counts
        // as a refresh in progress.
        if (results != null && results.getParent() instanceof ViewGroup
                && results.getParent().getClass().getName().endsWith(".SwipeRefreshLayout")) {
            ViewGroup parent = (ViewGroup) results.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != results && child.getVisibility() == View.VISIBLE && child.getHeight() > 0) {
                    busy = true;
                    break;
                }
            }
        }
        observeRefresh(busy);
        if (shouldReset(busy) && rail.getWidth() > 0 && rail.canScrollHorizontally(-1)) {
            // Scrolls back by 32 rail widths, well past the start; the rail stops at its first
            // item, so one call is enough.
            rail.scrollBy(-rail.getWidth() * 32, 0);
        }
    }

    void observeRefresh(boolean busy) {
        if (busy) refreshing = true;
        else if (refreshing) { refreshing = false; manual = false; }
    }

    boolean shouldReset(boolean busy) { return !manual && !busy; }

    @Override public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) manual = true;
        // Returns false so the rail still handles the touch.
        return false;
    }
}
