/*
 * Keeps a browse screen's app bar fixed at the top while its results list scrolls. It finds a
 * shown app bar that holds a shown filter bar, then looks for a shown results list under the app
 * bar's parent. It turns off that list's nested scrolling and snaps the app bar back to offset 0.
 * The list and its first nested-scrolling flag are kept in fields, so dispose can restore the flag
 * when the screen no longer matches or a video view opens. update re-applies the pin on every
 * call, so it is meant to run again and again.
 */
package app.syritix.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class BrowseHeaderPin {
    private View list;
    private boolean nested;
    static int id(Activity activity, String name) {
        // Looks the name up in the app's own package first and then in a fixed second package; the
        // result is 0 when neither has it, which visible treats as "not found".
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "com.google.android.youtube");
    }

    /**
     * findViewById returns the first match even if it is hidden, so when that one isn't shown this
     * searches again depth-first through VISIBLE children only, to reach a shown copy with the
     * same id deeper in the tree.
     */
    static View visible(View root, int id) {
        if (id == 0) return null;
        View direct = root.findViewById(id);
        if (direct != null && direct.isShown()) return direct;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) continue;
                View found = visible(child, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    void dispose() {
        // Puts back the flag read when the list was adopted, and clears the field so a second call
        // does nothing.
        if (list != null) { list.setNestedScrollingEnabled(nested); list = null; }
    }

    void update(Activity activity, View root) {
        if (PersistentNavigation.isShortsOpen() || PersistentNavigation.isRegularVideoOpen()) {
            dispose();
            return;
        }
        pinFeed(root, id(activity, "appbar_layout"), id(activity, "filter_bar"), id(activity, "results"));
    }

    void pinFeed(View root, int panelId, int filterId, int resultsId) {
        View appbar = visible(root, panelId);
        if (!(appbar instanceof ViewGroup) || !(appbar.getParent() instanceof ViewGroup)) {
            dispose();
            return;
        }
        if (visible(appbar, filterId) == null) {
            dispose();
            return;
        }
        // The list is looked for beside the app bar, under its parent, not inside it.
        View list = visible((View) appbar.getParent(), resultsId);
        if (list == null) {
            dispose();
            return;
        }
        pin(appbar, list);
    }

    void pin(View appbar, View list) {
        // A different list means the old one must get its flag back before the new list's first
        // flag is recorded.
        if (this.list != list) {
            dispose();
            this.list = list;
            this.nested = list.isNestedScrollingEnabled();
        }
        // Stop the list from driving the app bar through nested scrolling and hold the
        // app bar at the top.
        if (list.isNestedScrollingEnabled()) list.setNestedScrollingEnabled(false);
        appbar.animate().cancel();
        if (appbar.getTranslationY() != 0f) appbar.setTranslationY(0f);
        // Shifts the bar by minus its own top, so a top of -120 moves it down 120 pixels to 0.
        if (appbar.getTop() != 0) appbar.offsetTopAndBottom(-appbar.getTop());
    }

}
