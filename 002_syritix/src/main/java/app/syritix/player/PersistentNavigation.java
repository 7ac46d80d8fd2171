/*
 * Keeps the app's own bottom navigation bar visible and pinned to the bottom of the window in
 * portrait while a feed or a maximized watch page is shown, and tracks whether a Shorts scene or a
 * regular video is on screen. Hook entry points record state in static fields, and a single
 * Controller reads that state on the main thread. attach must run first for each activity: it
 * installs the Controller as a pre-draw listener, so every frame re-detects the scene, updates
 * helper decorations, reveals the bar and moves it into place. Scene state taken from the visible
 * view tree overrides the Shorts flag and player type reported by hooks.
 */
package app.syritix.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class PersistentNavigation {

    /**
     * Controller creation, disposal and the delayed tab click all go through this main-looper
     * handler, so they run on the UI thread whichever thread calls in.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Only one controller exists at a time; attach replaces it when called for a different
     * activity.
     */
    private static Controller controller;
    /**
     * Name of the last reported player type constant, "NONE" until the first report; compared both
     * by exact name and by substring.
     */
    private static volatile String playerType = "NONE";
    private static volatile boolean shortsOpen;
    /**
     * True once onPreDraw has found a scene root; while it is true, visibleShorts decides
     * isShortsOpen and isRegularVideoOpen instead of the hook-reported flags.
     */
    private static volatile boolean sceneKnown;
    private static volatile boolean visibleShorts;
    /**
     * Weak keys let tab views be collected with their hierarchy without explicit removal; values
     * are enum constant names.
     */
    private static final Map<View, String> tabs = new WeakHashMap<>();
    /**
     * Tab under the finger during a captured gesture; cleared when the finger leaves the slop area
     * or the gesture ends.
     */
    private static WeakReference<View> pressedTab = new WeakReference<>(null);
    /**
     * Set by an accepted ACTION_DOWN and kept until UP or CANCEL; while set, every event of the
     * gesture is consumed.
     */
    private static boolean navigationGesture;
    private static float touchX;
    private static float touchY;

    public static void attach(Activity activity) {
        UI.post(() -> {
            // A repeated attach for the same activity does nothing, so the listener is never added
            // twice to one decor view.
            if (controller != null && controller.activity.get() == activity) {
                return;
            }
            if (controller != null) {
                // The old controller removes its listener and restores list padding and helpers
                // before the new one takes over.
                controller.dispose();
            }
            LanguageChip.restore(activity);
            // Scene state from the previous activity is reset, so hook flags decide until the new
            // controller sees a scene root.
            sceneKnown = false;
            visibleShorts = false;
            controller = new Controller(activity);
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .addOnPreDrawListener(controller);
        });
    }

    public static boolean onTabCreated(Object tab, View view) {
        // Tabs that are not enum constants are neither recorded nor restored.
        String tabName = tab instanceof Enum ? ((Enum<?>) tab).name() : null;
        if (tabName != null) {
            // Recorded so beforeNavigationTouch can hit-test tab views and the navigation helpers
            // receive the same map.
            tabs.put(view, tabName);
        }

        // Shorts and Create tabs are always made visible again.
        if ("SHORTS".equals(tabName) || "CREATE".equals(tabName)) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
            Log.i("MIVONavigation", "Native navigation tab restored: " + tab);
            // Returning true tells the caller the tab was forced visible; every other tab returns
            // false and is left untouched.
            return true;
        }
        return false;
    }

    public static void onPlayerType(Enum<?> playerType) {
        if (playerType == null) {
            return;
        }
        String value = playerType.name();
        if (!PersistentNavigation.playerType.equals(value)) {
            PersistentNavigation.playerType = value;
            Log.i("MIVONavigation", "Native watch state: " + value);
        }
    }

    public static void onShortsState(boolean visible) {
        boolean changed = shortsOpen != visible;
        if (changed) Log.i("MIVONavigation", "Shorts view attached: " + visible);
        shortsOpen = visible;
        // Hook changes reach InlineDownloads only while the scene is unknown; once onPreDraw
        // tracks the scene it sends the notification itself, so the two sources do not both report
        // one change.
        if (changed && !sceneKnown) InlineDownloads.onShortsStateChanged(visible);
    }

    /**
     * Example: with a viewport of 2000 px, a visible Shorts rect 1000 px tall counts as Shorts and
     * 999 px does not; integer division makes a 2001 px viewport also need 1000 px.
     */
    static boolean nativeShortsScene(View player, View regularScene, int viewportHeight) {
        if (player == null || !player.isShown() || viewportHeight <= 0) {
            return false;
        }
        // A shown regular watch player rules out Shorts; otherwise the Shorts
        // player must cover at least half of the window.
        if (regularScene != null && regularScene.isShown()) {
            return false;
        }
        Rect bounds = new Rect();
        return player.getGlobalVisibleRect(bounds) && bounds.height() >= viewportHeight / 2;
    }

    public static boolean isShortsOpen() {
        // Because && binds tighter than ?:, the whole chain is the fallback used only when
        // sceneKnown is false; it then rejects maximized watch, fullscreen and picture-in-picture
        // types even if the Shorts flag is set.
        return sceneKnown ? visibleShorts : shortsOpen
                && !"WATCH_WHILE_MAXIMIZED".equals(playerType)
                && !playerType.contains("FULLSCREEN")
                && !playerType.contains("PICTURE_IN_PICTURE");
    }

    public static boolean isRegularVideoOpen() {
        return sceneKnown
                ? !visibleShorts && "WATCH_WHILE_MAXIMIZED".equals(playerType)
                : "WATCH_WHILE_MAXIMIZED".equals(playerType);
    }

    /**
     * Returns true to consume the event. On ACTION_DOWN it hit-tests the registered tabs against
     * the raw touch point and captures the gesture on a hit; later events are consumed until UP or
     * CANCEL, and a clean UP collapses the player and then clicks the tab.
     */
    public static boolean beforeNavigationTouch(View trustedTab, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            navigationGesture = false;
            pressedTab.clear();
            // Capture happens only over a maximized regular watch page with no Shorts open; in
            // every other state the event is left to normal dispatch.
            if (isShortsOpen() || !"WATCH_WHILE_MAXIMIZED".equals(playerType)) return false;
            Rect tabBounds = new Rect();
            for (View candidate : tabs.keySet()) {
                View view = candidate;
                // Walks up from the registered view to its nearest clickable ancestor, stopping at
                // trustedTab; reaching trustedTab or running out of parents skips the candidate.
                while (view != null && view != trustedTab && !view.isClickable()) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view == null || view == trustedTab || !view.isClickable()
                        || view.getRootView() != trustedTab.getRootView()
                        || !view.isShown() || !view.getGlobalVisibleRect(tabBounds)
                        || !tabBounds.contains((int) event.getRawX(), (int) event.getRawY())) continue;
                // The first match in map iteration order wins, and WeakHashMap gives no fixed
                // order.
                pressedTab = new WeakReference<>(view);
                navigationGesture = true;
                touchX = event.getRawX();
                touchY = event.getRawY();
                view.setPressed(true);
                return true;
            }
            return false;
        }
        if (!navigationGesture) return false;

        View tab = pressedTab.get();
        // Slop is 12 dp in pixels, for example 36 px at density 3.
        float slop = 12f * trustedTab.getResources().getDisplayMetrics().density;
        // A cancel, a second pointer or movement past slop drops the pressed tab but keeps the
        // gesture captured, so the rest is still consumed and the final UP ends it without a
        // click.
        if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1
                || Math.abs(event.getRawX() - touchX) > slop
                || Math.abs(event.getRawY() - touchY) > slop) {
            if (tab != null) tab.setPressed(false);
            pressedTab.clear();
        }
        // Moves and other intermediate events are swallowed while the gesture is open.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return true;

        navigationGesture = false;
        if (tab != null) tab.setPressed(false);
        Controller active = controller;
        Activity activity = active == null ? null : active.activity.get();
        // The tab is clicked only for an UP that still has its pressed tab and only while the
        // activity is alive.
        if (action == MotionEvent.ACTION_UP && pressedTab.get() != null
                && activity != null && !activity.isFinishing()) {
            View decor = active.decor.get();
            // The player is collapsed first with its own button, when the id resolves and the view
            // exists.
            View collapse = decor == null ? null : active.find(activity, decor, "player_collapse_button");
            if (collapse != null) collapse.performClick();
            // The tab click waits 180 ms and is dropped if the tab has been detached or hidden by
            // then.
            UI.postDelayed(() -> {
                if (!tab.isAttachedToWindow() || !tab.isShown()) return;
                tab.performClick();
            }, 180);
        }
        pressedTab.clear();
        return true;
    }

    /**
     * Pre-draw listener on the decor view that holds the activity and decor weakly and owns the
     * helper objects; onPreDraw always returns true, so drawing is never cancelled.
     */
    static final class Controller implements ViewTreeObserver.OnPreDrawListener {

        final WeakReference<Activity> activity;
        final WeakReference<View> decor;
        final ShortsNavigation shortsNavigation = new ShortsNavigation();
        final OfflineNavigation offlineNavigation = new OfflineNavigation();
        final HeaderChrome header = new HeaderChrome();
        final LanguageChip languageChip = new LanguageChip();
        final BrowseHeaderPin browseHeaderPin = new BrowseHeaderPin();
        final ShortsOverlayGuard shortsOverlay = new ShortsOverlayGuard();
        final InviteNavigation inviteNavigation = new InviteNavigation();
        final OwnerNavigation ownerNavigation = new OwnerNavigation();
        /**
         * footer and pivot are cached across frames and looked up again once they are detached.
         */
        View footer;
        View pivot;
        View paddedList;
        /**
         * basePadding is the list's bottom padding before any change; appliedPadding is the last
         * value written, used to tell whether the padding has been changed elsewhere since.
         */
        int basePadding;
        int appliedPadding;
        boolean wasShorts;
        boolean logged;

        Controller(Activity activity) {
            this.activity = new WeakReference<>(activity);
            decor = new WeakReference<>(activity.getWindow().getDecorView());
        }

        /**
         * Removes the listener while the observer is alive, restores list padding, then disposes
         * the helpers in a fixed order.
         */
        void dispose() {
            View view = decor.get();
            if (view != null && view.getViewTreeObserver().isAlive()) {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            releasePadding();
            ownerNavigation.dispose();
            inviteNavigation.dispose();
            shortsNavigation.dispose();
            offlineNavigation.dispose();
            header.dispose();
            languageChip.dispose();
            browseHeaderPin.dispose();
        }

        View find(Activity activity, View root, String name) {
            // The name is resolved in the app's own package first and then in a second fixed
            // package; an id of 0 means neither has it, and null is returned.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) {
                id = activity.getResources().getIdentifier(name, "id", "com.google.android.youtube");
            }
            return id == 0 ? null : root.findViewById(id);
        }

        void releasePadding() {
            // Padding is restored only if it still equals the value written here, so a padding the
            // app changed afterwards is kept; the reference is dropped either way.
            if (paddedList != null
                    && paddedList.getPaddingBottom() == appliedPadding) {
                paddedList.setPadding(paddedList.getPaddingLeft(),
                        paddedList.getPaddingTop(),
                        paddedList.getPaddingRight(),
                        basePadding);
            }
            paddedList = null;
        }

        boolean reveal(View view) {
            // Returns true only when visibility changed; alpha and scale resets do not count.
            boolean changed = view.getVisibility() != View.VISIBLE;
            if (changed) view.setVisibility(View.VISIBLE);
            if (view.getAlpha() != 1f) view.setAlpha(1f);
            if (view.getScaleY() != 1f) view.setScaleY(1f);
            return changed;
        }

        @Override
        public boolean onPreDraw() {
            Activity current = activity.get();
            View root = decor.get();
            // Once the activity is gone or finishing the listener removes itself, and the frame is
            // still drawn.
            if (current == null || root == null || current.isDestroyed() || current.isFinishing()) {
                dispose();
                return true;
            }

            // Decide from the visible native scene whether Shorts are open.
            View reel = BrowseHeaderPin.visible(root,
                    BrowseHeaderPin.id(current, "reel_watch_fragment_root"));
            View regularPlayer = BrowseHeaderPin.visible(root,
                    BrowseHeaderPin.id(current, "watch_player"));
            // Only checks that either id exists in the tree, shown or not; when neither does,
            // scene state falls back to the hook flags.
            boolean sceneAvailable = find(current, root, "reel_watch_fragment_root") != null
                    || find(current, root, "watch_player") != null;
            boolean sceneIsShorts = nativeShortsScene(reel, regularPlayer, root.getHeight());
            if (!sceneAvailable) {
                // The hook's reports were held back while the scene was known, so a change between
                // the last scene and the hook flag is reported here.
                if (sceneKnown && visibleShorts != shortsOpen) InlineDownloads.onShortsStateChanged(shortsOpen);
                sceneKnown = false;
                visibleShorts = false;
            } else if (!sceneKnown || visibleShorts != sceneIsShorts) {
                visibleShorts = sceneIsShorts;
                sceneKnown = true;
                InlineDownloads.onShortsStateChanged(sceneIsShorts);
                Log.i("MIVONavigation", "Visible native Shorts scene: " + sceneIsShorts);
            }
            // Each helper runs in its own try so one failure does not stop the rest of the frame;
            // failing helpers are disposed, while bounds errors are only logged.
            try {
                VideoSurfaceBounds.update(current, root);
            } catch (RuntimeException error) {
                Log.w("MIVOVideoBounds", "Native video bounds unavailable", error);
            }
            try {
                browseHeaderPin.update(current, root);
            } catch (RuntimeException error) {
                browseHeaderPin.dispose();
                Log.w("MIVOHeaderPin", "Browse pin unavailable", error);
            }

            try {
                languageChip.update(current, root);
            } catch (RuntimeException error) {
                languageChip.dispose();
                Log.w("MIVOLanguage", "Language chip unavailable", error);
            }

            try {
                header.update(current, root);
            } catch (RuntimeException error) {
                header.dispose();
                Log.w("MIVOHeader", "Header decoration unavailable", error);
            }

            // In Shorts the bar is revealed but never translated or padded; offline helpers and
            // list padding are released.
            if (PersistentNavigation.isShortsOpen()) {
                shortsOverlay.update(current, root);
                offlineNavigation.dispose();
                releasePadding();
                if (footer == null || !footer.isAttachedToWindow()) {
                    footer = find(current, root, "bottom_bar_container");
                }
                if (pivot == null || !pivot.isAttachedToWindow()) {
                    pivot = find(current, root, "pivot_bar");
                }
                // The translation left by pinning is reset once, on entering Shorts.
                if (!wasShorts && footer != null) footer.setTranslationY(0f);
                wasShorts = true;

                // Reveal only the two original containers.
                if (pivot != null) reveal(pivot);
                if (footer != null) reveal(footer);
                if (pivot instanceof ViewGroup) {
                    shortsNavigation.update(current, (ViewGroup) pivot, tabs);
                    inviteNavigation.update(current, (ViewGroup) pivot, tabs);
                    ownerNavigation.update(tabs);
                }
                return true;
            }
            // Leaving Shorts disposes the invite and Shorts helpers once, before the regular path
            // updates them again.
            if (wasShorts) {
                inviteNavigation.dispose();
                shortsNavigation.dispose();
                wasShorts = false;
            }
            // Landscape, fullscreen and picture-in-picture get no pinning: the list padding is
            // restored and the offset that pinning gave the footer is dropped.
            if (current.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
                    || playerType.contains("FULLSCREEN")
                    || playerType.contains("PICTURE_IN_PICTURE")
                    || current.isInPictureInPictureMode()) {
                releasePadding();
                if (footer != null && footer.getTranslationY() != 0f) footer.setTranslationY(0f);
                return true;
            }
            // Yield while another window has focus.
            if (!root.hasWindowFocus()) {
                return true;
            }
            WindowInsets rootInsets = root.getRootWindowInsets();
            // With the keyboard visible (API 30 and up) pinning pauses and padding is restored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && rootInsets != null
                    && rootInsets.isVisible(WindowInsets.Type.ime())) {
                releasePadding();
                return true;
            }
            try {
                if (pivot == null || !pivot.isAttachedToWindow())
                    pivot = find(current, root, "pivot_bar");
                if (footer == null || !footer.isAttachedToWindow())
                    footer = find(current, root, "bottom_bar_container");
                // Pinning needs a pivot with children and a footer; otherwise the frame is
                // skipped.
                if (!(pivot instanceof ViewGroup)
                        || ((ViewGroup) pivot).getChildCount() == 0
                        || footer == null) return true;
                offlineNavigation.update(current, (ViewGroup) pivot, tabs, OfflineNavigation.isOffline());
                inviteNavigation.update(current, (ViewGroup) pivot, tabs);
                ownerNavigation.update(tabs);
                // The non-short-circuit | makes sure both views are revealed.
                boolean shown = reveal(footer) | reveal(pivot);
                if (pivot.getTranslationY() != 0f) pivot.setTranslationY(0f);
                if (pivot.getTranslationX() != 0f) pivot.setTranslationX(0f);
                // Layout is requested only when visibility changed; zero heights before layout end
                // the frame early.
                if (shown) footer.requestLayout();

                if (footer.getHeight() <= 0 || pivot.getHeight() <= 0) return true;
                int[] rootLocation = new int[2];
                int[] location = new int[2];
                root.getLocationOnScreen(rootLocation);
                // Example: root at y 0 with height 2400 and a 48 px bottom inset gives 2352; a
                // content view ending at 2300 lowers it to 2300.
                int safeBottom = rootLocation[1] + root.getHeight();
                if (rootInsets != null) {
                    safeBottom -= Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? rootInsets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()).bottom
                            : rootInsets.getSystemWindowInsetBottom();
                }
                View content = root.findViewById(android.R.id.content);
                if (content != null) {
                    content.getLocationOnScreen(location);
                    safeBottom = Math.min(safeBottom, location[1] + content.getHeight());
                }
                // The bar lines up by its first LinearLayout child when that child has height,
                // otherwise by the pivot itself.
                View actionHost = pivot;
                if (((ViewGroup) pivot).getChildCount() > 0) {
                    View first = ((ViewGroup) pivot).getChildAt(0);
                    if (first instanceof LinearLayout && first.getHeight() > 0) {
                        actionHost = first;
                    }
                }
                actionHost.getLocationOnScreen(location);
                int desiredTop = safeBottom - actionHost.getHeight();
                // delta is added to the current translation, so the bar settles and stops writing
                // once aligned; for example a desired top of 2150 with an actual top of 2100 moves
                // it down by 50.
                int delta = desiredTop - location[1];
                if (delta != 0) {
                    footer.setTranslationY(footer.getTranslationY() + delta);
                }
                if (footer.getParent() instanceof ViewGroup) {
                    ViewGroup host = (ViewGroup) footer.getParent();
                    // bringToFront runs only when the footer is not already the last child, so it
                    // is not repeated on every frame.
                    if (host.indexOfChild(footer) != host.getChildCount() - 1) {
                        footer.bringToFront();
                    }
                }

                View list = find(current, root, "watch_list");
                // Switching to another list restores the old list's padding and records the new
                // list's base padding.
                if (list != paddedList) {
                    releasePadding();
                    paddedList = list;
                    if (list != null) basePadding = list.getPaddingBottom();
                }
                if (list != null && list.isShown()) {
                    list.getLocationOnScreen(location);
                    int listBottom = location[1] + list.getHeight();
                    // extra is how far the list's bottom reaches below the bar's top; a list
                    // ending at 2300 with a desired top of 2150 gets 150 px added to its base
                    // padding.
                    int extra = Math.max(0, listBottom - desiredTop);
                    int targetPadding = basePadding + extra;
                    if (list.getPaddingBottom() != targetPadding) {
                        appliedPadding = targetPadding;
                        list.setPadding(list.getPaddingLeft(),
                                list.getPaddingTop(),
                                list.getPaddingRight(),
                                targetPadding);
                    }
                }
                // Logged once per controller.
                if (!logged) {
                    logged = true;
                    Log.i("MIVONavigation", "Original bottom navigation pinned; portrait feed and watch page");
                }
            } catch (RuntimeException error) {
                // Any runtime error is logged and the frame is still drawn.
                Log.e("MIVONavigation", "Could not retain native navigation", error);
            }
            return true;
        }
    }
}
