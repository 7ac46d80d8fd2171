/*
 * Rearranges a horizontal tab strip found inside an overlay. On each update it locates the strip
 * from a map of tab views to labels, adds a download button once, and keeps four labelled tabs
 * visible with equal weights. It also moves the download button directly before the subscriptions
 * tab and stretches the strip to the overlay width. Every child it changes is snapshotted first,
 * and dispose puts back visibility, sizes, weights and the strip width and removes the button.
 * Update can run repeatedly, and switching to a different strip disposes the old one first.
 */
package app.syritix.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

/** Puts a download button in the native Shorts bottom strip. */
final class ShortsNavigation {
    /**
     * The strip, its saved width and the added button describe the current attachment; they stay
     * unset until update finds a strip, and dispose clears them.
     */
    LinearLayout strip;
    int originalStripWidth;
    View download;
    /**
     * Holds snapshots of direct strip children taken before their first change, keyed weakly so
     * removed views drop out.
     */
    final Map<View, Original> originals = new WeakHashMap<>();

    /**
     * Walks up the parent chain and stops at the first parent that is not a View, such as the view
     * root.
     */
    static boolean within(View view, View ancestor) {
        while (view != null) {
            if (view == ancestor) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    void update(Activity activity, ViewGroup overlay, Map<View, String> buttons) {
        // The strip is the nearest horizontal LinearLayout with at least four children above a tab
        // view, searched only below the overlay; the tab view itself is never a candidate.
        LinearLayout found = null;
        for (View button : buttons.keySet()) {
            if (!within(button, overlay)) continue;
            View child = button;
            while (child.getParent() instanceof View && child.getParent() != overlay) {
                child = (View) child.getParent();
                if (child instanceof LinearLayout && ((LinearLayout) child).getOrientation()
                        == LinearLayout.HORIZONTAL && ((LinearLayout) child)
                        .getChildCount() >= 4) {
                    found = (LinearLayout) child;
                    break;
                }
            }
            if (found != null) break;
        }
        // Nothing happens until a strip exists and the overlay has been laid out, since its width
        // is copied to the strip below.
        if (found == null || overlay.getWidth() == 0) return;
        // A new strip means the old one is restored first. The button gets width 0 and weight 1 so
        // it shares space like the tabs.
        if (strip != found) {
            dispose();
            strip = found;
            originalStripWidth = strip.getLayoutParams().width;
            download = InlineDownloads.newShortsButton(activity);
            strip.addView(download, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        for (Map.Entry<View, String> entry : buttons.entrySet()) {
            View child = entry.getKey();
            if (!within(child, strip)) continue;
            // Climbs to the strip's direct child so visibility and weight are set on the slot, not
            // on a nested view.
            while (child.getParent() != strip && child.getParent() instanceof View) {
                child = (View) child.getParent();
            }
            if (child.getParent() != strip) continue;
            // Only the first snapshot is kept, so later calls never overwrite the original state
            // with already changed values.
            if (!originals.containsKey(child)) originals.put(child, new Original(child));
            String label = entry.getValue();
            // Only these four labels stay visible; every other tab, subscriptions included, is
            // hidden, so the download button takes its place.
            int visibility = label.equals("HOME")
                    || label.equals("SHORTS")
                    || label.equals("LIBRARY")
                    || label.equals("CREATE") ? View.VISIBLE : View.GONE;
            // Setters run only when a value differs, so repeated updates with nothing to change
            // request no new layout.
            if (child.getVisibility() != visibility) child.setVisibility(visibility);
            ViewGroup.LayoutParams layout = child.getLayoutParams();
            if (layout instanceof LinearLayout.LayoutParams
                    && (layout.width != 0
                    || ((LinearLayout.LayoutParams) layout).weight != 1)) {
                layout.width = 0;
                ((LinearLayout.LayoutParams) layout).weight = 1;
                child.setLayoutParams(layout);
            }
        }
        // Keep the download button directly before the subscriptions tab.
        for (Map.Entry<View, String> entry : buttons.entrySet()) {
            if (!entry.getValue().equals("SUBSCRIPTIONS")
                    || !within(entry.getKey(), strip)) continue;
            View child = entry.getKey();
            while (child.getParent() != strip && child.getParent() instanceof View) {
                child = (View) child.getParent();
            }
            ViewParent parent = child.getParent();
            // The target index is read after the button is removed, so it lands right before the
            // tab. With the button at 5 and the tab at 3, it is reinserted at 3 and the tab moves
            // to 4. With the button at 2 and the tab at 4, removal shifts the tab to 3 and the
            // button goes back in at 3.
            if (parent == strip && strip.indexOfChild(download)
                    + 1 != strip.indexOfChild(child)) {
                ViewGroup.LayoutParams layout = download.getLayoutParams();
                strip.removeView(download);
                strip.addView(download, strip.indexOfChild(child), layout);
            }
            break;
        }
        if (strip.getLayoutParams().width != overlay.getWidth()) {
            ViewGroup.LayoutParams layout = strip.getLayoutParams();
            layout.width = overlay.getWidth();
            strip.setLayoutParams(layout);
        }
        InlineDownloads.updateShortsButton(download);
    }

    /**
     * Works with nothing attached: each step checks for null, and the snapshot map is then empty.
     */
    void dispose() {
        if (download != null && download.getParent() instanceof ViewGroup) {
            ((ViewGroup) download.getParent()).removeView(download);
        }
        for (Map.Entry<View, Original> entry : originals.entrySet()) {
            entry.getValue().restore(entry.getKey());
        }
        originals.clear();
        if (strip != null) {
            ViewGroup.LayoutParams layout = strip.getLayoutParams();
            layout.width = originalStripWidth;
            strip.setLayoutParams(layout);
        }
        strip = null;
        download = null;
    }

    /**
     * Weight is recorded as 0 for layouts that are not LinearLayout params, and restore writes it
     * back only into LinearLayout params.
     */
    static final class Original {
        final int visibility;
        final int width;
        final int height;
        final float weight;

        Original(View view) {
            visibility = view.getVisibility();
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            width = layout.width;
            height = layout.height;
            weight = layout instanceof LinearLayout.LayoutParams
                    ? ((LinearLayout.LayoutParams) layout).weight : 0;
        }

        void restore(View view) {
            view.setVisibility(visibility);
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            layout.width = width;
            layout.height = height;
            if (layout instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layout).weight = weight;
            }
            view.setLayoutParams(layout);
        }
    }
}
