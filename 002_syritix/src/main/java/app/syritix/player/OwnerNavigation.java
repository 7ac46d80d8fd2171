/*
 * Restyles a row of tab views: update() receives each tab view with its id and, for every tab,
 * calls center(). center() in turn runs labelsOff() and allowIconBounds() and then moves the icon.
 * For tabs whose id maps to a kind, it also installs an Icon drawable whose fill and colour follow
 * the tab's state. Every original value is written into a weak map the first time a view is
 * touched, never on later passes. That lets dispose() restore the first-seen state no matter how
 * many update() calls came before; views that are collected simply drop out of the maps.
 */
package app.syritix.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

// Hides navigation labels, centers the tab icons and swaps known tabs to custom drawables;
// every change is remembered so dispose() can restore the original views.
final class OwnerNavigation {
    /**
     * Values are [clipChildren, clipToPadding] as first seen for that parent.
     */
    final Map<ViewGroup, boolean[]> clips = new WeakHashMap<>();
    /**
     * Original alpha of each hidden TextView, recorded once so a second pass does not save the 0
     * it set itself.
     */
    final Map<View, Float> labels = new WeakHashMap<>();
    /**
     * Original translationY of each centered icon, recorded before center() first moves it.
     */
    final Map<View, Float> shifts = new WeakHashMap<>();
    /**
     * One snapshot per ImageView whose drawable was replaced with an Icon.
     */
    final Map<ImageView, Entry> entries = new WeakHashMap<>();

    /**
     * Walks up from v's parent to stop inclusive, turning off clipping so an icon moved by
     * translation is not cut at a container edge. If stop is not an ancestor, the walk continues
     * to the root.
     */
    void allowIconBounds(View v, View stop) {
        for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = ((ViewGroup) p).getParent()) {
            ViewGroup g = (ViewGroup) p;
            if (!clips.containsKey(g)) clips.put(g, new boolean[]{g.getClipChildren(), g.getClipToPadding()});
            g.setClipChildren(false);
            g.setClipToPadding(false);
            if (g == stop) break;
        }
    }

    /**
     * Recurses through the whole subtree. Labels stay laid out at alpha 0, so they keep their
     * space and the row's measurement does not change.
     */
    void labelsOff(View v) {
        if (v instanceof TextView) {
            if (!labels.containsKey(v)) labels.put(v, v.getAlpha());
            v.setAlpha(0f);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) labelsOff(g.getChildAt(i));
        }
    }

    void center(View row) {
        labelsOff(row);
        ImageView icon = icon(row);
        // A zero row height means layout has not happened yet, so centering waits for a later
        // update().
        if (icon == null || row.getHeight() == 0) return;
        allowIconBounds(icon, row);
        if (!shifts.containsKey(icon)) shifts.put(icon, icon.getTranslationY());
        // top ends up as the icon's offset from the row's top edge, adding each intermediate
        // parent's top and translation and subtracting its scroll. The icon's own translation is
        // left out, so desired is an absolute translation.
        float top = icon.getTop();
        for (ViewParent p = icon.getParent(); p instanceof View && p != row; p = ((View) p).getParent()) {
            View v = (View) p;
            top += v.getTop() + v.getTranslationY() - v.getScrollY();
        }
        // Example: a 56 px row, a 24 px icon and top = 8 give desired = (56 - 24) / 2 - 8 = 8.
        float desired = (row.getHeight() - icon.getHeight()) / 2f - top;
        // The half-pixel tolerance avoids resetting the same translation, and the redraw it
        // causes, on every update.
        if (Math.abs(icon.getTranslationY() - desired) > .5f) icon.setTranslationY(desired);
    }

    /**
     * Ids not listed return -1, so update() centers those tabs but keeps their own icons.
     */
    static int kind(String id) {
        return "HOME".equals(id) ? 0 : "SHORTS".equals(id) ? 1 : "CREATE".equals(id) ? 2 : "SUBSCRIPTIONS".equals(id) ? 3 : -1;
    }

    /**
     * Depth-first search that returns the first ImageView at least 16 dp wide, which skips small
     * images. Before layout every width is 0, so nothing is found.
     */
    static ImageView icon(View v) {
        if (v instanceof ImageView && v.getWidth() >= 16f * v.getResources().getDisplayMetrics().density) return (ImageView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ImageView found = icon(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    void update(Map<View, String> ids) {
        for (Map.Entry<View, String> e : ids.entrySet()) {
            center(e.getKey());
            int kind = kind(e.getValue());
            if (kind < 0) continue;
            ImageView icon = icon(e.getKey());
            if (icon == null) continue;
            Entry entry = entries.get(icon);
            // A new Entry is also made when another drawable has been set since the last swap. The
            // snapshot then captures that newer drawable, with the padding and scale type of the
            // first swap put back first, as the state to restore.
            if (entry == null || icon.getDrawable() != entry.own) {
                if (entry != null) {
                    icon.setPadding(entry.left, entry.top, entry.right, entry.bottom);
                    icon.setScaleType(entry.scale);
                }
                entry = new Entry(icon, new Icon(kind, icon));
                entries.put(icon, entry);
                icon.setPadding(0, 0, 0, 0);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setImageDrawable(entry.own);
            }
            // Pressed counts as selected, so the icon shows filled while it is being touched.
            boolean selected = e.getKey().isSelected() || icon.isSelected() || e.getKey().isPressed() || icon.isPressed();
            int ink = ChromePalette.ink(icon);
            // lastInk only detects a colour change here; draw() reads the colour from
            // ChromePalette again.
            if (entry.own.filled != selected || entry.own.lastInk != ink) {
                entry.own.lastInk = ink;
                entry.own.filled = selected;
                icon.invalidate();
            }
        }
    }

    /**
     * Restores clipping, alpha and translation, then swaps back only the icons still showing their
     * Icon, leaving any drawable set by others untouched. Clearing the maps lets the same instance
     * be used again.
     */
    void dispose() {
        for (Map.Entry<ViewGroup, boolean[]> e : clips.entrySet()) {
            e.getKey().setClipChildren(e.getValue()[0]);
            e.getKey().setClipToPadding(e.getValue()[1]);
        }
        clips.clear();
        for (Map.Entry<View, Float> e : labels.entrySet()) e.getKey().setAlpha(e.getValue());
        labels.clear();
        for (Map.Entry<View, Float> e : shifts.entrySet()) e.getKey().setTranslationY(e.getValue());
        shifts.clear();
        for (Map.Entry<ImageView, Entry> e : entries.entrySet()) {
            if (e.getKey().getDrawable() == e.getValue().own) {
                e.getKey().setImageDrawable(e.getValue().original);
                e.getKey().setPadding(e.getValue().left, e.getValue().top, e.getValue().right, e.getValue().bottom);
                e.getKey().setScaleType(e.getValue().scale);
            }
        }
        entries.clear();
    }

    /**
     * Snapshot of the drawable, padding and scale type an ImageView had just before its Icon was
     * installed.
     */
    static final class Entry {
        final Drawable original;
        final Icon own;
        final int left, top, right, bottom;
        final ImageView.ScaleType scale;

        Entry(ImageView icon, Icon own) {
            original = icon.getDrawable();
            this.own = own;
            left = icon.getPaddingLeft();
            top = icon.getPaddingTop();
            right = icon.getPaddingRight();
            bottom = icon.getPaddingBottom();
            scale = icon.getScaleType();
        }
    }

    static final class Icon extends Drawable {
        final OwnerIcons.Shape shape;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final View host;
        final int kind;
        final float density;
        boolean filled;
        int lastInk;

        Icon(int kind, View host) {
            this.host = host;
            this.kind = kind;
            shape = new OwnerIcons.Shape(kind);
            density = host.getResources().getDisplayMetrics().density;
        }

        @Override public void draw(Canvas canvas) {
            Rect r = getBounds();
            // Kind 2 is always 24 dp; other kinds take 94% of the smaller bound side, capped at 22
            // dp. At density 2 with 56 px bounds: min(44, 52.64) = 44 px.
            float size = kind == 2 ? 24f * density : Math.min(22f * density, Math.min(r.width(), r.height()) * .94f);
            shape.draw(canvas, paint, r.exactCenterX(), r.exactCenterY(), size,
                    filled, ChromePalette.ink(host), ChromePalette.cutout(host));
        }

        /**
         * With ScaleType.CENTER the drawable is drawn at this intrinsic 28 dp size, centered,
         * which is the bound size used in draw().
         */
        @Override public int getIntrinsicWidth() { return Math.round(28f * density); }
        @Override public int getIntrinsicHeight() { return Math.round(28f * density); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) {}
        @SuppressWarnings("deprecation")
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
