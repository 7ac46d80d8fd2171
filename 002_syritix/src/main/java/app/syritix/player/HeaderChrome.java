/*
 * Each update call looks up the header logo by resource name and climbs to a near full-width
 * toolbar ancestor. It then places its own views on the activity's content frame, converting
 * window coordinates into that frame's space. When a back control sits left of the logo, a copy of
 * the logo is drawn at the logo's resting inset, the original drops to zero alpha and the back
 * control turns invisible. A status label fills the gap before the first clickable control, and a
 * support button sits left of two shifted right-side controls. releaseLogo and dispose undo this
 * by restoring the saved alpha, visibility and translations.
 */
package app.syritix.player;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Repositions YouTube's header logo and adds a status label and support button to the toolbar. */
final class HeaderChrome {
    /**
     * Content frame that owns copy, label and support; every setX and setY below is relative to
     * its window origin.
     */
    private FrameLayout host;
    private ViewGroup toolbar;
    private ImageView original, copy;
    private View back;
    private HeaderStatus label;
    private SupportButton support;

    /**
     * Deadline on the elapsedRealtime clock; the logo lookup reruns at most every 500 ms unless
     * the logo was lost or detached.
     */
    private long nextDiscovery;
    private float originalAlpha;
    private int backVisibility;
    /**
     * Each control's translationX from before its first shift. Keys are weak so detached toolbar
     * views can be collected, and dispose writes these values back.
     */
    private final Map<View, Float> controlOffsets = new WeakHashMap<>();
    /**
     * Logo's left offset inside the toolbar, measured only while no back control is present; -1
     * means not measured yet, so a fallback inset is used.
     */
    private int restingLogoInset = -1;
    private final Rect logoBounds = new Rect(), area = new Rect();
    /**
     * Scratch buffer shared by every getLocationInWindow call, including recursive ones, so it
     * must be read right after each call.
     */
    private final int[] position = new int[2];

    void update(Activity a, View root) {
        long now = SystemClock.elapsedRealtime();
        if (now >= nextDiscovery || original == null || !original.isAttachedToWindow()) {
            nextDiscovery = now + 500;
            View found = find(a, root, "youtube_logo");
            // A different result, including null, tears down the whole overlay so nothing tied to
            // the old logo remains.
            if (found != original) {
                dispose();
                if (found instanceof ImageView) {
                    original = (ImageView) found;
                    originalAlpha = original.getAlpha();
                }
            }
        }
        // The overlay is hidden whenever the logo is off screen, has no visible bounds, or Shorts
        // is open.
        if (original == null || !original.isShown() || !original.getGlobalVisibleRect(logoBounds)
                || PersistentNavigation.isShortsOpen()) { releaseLogo();
            if (label != null) label.setVisibility(View.GONE);
            if (support != null) support.setVisibility(View.GONE);
            return;
        }
        View content = root.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return;
        host = (FrameLayout) content;
        toolbar = null;
        // The first ancestor at least 90% of root width and 1 to 96 dp tall is taken as the
        // toolbar; for a 1080 px root it must be at least 972 px wide.
        for (View child = original; child.getParent() instanceof ViewGroup;) {
            child = (View) child.getParent();
            if (child.getWidth() >= root.getWidth() * 0.9f && child.getHeight() <= dp(a, 96)
                    && child.getHeight() > 0) {
                toolbar = (ViewGroup) child;
                break;
            }
        }
        if (toolbar == null) { releaseLogo();
            if (label != null) label.setVisibility(View.GONE);
            if (support != null) support.setVisibility(View.GONE);
            return;
        }
        toolbar.getGlobalVisibleRect(area);
        View candidateBack = backButton(toolbar, logoBounds.left);
        // A new back candidate first releases the old one, so the old one's saved visibility is
        // restored before the new one's is recorded.
        if (candidateBack != back) {
            releaseLogo();
            back = candidateBack;
            if (back != null) backVisibility = back.getVisibility();
        }
        if (back == null) restingLogoInset = logoBounds.left - area.left;

        // firstRight is the window left edge of the first clickable control right of the logo,
        // capped at the toolbar's right edge minus 12 dp.
        int logoEnd = logoBounds.right,
                firstRight = firstControl(toolbar, logoBounds.right, area.right - dp(a, 12));
        host.getLocationInWindow(position);
        int ox = position[0], oy = position[1];
        if (back != null) {
            // With no measured inset, a logo that has its own left padding goes flush to the
            // toolbar; otherwise it gets 16 dp.
            int inset = restingLogoInset >= 0 ? restingLogoInset
                    : original.getPaddingLeft() > 0 ? 0 : dp(a, 16);
            int left = area.left + inset, right = left + original.getWidth();
            logoEnd = right;
            // The copy is used only if it leaves at least 8 dp before the first control; otherwise
            // the original logo is restored in place.
            if (right + dp(a, 8) <= firstRight) {
                if (copy == null) {
                    copy = new ImageView(a);
                    copy.setTag("MIVO_HEADER_LOGO");
                    copy.setScaleType(original.getScaleType());
                    copy.setClickable(original.isClickable());
                    copy.setOnClickListener(v -> { if (original != null) original.performClick(); });
                    host.addView(copy, new FrameLayout.LayoutParams(original.getWidth(),
                            original.getHeight()));
                }
                // Drawable, description, size, padding and matrix are copied on every pass because
                // the original can change between passes.
                if (copy.getDrawable() != original.getDrawable()) copy.setImageDrawable(original.getDrawable());
                copy.setContentDescription(original.getContentDescription());
                ViewGroup.LayoutParams copyLayout = copy.getLayoutParams();
                if (copyLayout.width != original.getWidth() || copyLayout.height != original.getHeight()) {
                    copyLayout.width = original.getWidth();
                    copyLayout.height = original.getHeight();
                    copy.setLayoutParams(copyLayout);
                }
                copy.setPadding(original.getPaddingLeft(), original.getPaddingTop(),
                        original.getPaddingRight(), original.getPaddingBottom());
                copy.setImageMatrix(original.getImageMatrix());
                copy.setX(left - ox);
                copy.setY(logoBounds.top - oy);
                copy.setVisibility(View.VISIBLE);
                copy.setElevation(dp(a, 3));
                // Alpha is used instead of visibility, so the original stays laid out and its
                // bounds can still be measured on later passes.
                original.setAlpha(0f);
                back.setVisibility(View.INVISIBLE);
            } else {
                releaseLogo();
                logoEnd = logoBounds.right;
            }
        }

        if (label == null) {
            label = new HeaderStatus(a);
            host.addView(label, new FrameLayout.LayoutParams(1, dp(a, 42)));
            label.setElevation(dp(a, 3));
        }
        // The label spans from 6 dp after the logo to 6 dp before the first control. At density 1,
        // with logoEnd 200 and firstRight 400, it starts at 206 and is 188 wide; anything under 70
        // dp is hidden.
        int labelLeft = logoEnd + dp(a, 6);
        int labelWidth = firstRight - logoEnd - dp(a, 12), labelHeight = Math.min(dp(a, 42), area.height());
        // refresh runs before the width check, so the label's state updates even on passes where
        // it stays hidden.
        boolean visible = label.refresh();
        if (labelWidth < dp(a, 70)) {
            label.setVisibility(View.GONE);
            if (support != null) support.setVisibility(View.GONE);
            return;
        }

        ViewGroup.LayoutParams lp = label.getLayoutParams();
        if (lp.width != labelWidth || lp.height != labelHeight) {
            lp.width = labelWidth;
            lp.height = labelHeight;
            label.setLayoutParams(lp);
        }
        label.setX(labelLeft - ox);
        label.setY(area.centerY() - labelHeight / 2f - oy);

        int supportSize = dp(a, 38);
        // clusterCenter is the center of the first control and nextCenter the center of the next
        // control to the right, as controlCenter returns them.
        float clusterCenter = controlCenter(toolbar, firstRight);
        int nextRight = firstControl(toolbar, firstRight + 1, area.right);
        float nextCenter = controlCenter(toolbar, nextRight);
        if (clusterCenter >= 0 && nextCenter > clusterCenter) {
            View nextButton = controlAt(toolbar, nextCenter), currentButton = controlAt(toolbar,
                    clusterCenter);
            int rightEdge = area.right - dp(a, 22);
            if (nextButton != null) {
                if (!controlOffsets.containsKey(nextButton))
                    controlOffsets.put(nextButton, nextButton.getTranslationX());
                // The second control's center moves to 22 dp inside the toolbar's right edge. The
                // offset is saved only once, so repeated passes keep the true original for
                // restoring.
                nextButton.setTranslationX(nextButton.getTranslationX() + rightEdge - nextCenter);
                nextCenter = rightEdge;
            }
            if (currentButton != null) {
                if (!controlOffsets.containsKey(currentButton))
                    controlOffsets.put(currentButton, currentButton.getTranslationX());
                // The first control's center is placed one support width, 38 dp, left of the
                // second control's center.
                float targetCenter = nextCenter - supportSize;
                currentButton.setTranslationX(currentButton.getTranslationX() + targetCenter - clusterCenter);
                clusterCenter = targetCenter;
            }
        }
        // The support button's center sits 38 dp left of the first control's center, or 22 dp left
        // of firstRight when no control was found. Subtracting 22 dp, half its 44 dp width,
        // centers it there.
        float supportCenter = clusterCenter >= 0 ? clusterCenter - supportSize : firstRight - dp(a, 22);
        if (this.support == null) {
            support = new SupportButton(a);
            host.addView(support, new FrameLayout.LayoutParams(dp(a, 44), labelHeight));
            support.setElevation(dp(a, 4));
        }
        support.setX(supportCenter - dp(a, 22) - ox);
        support.setY(area.centerY() - labelHeight / 2f - oy);
        support.setVisibility(View.VISIBLE);
        // The badge center is given relative to the label's left edge, at 154 dp in from the
        // toolbar's right edge.
        label.setBadgeCenter(area.right - dp(a, 154) - labelLeft);
        label.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the span holds the width plus the gap on both sides; for start 0, end 100, width
     * 80 and gap 10, 100 >= 100 gives true.
     */
    static boolean fits(float start, float end, float width, float gap) {
        return end - start >= width + gap * 2;
    }

    /**
     * Returns empty for zero or negative time, a fixed phrase under one day, and otherwise whole
     * days rounded down, so 47 hours gives 1 day. Any language other than ru or az uses English.
     */
    static String remaining(long remainingMs, String language) {
        if (remainingMs <= 0) return "";
        if (remainingMs < 86_400_000L)
            return language.equals("ru")
                    ? "Осталось меньше дня" : language.equals("az") ? "1 gündən az qalıb" : "Less than a day left";
        long days = remainingMs / 86_400_000L;
        if (language.equals("az")) return days + " gün qalıb";
        if (!language.equals("ru")) return days + (days == 1 ? " day left" : " days left");
        // Russian plural rule: a count ending in 1 but not 11 takes the singular; one ending in 2
        // to 4 but not 12 to 14 takes the second form; all others take the third. So 21 gives
        // день, 22 gives дня, and 12 gives дней.
        long tens = days % 10, hundreds = days % 100;
        return tens == 1 && hundreds != 11
                ? "Остался " + days + " день"
                : "Осталось " + days + (tens >= 2 && tens <= 4 && (hundreds < 12 || hundreds > 14)
                        ? " дня"
                        : " дней");
    }

    private int dp(Activity a, float dp) {
        return WatchActions.dp(a, dp);
    }

    /**
     * Translations are restored before the views are detached, and the measured inset is reset so
     * the next toolbar is measured afresh.
     */
    void dispose() {
        for (Map.Entry<View, Float> item : controlOffsets.entrySet())
            item.getKey().setTranslationX(item.getValue());
        controlOffsets.clear();
        releaseLogo();
        if (copy != null && copy.getParent() instanceof ViewGroup)
            ((ViewGroup) copy.getParent()).removeView(copy);
        if (label != null && label.getParent() instanceof ViewGroup)
            ((ViewGroup) label.getParent()).removeView(label);
        if (support != null && support.getParent() instanceof ViewGroup)
            ((ViewGroup) support.getParent()).removeView(support);
        support = null;
        copy = null;
        label = null;
        original = null;
        toolbar = null;
        host = null;
        restingLogoInset = -1;
    }

    /**
     * The back control is restored only if it is still INVISIBLE, so a visibility the host app set
     * since then is not overwritten. The copy is hidden here, not removed.
     */
    private void releaseLogo() {
        if (original != null) original.setAlpha(originalAlpha);
        if (back != null && back.getVisibility() == View.INVISIBLE) back.setVisibility(backVisibility);
        back = null;
        if (copy != null) copy.setVisibility(View.GONE);
    }

    /**
     * The app's own package is tried first, then the host app's package. An id of 0 means not
     * found and yields null.
     */
    private View find(Activity a, View root, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(name, "id", "com.google.android.youtube");
        return id == 0 ? null : root.findViewById(id);
    }

    /**
     * Depth-first search. The current back control stays eligible even though this class made it
     * invisible. A match must start left of the limit and be a clickable ImageView, have a
     * back-like description, or already be the current back.
     */
    private View backButton(ViewGroup parent, int limit) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == copy || child == label || child == support || child == original
                    || child.getVisibility() == View.GONE || (!child.isShown() && child != back))
                continue;
            child.getLocationInWindow(position);
            String description = String.valueOf(child.getContentDescription()).toLowerCase(Locale.ROOT);
            boolean textBack = description.contains("navigate up")
                    || description.matches(".*\\bback\\b.*") || description.contains("назад")
                    || description.contains("geri") || description.contains("yuxarı keç");
            if (position[0] < limit
                    && (child instanceof ImageView && child.isClickable() || textBack || child == back))
                return child;
            if (child instanceof ViewGroup) {
                View nested = backButton((ViewGroup) child, limit);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Returns the smallest window left among clickable, non-zero-width descendants at or right of
     * minLeft; best starts as the cap and is returned unchanged if nothing qualifies.
     */
    private int firstControl(ViewGroup parent, int minLeft, int best) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == copy || child == label || child == support || child == original
                    || child == back || !child.isShown()) continue;
            child.getLocationInWindow(position);
            if (child.isClickable() && position[0] >= minLeft && child.getWidth() > 0)
                best = Math.min(best, position[0]);
            if (child instanceof ViewGroup) best = firstControl((ViewGroup) child, minLeft, best);
        }
        return best;
    }

    /**
     * Needs an exact match on the left edge, as returned by firstControl, and returns that
     * control's center, or -1 if none matches.
     */
    private float controlCenter(ViewGroup parent, int left) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == copy || child == label || child == support || child == original
                    || child == back || !child.isShown()) continue;
            child.getLocationInWindow(position);
            if (child.isClickable() && position[0] == left && child.getWidth() > 0)
                return position[0] + child.getWidth() / 2f;
            if (child instanceof ViewGroup) {
                float nested = controlCenter((ViewGroup) child, left);
                if (nested >= 0) return nested;
            }
        }
        return -1f;
    }

    /**
     * Matches the first clickable view whose center is within 2 px of the given center. Unlike the
     * other searches, it does not skip the original logo or the back control.
     */
    private View controlAt(ViewGroup parent, float center) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == label || child == support || child == copy || !child.isShown()) continue;
            child.getLocationInWindow(position);
            if (child.isClickable() && Math.abs(position[0] + child.getWidth() / 2f - center) < 2f)
                return child;
            if (child instanceof ViewGroup) {
                View nested = controlAt((ViewGroup) child, center);
                if (nested != null) return nested;
            }
        }
        return null;
    }
}
