/*
 * Tracks whether the default network is validated and, while a caller asks for it, swaps the
 * bottom bar's subscriptions tab for a custom offline tab. The static part needs attach called
 * once with a Context; it registers a connectivity callback that keeps the shared offline flag
 * current, which isOffline then reads. Each instance holds one swap: update finds the labelled
 * tab, climbs to its bar and inserts an OfflineTab in its slot while hiding the original. dispose
 * undoes that swap and restoring the tab's earlier visibility.
 */
package app.syritix.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.Map;

final class OfflineNavigation {
    /**
     * Set before any work, so later attach calls return at once even when the service was missing
     * or registration threw.
     */
    private static boolean listening;
    /**
     * Volatile because the network callback writes it and isOffline callers on other threads read
     * it.
     */
    private static volatile boolean offline;

    /**
     * The inserted OfflineTab, the hidden bar child, its visibility before hiding, and the bar
     * holding both; all are null or stale until update makes a swap.
     */
    View replacement;
    View original;
    int oldVisibility;
    LinearLayout strip;

    static synchronized void attach(Context context) {
        if (listening) return;
        listening = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            // Read the current state once so the flag is right before the first callback; no
            // active network gives null capabilities, which counts as offline.
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            offline = capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities item) {
                    // A connected network that lacks validation is still treated as offline.
                    offline = !item.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
                @Override public void onLost(Network network) {
                    // After a loss the default may have moved to another network, so the active
                    // one is queried again; none left means offline.
                    NetworkCapabilities item = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    offline = item == null || !item.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            });
        } catch (SecurityException ignored) {
            // Registering a network callback without permission to see network state throws; the
            // flag then stays false, so the tab is never replaced.
            offline = false;
        }
    }

    static boolean isOffline() { return offline; }

    /**
     * Called repeatedly. Hidden or unlabelled states undo any swap; the label must equal
     * "SUBSCRIPTIONS" exactly and the view must pass ShortsNavigation.within for root.
     */
    void update(Activity activity, ViewGroup root, Map<View, String> labels, boolean visible) {
        if (!visible) { dispose(); return; }
        View subscriptionTab = null;
        for (Map.Entry<View, String> item : labels.entrySet()) {
            if ("SUBSCRIPTIONS".equals(item.getValue()) && ShortsNavigation.within(item.getKey(), root)) {
                subscriptionTab = item.getKey();
                break;
            }
        }
        if (subscriptionTab == null) { dispose(); return; }
        LinearLayout nav = null;
        View navigationTab = subscriptionTab;
        View current = subscriptionTab;
        // Walk up to the horizontal bottom bar that holds the tab
        while (current.getParent() instanceof View) {
            View parent = (View) current.getParent();
            if (parent instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) parent;
                if (layout.getOrientation() == LinearLayout.HORIZONTAL && layout.getChildCount() >= 4) {
                    nav = layout;
                    navigationTab = current;
                    break;
                }
            }
            current = parent;
        }
        // With no such bar, any earlier swap is left as it is.
        if (nav == null) return;

        // A new OfflineTab is built only when the bar child changes; otherwise the call only
        // re-applies visibility.
        if (original != navigationTab) {
            dispose();
            original = navigationTab;
            strip = nav;
            oldVisibility = navigationTab.getVisibility();
            replacement = new OfflineTab(activity);
            // Copying the tab's layout params keeps width, height and weight, and inserting at the
            // tab's index puts the replacement in the same slot once the tab is GONE.
            LinearLayout.LayoutParams layout = navigationTab.getLayoutParams() instanceof LinearLayout.LayoutParams
                    ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) navigationTab.getLayoutParams())
                    : new LinearLayout.LayoutParams(navigationTab.getLayoutParams());
            nav.addView(replacement, nav.indexOfChild(navigationTab), layout);
        }
        // Re-applied on every call so the original stays hidden even if its visibility was changed
        // since the last call.
        if (original.getVisibility() != View.GONE) original.setVisibility(View.GONE);
        replacement.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches the replacement, restores the saved visibility and clears the fields, so a second
     * call does nothing.
     */
    void dispose() {
        if (replacement != null && replacement.getParent() instanceof ViewGroup) {
            ((ViewGroup) replacement.getParent()).removeView(replacement);
        }
        if (original != null) original.setVisibility(oldVisibility);
        replacement = null;
        original = null;
        strip = null;
    }

    /**
     * Drawn entirely in onDraw; the tag marks the view and a click opens the offline screen
     * through MivoAccess.openOffline.
     */
    static final class OfflineTab extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        OfflineTab(Context context) {
            super(context);
            setTag("MIVO_OFFLINE_TAB");
            setClickable(true);
            setFocusable(true);
            setContentDescription(WatchActions.text("Офлайн", "Oflayn", "Offline"));
            setOnClickListener(view -> MivoAccess.openOffline(context));
        }

        @Override protected void onDraw(Canvas canvas) {
            // Offsets scale with density: at density 2 and height 112 px the icon is centred at 56
            // − 12 = 44 px and the text baseline sits at 56 + 36 = 92 px.
            float density = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f;
            MivoIcons.draw(canvas, 5, cx, getHeight() / 2f - 6f * density, 24f * density);
            paint.setColor(0xffe3d5f5);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(10f * density);
            canvas.drawText(WatchActions.text("Офлайн", "Oflayn", "Offline"), cx, getHeight() / 2f + 18f * density, paint);
        }
    }
}
