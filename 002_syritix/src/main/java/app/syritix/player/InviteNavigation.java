/*
 * Inserts an invite tab into a horizontal navigation strip, directly before the library tab, and
 * can undo the change. update() is meant to be called repeatedly. It locates the strip through the
 * roles map and recreates the tab whenever the strip changes or the tab has been detached. It then
 * gives every visible sibling equal weight, first recording each sibling's original layout in a
 * weak map. dispose() removes the tab and restores those widths, heights and weights.
 */
package app.syritix.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

final class InviteNavigation {
	LinearLayout strip;
	/**
	 * Keys are weak so that detached views are not kept alive. Each view is recorded only when
	 * first seen, so dispose restores the state from before any change.
	 */
	final Map<View, ShortsNavigation.Original> originals = new WeakHashMap<>();
	View button;
	static final class InviteTab extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final OwnerIcons.Shape ownerShape = new OwnerIcons.Shape(4);
		final Path arrow = new Path();
		/**
		 * Cached so update() invalidates the tab only when the ink colour changes.
		 */
		int lastInk;
		InviteTab(Context context) {
			super(context);
			setTag("MIVO_INVITE_TAB");
			setClickable(true);
			setFocusable(true);
			setContentDescription(WatchActions.text("Пригласить друга", "Dostunu dəvət et", "Invite a friend"));
			setOnClickListener(v -> MivoAccess.openInvite(context));
			arrow.moveTo(13.47f, 4.13998f);
			arrow.cubicTo(12.74f, 4.35998f, 12.28f, 5.96f, 12.09f, 7.91f);
			arrow.cubicTo(6.77997f, 7.91f, 2f, 13.4802f, 2f, 20.0802f);
			arrow.cubicTo(4.19f, 14.0802f, 8.99995f, 12.45f, 12.14f, 12.45f);
			arrow.cubicTo(12.34f, 14.21f, 12.79f, 15.6202f, 13.47f, 15.8202f);
			arrow.cubicTo(15.57f, 16.4302f, 22f, 12.4401f, 22f, 9.98006f);
			arrow.cubicTo(22f, 7.52006f, 15.57f, 3.52998f, 13.47f, 4.13998f);
			arrow.close();
		}
		@Override protected void onDraw(Canvas canvas) {
			float scale = getResources().getDisplayMetrics().density;
			ownerShape.draw(canvas, paint, getWidth() / 2f, getHeight() / 2f, 22f * scale, isPressed(), ChromePalette.ink(this), ChromePalette.cutout(this));
		}
	}
	void update(Activity activity, ViewGroup root, Map<View, String> roles) {
		// Find the horizontal strip holding the library tab and the strip child that contains it.
		View library = null; LinearLayout foundStrip = null;
		// Climbs from each library view to the first ancestor whose parent is a horizontal
		// LinearLayout. That ancestor, which is the strip's direct child, becomes library. The
		// labelled break keeps the first match in map iteration order.
		search: for (Map.Entry<View, String> entry : roles.entrySet()) if ("LIBRARY".equals(entry.getValue()) && ShortsNavigation.within(entry.getKey(), root)) { for (View child = entry.getKey(); child.getParent() instanceof View; child = (View) child.getParent()) { View parent = (View) child.getParent(); if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) { library = child; foundStrip = (LinearLayout) parent; break search; } } }
		if (foundStrip == null) return;
		// dispose() restores the previous strip before a new tab is created. The tab takes the
		// library's index, so it lands just before it, with width 0, height MATCH_PARENT and
		// weight 1.
		if (strip != foundStrip || button == null || button.getParent() != foundStrip) { dispose(); strip = foundStrip; button = new InviteTab(activity); int index = strip.indexOfChild(library); strip.addView(button, index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)); }
		int ink = ChromePalette.ink(button); if (((InviteTab) button).lastInk != ink) { ((InviteTab) button).lastInk = ink; button.invalidate(); }
		// Reapplied on every call, so any hiding, fading or offset set on the tab since the last
		// call is undone.
		button.setVisibility(View.VISIBLE); button.setAlpha(1f); button.setTranslationY(0f);
		for (int index = 0; index < strip.getChildCount(); index++) {
			View child = strip.getChildAt(index);
			// Hidden children are left alone and get no weight.
			if (child == button || child.getVisibility() != View.VISIBLE) continue;
			if (!originals.containsKey(child)) originals.put(child, new ShortsNavigation.Original(child));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
			// Layout params are written back only when they differ, which avoids a layout request
			// on every call.
			if (params.width != 0 || params.weight != 1f) { params.width = 0; params.weight = 1f; child.setLayoutParams(params); }
		}
	}

	void dispose() {
		if (button != null && button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
		for (Map.Entry<View, ShortsNavigation.Original> entry : originals.entrySet()) { View child = entry.getKey(); ShortsNavigation.Original original = entry.getValue(); ViewGroup.LayoutParams params = child.getLayoutParams(); params.width = original.width; params.height = original.height; if (params instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) params).weight = original.weight; child.setLayoutParams(params); }
		// Clearing strip and button makes the next update() build a fresh tab.
		originals.clear(); strip = null; button = null;
	}
}
