/*
 * Walks a Shorts screen's view tree and makes the footer and interaction containers visible again.
 * It only does so once their page has been fully on screen, opaque, not animating and free of
 * frame placeholder images for a settle period. update is the entry point: it throttles scans,
 * resets tracking when the selected Shorts id changes and resolves view ids by name once. It then
 * calls scan, which recurses and switches on restoring beneath a settled overlay root. settledPage
 * keeps, per root, the last visible bounds and when they last changed, in a weak map so discarded
 * views are not kept alive.
 */
package app.syritix.player;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

final class ShortsOverlayGuard {
    /**
     * How long a root's visible bounds must stay unchanged before its controls are restored; also
     * the delay of the redraw requested while waiting.
     */
    static final long SETTLE_MS = 1_000L;

    private final Rect visible = new Rect();
    /**
     * Per-root settle records; weak keys let detached pages drop out without explicit cleanup.
     */
    private final Map<View, Settled> settled = new WeakHashMap<>();
    private String video = "";
    private long checked;
    /**
     * Resolved resource ids; zero means the lookup failed or has not run yet.
     */
    private int interactionsId, rootId, footerId, posterId, snapshotId;

    void update(Activity activity, View root) {
        // Skips work while the window lacks focus, the activity is going away or it is in
        // picture-in-picture mode.
        if (!root.hasWindowFocus() || activity.isFinishing() || activity.isDestroyed()
                || activity.isInPictureInPictureMode()) return;
        String selected = InlineDownloads.currentShortsId();
        // A new selected video voids every settle record and the throttle, so the new page starts
        // its settle period from scratch and is scanned at once.
        if (!video.equals(selected)) {
            video = selected;
            settled.clear();
            checked = 0;
        }
        long now = SystemClock.elapsedRealtime();
        // Throttle: with a scan at 1000 ms, calls at 1100 ms return early and one at 1250 ms
        // proceeds.
        if (now - checked < 250) return;
        checked = now;
        // Ids are resolved once; if the root id is not found it stays zero, so the lookup is
        // retried on later calls and no scan runs.
        if (rootId == 0) {
            rootId = id(activity, "reel_player_overlay_root");
            footerId = id(activity, "reel_player_footer_container");
            interactionsId = id(activity, "reel_video_interactions");
            posterId = id(activity, "reel_frame0_image_view");
            snapshotId = id(activity, "reel_player_current_frame_snapshot_image_view");
        }
        if (rootId != 0) scan(root, 0, false);
    }

    /**
     * Tries the activity's own package first and then a fixed package name; returns zero if
     * neither defines the id.
     */
    private int id(Activity activity, String name) {
        int found = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return found != 0 ? found : activity.getResources().getIdentifier(name, "id", "com.google.android.youtube");
    }

    private boolean settledPage(View root) {
        // A 1080x1920 root needs at least 1026x1824 visible; failing any check drops its record so
        // the settle clock restarts later.
        if (!root.isShown() || !root.getGlobalVisibleRect(visible)
                || root.getWidth() <= 0 || root.getHeight() <= 0
                || visible.width() < root.getWidth() * 0.95f
                || visible.height() < root.getHeight() * 0.95f
                || visibleImage(root, posterId) || visibleImage(root, snapshotId)) {
            settled.remove(root); return false;
        }
        // Any ancestor that is translucent or mid-animation means the page is still moving in or
        // out.
        for (View view = root; view != null; ) {
            if (view.getAlpha() < 0.999f || view.getAnimation() != null && !view.getAnimation().hasEnded()) {
                settled.remove(root); return false;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        long now = SystemClock.elapsedRealtime();
        Settled existing = settled.get(root);
        // First settled sighting only records bounds and time, then asks for a redraw after the
        // settle period.
        if (existing == null) {
            settled.put(root, new Settled(visible, now));
            root.postInvalidateDelayed(SETTLE_MS);
            return false;
        }
        // Moved bounds restart the clock, so a page still scrolling never counts as settled.
        if (!existing.bounds.equals(visible)) {
            existing.bounds.set(visible); existing.since = now;
            root.postInvalidateDelayed(SETTLE_MS);
            return false;
        }
        // Bounds first seen at 5000 ms and unchanged make this true from 6000 ms on.
        return now - existing.since >= SETTLE_MS;
    }

    /**
     * An image counts only if it is an ImageView that is shown, above 0.001 alpha and holding a
     * drawable.
     */
    private static boolean visibleImage(View root, int id) {
        if (id == 0) return false;
        View view = root.findViewById(id);
        return view instanceof ImageView && view.isShown() && view.getAlpha() > 0.001f
                && ((ImageView) view).getDrawable() != null;
    }

    private void scan(View view, int depth, boolean settledPage) {
        if (depth > 40) return;
        // An unsettled root cuts off its whole subtree; a settled one passes the flag down so
        // controls are only restored inside it.
        if (view.getId() == rootId) {
            if (!settledPage(view)) return;
            settledPage = true;
        }
        if (settledPage && (view.getId() == footerId
                || interactionsId != 0 && view.getId() == interactionsId)) restore(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                scan(group.getChildAt(index), depth + 1, settledPage);
            }
        }
    }

    /**
     * Acts only on non-empty view groups with no transient state or running animation that are
     * hidden or nearly transparent; returns whether it changed the view.
     */
    static boolean restore(View view) {
        if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0 || view.hasTransientState()
                || view.getAnimation() != null && !view.getAnimation().hasEnded()
                || view.getVisibility() == View.VISIBLE && view.getAlpha() > 0.001f) return false;
        view.setVisibility(View.VISIBLE); view.setAlpha(1f); view.invalidate();
        Log.w("MIVOShortsOverlay", "Recovered settled native controls id=" + view.getId());
        return true;
    }

    private static final class Settled {
        final Rect bounds; long since;
        /**
         * Copies the bounds because the caller passes its reused scratch rectangle.
         */
        Settled(Rect bounds, long since) { this.bounds = new Rect(bounds); this.since = since; }
    }
}
