/*
 * Overlays two extra player controls on a native toolbar row that is found by scanning for its
 * share and more-actions buttons, and keeps them aligned frame by frame. update() finds the row
 * through locate(), adds the controls to the host frame and registers a pre-draw listener on the
 * window's decor view. On every frame, onPreDraw() re-finds the row if needed, shifts the two
 * native cells left of share by Row.offset, hides the cells after them and positions and clips the
 * controls over the freed slots. hide() undoes all of this and must run before the host or anchor
 * is dropped, because the native edits are only reverted through the changed map.
 */
package app.syritix.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Draws and places the two player controls over the free part of the native
 * toolbar row.
 */
public final class WatchActions implements ViewTreeObserver.OnPreDrawListener {
	/**
	 * Kind codes for Action; they match the values kindForLabel() returns, so find() stores them
	 * at index kind - 1.
	 */
	static final int OFFLINE = 1, TIMER = 2;
	/**
	 * Original state of every native cell this class has shifted or hidden, keyed by view
	 * identity, so restoreNative() can put each one back.
	 */
	private final IdentityHashMap<View, NativeState> changed = new IdentityHashMap<>();
	/**
	 * Scratch rectangles, points and matrix reused on every pre-draw pass, so placing the controls
	 * allocates nothing per frame.
	 */
	private final Rect visibleArea = new Rect(), hostArea = new Rect(), targetArea = new Rect();
	private final Rect clip = new Rect(), oldClip = new Rect();
	private final int[] position = new int[2], hostPosition = new int[2];
	private final Matrix transform = new Matrix();
	private final float[] origin = new float[2];
	private Action offline, timer;
	private WeakReference<Activity> activity;
	private ViewTreeObserver observer;
	private View anchor;
	private FrameLayout host;
	private Row row;
	
	/**
	 * Picks the Azerbaijani string for "az", the Russian one for "ru", and the English one for any
	 * other default language.
	 */
	static String text(String ru, String az, String en) {
		String language = Locale.getDefault().getLanguage();
		return language.equals("az") ? az : language.equals("ru") ? ru : en;
	}
	
	/**
	 * Converts dp to pixels and rounds, e.g. 72 dp at density 2.75 gives 198 px.
	 */
	static int dp(Context c, float v) {
		return Math.round(v * c.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Returns 1 for share labels, 2 for more-actions labels and -1 otherwise, after trimming and
	 * lower-casing with the root locale so matching does not depend on the device language.
	 */
	static int kindForLabel(CharSequence c) {
		if (c == null)
			return -1;
		String l = c.toString().trim().toLowerCase(Locale.ROOT);
		if (l.equals("поделиться") || l.equals("share") ||
		    l.equals("paylaş") || l.equals("paylaşın") || l.equals("id.video.share.button"))
			return 1;
		if (l.equals("другие действия") || l.equals("дополнительные действия") ||
		    l.equals("more actions") || l.equals("more options") || l.equals("more") ||
		    l.equals("digər əməliyyatlar") || l.equals("digər seçimlər") ||
		    l.equals("digər variantlar") || l.equals("digər fəaliyyətlər"))
			return 2;
		return -1;
	}
	
	private static CharSequence description(View v) {
		CharSequence d = v.getContentDescription();
		if (d != null && d.length() > 0)
			return d;
		// Views that are not clickable are skipped before the more costly accessibility lookup.
		if (!v.isClickable())
			return null;
		AccessibilityNodeInfo i = v.createAccessibilityNodeInfo();
		if (i == null)
			return null;
		try {
			return i.getContentDescription();
		} finally {
			// The node info is recycled even when reading it throws.
			i.recycle();
		}
	}
	
	/**
	 * Depth-first search that keeps the first match of each kind. A candidate must be clickable,
	 * have a width above zero and be at most 72 dp on both sides.
	 */
	private static void find(View v, View[] r) {
		if (v.isClickable() && v.getWidth() > 0 &&
		    v.getWidth() <= dp(v.getContext(), 72) &&
		    v.getHeight() <= dp(v.getContext(), 72)) {
			int kind = kindForLabel(description(v));
			if (kind >= 0 && r[kind - 1] == null)
				r[kind - 1] = v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i)
				find(g.getChildAt(i), r);
		}
	}
	
	/**
	 * Walks up from v and returns the ancestor whose parent is g, or null if g is not above v.
	 */
	private static View directChild(ViewGroup g, View v) {
		while (v != null) {
			if (v.getParent() == g)
				return v;
			if (v.getParent() instanceof View)
				v = (View) v.getParent();
			else
				v = null;
		}
		return null;
	}
	
	/**
	 * Walks up from the share button to the first ancestor whose children form the expected row.
	 * The two cells left of share must be top-aligned within 1 px, lie fully between insert and
	 * share's left edge, and add up to exactly two units. The span from insert to the more
	 * button's right edge must be 4 to 8 units. Example: share at left 196 with unit 48 gives
	 * insert 100.
	 */
	static Row locate(View anywhereInPlayer) {
		View[] actions = new View[2];
		find(anywhereInPlayer, actions);
		if (actions[0] == null || actions[1] == null)
			return null;
		for (ViewParent p = actions[0].getParent(); p instanceof ViewGroup; p = p.getParent()) {
			ViewGroup v = (ViewGroup) p;
			View first = directChild(v, actions[0]);
			View last = directChild(v, actions[1]);
			if (first == null || last == null || first == last)
				continue;
			int u = first.getWidth(), h = first.getHeight();
			int insert = first.getLeft() - 2 * u;
			int like = first.getLeft();
			int three = last.getRight();
			if (u <= 0 || u > dp(v.getContext(), 72) || h <= 0 || h > dp(v.getContext(), 72) ||
			    insert < 0 || three - insert < 4 * u || three - insert > 8 * u)
				continue;
			int expectedShare = 0;
			boolean aligned = true;
			for (int i = 0; i < v.getChildCount(); ++i) {
				View child = v.getChildAt(i);
				if (child.getRight() <= insert || child.getLeft() >= like)
					continue;
				if (child.getLeft() < insert || child.getRight() > like ||
				    Math.abs(child.getTop() - first.getTop()) > 1) {
					aligned = false;
					break;
				}
				expectedShare += child.getWidth();
			}
			if (!aligned || expectedShare != 2 * u) {
				// The search never climbs past the view it started from.
				if (v == anywhereInPlayer)
					break;
				continue;
			}
			return new Row(v, actions[0], insert, u, first.getTop(), h, three);
		}
		return null;
	}

	/**
	 * Looser search that needs only the share button. It accepts either one wide cell of 1.6 to 4
	 * units directly before share, taken as a combined pair, or two cells of about one unit each
	 * (0.65 to 1.4 units).
	 */
	static Row locateLite(View anywhereInPlayer) {
		View[] actions = new View[2];
		find(anywhereInPlayer, actions);
		View anchor = actions[0];
		if (anchor == null)
			return null;
		for (ViewParent p = anchor.getParent(); p instanceof ViewGroup; p = p.getParent()) {
			ViewGroup v = (ViewGroup) p;
			View first = directChild(v, anchor);
			if (first == null || first.getWidth() == 0 || first.getHeight() == 0)
				continue;
			int u = first.getWidth(), start = first.getLeft(), top = first.getTop();
			if (u > dp(v.getContext(), 72) || first.getHeight() > dp(v.getContext(), 72))
				continue;
			View previous = preceding(v, first, start, top);
			if (previous != null && previous.getWidth() >= 1.6f * u &&
			    previous.getWidth() <= 4f * u)
				return new Row(v, actions[0], previous.getLeft(), u, top,
				    first.getHeight(), first.getRight(),
				    previous.getWidth() - u, u);
			View last = previous == null ? null : preceding(v, previous, previous.getLeft(), top);
			if (last != null && previous.getWidth() >= .65f * u &&
			    previous.getWidth() <= 1.4f * u && last.getWidth() >= .65f * u &&
			    last.getWidth() <= 1.4f * u)
				return new Row(v, actions[0], last.getLeft(), u, top,
				    first.getHeight(), first.getRight(),
				    previous.getLeft() - last.getLeft(), previous.getWidth());
			if (v == anywhereInPlayer)
				break;
		}
		return null;
	}

	/**
	 * Returns the visible child whose right edge is nearest to start, provided it ends no more
	 * than 6 dp before start and its top is within 6 dp of the given top.
	 */
	private static View preceding(ViewGroup v, View first, int start, int top) {
		int margin = dp(v.getContext(), 6), best = Integer.MIN_VALUE;
		View result = null;
		for (int i = 0; i < v.getChildCount(); ++i) {
			View c = v.getChildAt(i);
			if (c == first || c.getVisibility() != View.VISIBLE || c.getWidth() <= 0 ||
			    Math.abs(c.getTop() - top) > margin || c.getRight() > start ||
			    start - c.getRight() > margin)
				continue;
			if (c.getRight() > best) {
				best = c.getRight();
				result = c;
			}
		}
		return result;
	}
	
	/**
	 * Starts or refreshes the overlay. A missing or hidden anchor, or any screen other than a
	 * regular video, tears everything down. A new anchor or host also resets state first, so stale
	 * controls and native edits are not kept.
	 */
	void update(Activity a, FrameLayout parent, View youtubeAnchor, String video) {
		if (youtubeAnchor == null || !youtubeAnchor.isShown() ||
		    !PersistentNavigation.isRegularVideoOpen() || PersistentNavigation.isShortsOpen()) {
			hide();
			return;
		}
		if (anchor != youtubeAnchor || host != parent) {
			hide();
			anchor = youtubeAnchor;
			host = parent;
		}
		activity = new WeakReference<>(a);
		ViewTreeObserver current = a.getWindow().getDecorView().getViewTreeObserver();
		// The listener moves to the current decor view observer, because a saved observer can
		// belong to an old window.
		if (observer != current) {
			if (observer != null && observer.isAlive())
				observer.removeOnPreDrawListener(this);
			observer = current;
			observer.addOnPreDrawListener(this);
		}
		discover();
		ensureControls(a);
		place(a);
		if (offline != null)
			offline.invalidate();
		if (timer != null)
			timer.invalidate();
	}
	
	/**
	 * A failed search keeps the previous row. Native edits are restored only when a different row
	 * view is found.
	 */
	private void discover() {
		if (anchor == null)
			return;
		Row found = locate(anchor);
		if (found == null)
			return;
		if (row != null && row.view != found.view)
			restoreNative();
		row = found;
	}
	
	/**
	 * Each control is created once, sized to one row cell and given elevation so it draws above
	 * the native row.
	 */
	private void ensureControls(Activity a) {
		if (host == null || row == null)
			return;
		if (offline == null) {
			offline = new Action(a, OFFLINE);
			host.addView(offline, new FrameLayout.LayoutParams(row.unit, row.height));
			offline.setElevation(dp(a, 7));
		}
		if (timer == null) {
			timer = new Action(a, TIMER);
			host.addView(timer, new FrameLayout.LayoutParams(row.unit, row.height));
			timer.setElevation(dp(a, 7));
		}
	}
	
	/**
	 * Always returns true so the frame is still drawn. A destroyed or finishing activity hides
	 * everything here, without waiting for another update().
	 */
	@Override public boolean onPreDraw() {
		Activity a = activity == null ? null : activity.get();
		if (a == null || a.isDestroyed() || a.isFinishing()) {
			hide();
			return true;
		}
		if (row == null || row.view.getParent() == null || !row.view.isShown() ||
		    !inside(row.view, anchor)) {
			discover();
			ensureControls(a);
		}
		place(a);
		return true;
	}
	
	/**
	 * Ancestor check that also counts child == parent as inside.
	 */
	private static boolean inside(View child, View parent) {
		View current = child;
		while (current != null) {
			if (current == parent)
				return true;
			if (current.getParent() instanceof View)
				current = (View) current.getParent();
			else
				current = null;
		}
		return false;
	}

	private void restoreNative() {
		for (Map.Entry<View, NativeState> entry : changed.entrySet())
			entry.getValue().restore(entry.getKey());
		changed.clear();
	}

	/**
	 * Entries whose view has left the row are restored and dropped first. Then every cell starting
	 * at or after row.start is handled: cells ending within two units of the start are shifted
	 * right by the offset, and later visible cells are made invisible.
	 */
	private void keepNativeLayout() {
		for (Iterator<Map.Entry<View, NativeState>> entries = changed.entrySet().iterator();
		     entries.hasNext(); ) {
			Map.Entry<View, NativeState> entry = entries.next();
			if (entry.getKey().getParent() != row.view) {
				entry.getValue().restore(entry.getKey());
				entries.remove();
			}
		}
		// End of the two slots kept for native cells, e.g. start 100 and unit 48 give 300.
		int boundary = row.start + 2 * row.unit;
		for (int i = 0; i < row.view.getChildCount(); ++i) {
			View child = row.view.getChildAt(i);
			if (child.getRight() <= row.start || child.getLeft() < row.start)
				continue;
			NativeState state = changed.get(child);
			if (state == null) {
				state = new NativeState(child);
				changed.put(child, state);
			}
			if (child.getRight() <= boundary) {
				// When the row changes the translation itself, take that as the
				// new native position.
				if (state.translated &&
				    Math.abs(child.getTranslationX() - state.last) > .001f)
					state.translation = child.getTranslationX();
				float desired = state.translation + row.offset;
				if (Math.abs(child.getTranslationX() - desired) > .001f)
					child.setTranslationX(desired);
				state.last = desired;
				state.translated = true;
			} else if (child.getVisibility() != View.GONE) {
				// Cells past the two freed slots are made invisible; GONE cells stay untouched.
				state.hidden = true;
				if (child.getVisibility() != View.INVISIBLE)
					child.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Works out the window area where the controls may show: the overlap of the anchor and the
	 * host, only in portrait, with its top pushed below the watch_player view if one is shown.
	 */
	private void place(Activity a) {
		boolean visible = anchor != null && host != null && row != null &&
		    anchor.getParent() != null && row.view.getParent() != null &&
		    anchor.isShown() && row.view.isShown() && host.isShown() &&
		    PersistentNavigation.isRegularVideoOpen() &&
		    !PersistentNavigation.isShortsOpen() &&
		    a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (visible)
			visible = anchor.getGlobalVisibleRect(visibleArea) &&
			    host.getGlobalVisibleRect(hostArea) &&
			    visibleArea.intersect(hostArea);
		if (visible) {
			// Keep the controls below the player view.
			View chrome = a.findViewById(BrowseHeaderPin.id(a, "watch_player"));
			if (chrome != null && chrome.isShown()) {
				chrome.getLocationInWindow(position);
				visibleArea.top = Math.max(visibleArea.top,
				    position[1] + chrome.getHeight());
				visible = !visibleArea.isEmpty();
			}
		}
		// Native cells are kept shifted even when the controls are hidden, so the row layout does
		// not jump while visibility changes.
		if (row != null && row.view.getParent() != null)
			keepNativeLayout();
		if (!visible) {
			if (offline != null)
				offline.setVisibility(View.GONE);
			if (timer != null)
				timer.setVisibility(View.GONE);
			return;
		}
		position(offline, 2);
		position(timer, 3);
	}
	
	/**
	 * Places a control at slot index after the shifted cells. Its x is start + offset + index *
	 * unit in row coordinates, e.g. 100 + 24 + 2 * 48 = 220, then mapped through the row's and
	 * host's transforms into host coordinates.
	 */
	private void position(Action action, int index) {
		if (action == null)
			return;
		ViewGroup.LayoutParams p = action.getLayoutParams();
		if (p.width != row.unit || p.height != row.height) {
			p.width = row.unit;
			p.height = row.height;
			action.setLayoutParams(p);
		}
		// Lays the view out at once when its size is stale, so the clip and drawing use the new
		// size in this same frame.
		if (action.getWidth() != row.unit || action.getHeight() != row.height)
			action.layout(action.getLeft(), action.getTop(),
			    action.getLeft() + row.unit, action.getTop() + row.height);
		transform.reset();
		row.view.transformMatrixToGlobal(transform);
		host.transformMatrixToLocal(transform);
		origin[0] = row.start + row.offset + index * row.unit - row.view.getScrollX();
		origin[1] = row.top - row.view.getScrollY();
		transform.mapPoints(origin);
		action.setX(origin[0]);
		action.setY(origin[1]);
		host.getLocationInWindow(hostPosition);
		// The control's rectangle in the window, used to cut it down to the visible area.
		targetArea.set(Math.round(origin[0]) + hostPosition[0],
		    Math.round(origin[1]) + hostPosition[1],
		    Math.round(origin[0]) + hostPosition[0] + row.unit,
		    Math.round(origin[1]) + hostPosition[1] + row.height);
		clip.set(targetArea);
		if (!clip.intersect(visibleArea)) {
			action.setVisibility(View.GONE);
			return;
		}
		// The clip is moved into the control's own coordinates, and it is only set when it
		// changes, because setting clip bounds invalidates the view.
		clip.offset(-targetArea.left, -targetArea.top);
		// Clip the button to the visible part of the row.
		if (!action.getClipBounds(oldClip) || !clip.equals(oldClip))
			action.setClipBounds(clip);
		action.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes the listener, restores every native cell, detaches both controls and clears all
	 * references. After this the overlay does nothing until update() runs again.
	 */
	void hide() {
		if (observer != null && observer.isAlive())
			observer.removeOnPreDrawListener(this);
		observer = null;
		activity = null;
		restoreNative();
		View[] views = {offline, timer};
		for (View v : views)
			if (v != null && v.getParent() instanceof ViewGroup)
				((ViewGroup) v.getParent()).removeView(v);
		offline = null;
		timer = null;
		row = null;
		anchor = null;
		host = null;
	}
	
	void dispose() {
		hide();
	}
	/**
	 * Stores a cell's original visibility and translation. restore() undoes a change only while
	 * the view still holds the value this class set, so changes made later by the row itself are
	 * kept.
	 */
	private static final class NativeState {
		final int visibility;
		boolean hidden, translated;
		float translation, last;
		NativeState(View view) {
			visibility = view.getVisibility();
			last = translation = view.getTranslationX();
		}
		void restore(View view) {
			if (hidden && view.getVisibility() == View.INVISIBLE)
				view.setVisibility(visibility);
			if (translated && Math.abs(view.getTranslationX() - last) < .001f)
				view.setTranslationX(translation);
		}
	}
	/**
	 * Geometry of the found row in row-local pixels: the start of the two native slots, the cell
	 * unit, the top and height, and the offset that centres four units in the available span.
	 */
	static final class Row {
		final View share;
		final ViewGroup view;
		final int start, unit, top, height;
		final int likeWidth, dislikeWidth;
		final float offset;
		Row(ViewGroup v, View share, int start, int unit, int top, int height, int right) {
			this(v, share, start, unit, top, height, right, unit, unit);
		}
		Row(ViewGroup v, View share, int start, int unit, int top, int height, int right,
		    int likeWidth, int dislikeWidth) {
			view = v;
			this.share = share;
			this.start = start;
			this.unit = unit;
			this.top = top;
			this.height = height;
			// Half of the spare width, never negative, e.g. (340 - 100 - 4 * 48) / 2 = 24.
			offset = Math.max(0, (right - start - 4 * unit) / 2f);
			this.likeWidth = likeWidth;
			this.dislikeWidth = dislikeWidth;
		}
	}
	/**
	 * One overlay control. A click opens the sleep timer or saves the video offline, and a long
	 * press on the offline control opens the offline screen.
	 */
	static final class Action extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final int kind;
		Action(Activity a, int kind) {
			super(a);
			this.kind = kind;
			setContentDescription(kind == TIMER ? text("Таймер сна", "Yuxu taymeri", "Sleep timer")
			    : text("Сохранить клип в офлайн", "Klipi oflayn saxla", "Save video offline"));
			setClickable(true);
			setFocusable(true);
			setTag(kind == TIMER ? "MIVO_SLEEP_TIMER" : "MIVO_SAVE_OFFLINE");
			setOnClickListener(v -> {
				if (kind == TIMER)
					SleepTimer.show(a);
				else
					InlineDownloads.saveOffline(a);
			});
			if (kind == OFFLINE)
				setOnLongClickListener(v -> {
					MivoAccess.openOffline(a);
					return true;
				});
		}
		/**
		 * A down event outside the clip bounds is refused, so the clipped-off part of the control
		 * does not take taps and the whole gesture passes to the views below.
		 */
		@Override public boolean dispatchTouchEvent(MotionEvent event) {
			Rect clip = getClipBounds();
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN && clip != null &&
			    !clip.contains((int) event.getX(), (int) event.getY()))
				return false;
			return super.dispatchTouchEvent(event);
		}
		/**
		 * Reads the offline progress on every draw, so invalidate() is enough to refresh it. The
		 * icon is picked by kind and by saved state.
		 */
		@Override protected void onDraw(Canvas canvas) {
			float density = getResources().getDisplayMetrics().density;
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			Bundle progress = kind == OFFLINE ? InlineDownloads.offlineProgress(getContext())
			    : null;
			MivoIcons.draw(canvas,
			    kind == TIMER ? 6 :
			    progress.getBoolean("saved") ? 1 : 5,
			    cx, cy, 23 * density);
			if (kind == OFFLINE && progress.getBoolean("busy")) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.5f * density);
				paint.setColor(0xFFBD8BF4);
				float inset = 17 * density;
				// The arc starts at the top and sweeps progress * 3.6 degrees, e.g. 50 gives 180
				// degrees, with at least 8 degrees so a download that has just started still
				// shows.
				canvas.drawArc(cx - inset, cy - inset, cx + inset, cy + inset,
				    -90,
				    Math.max(8f, progress.getFloat("progress") * 3.6f),
				    false, paint);
			}
			// A small dot at the upper right shows while the sleep timer is running.
			if (kind == TIMER && SleepTimer.active()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFFB684EE);
				canvas.drawCircle(cx + 13 * density, cy - 12 * density, 2 * density, paint);
			}
		}
	}
}
