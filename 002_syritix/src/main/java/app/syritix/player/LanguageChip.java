/*
 * Overlays a language globe and a profile chip on a feed screen, anchored to a small compass or
 * explore control found in the view tree, and opens a dialog that switches the app language among
 * three codes. The host calls update repeatedly to re-locate the anchor, position both overlays in
 * the content FrameLayout and widen the anchor's parent rail so the profile chip fits beside it,
 * then calls dispose to undo all of that. show reads the current language through the Languages
 * object; a choice is saved there and in shared preferences, then applied. restore re-applies the
 * stored choice below API 33.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.LocaleList;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.syritix.web.MivoLanguageStore;

import java.util.Locale;

final class LanguageChip {
	/**
	 * View that draws the globe path centred in its bounds, in the dark-ink colour when light is
	 * set and white otherwise.
	 */
	static final class Globe extends View {
		// Side length of the square the globe path is drawn in.
		static final int SOURCE_SIZE = 58;

		final Path path = GlobePath.create();
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		boolean light;

		Globe(Activity context) {
			super(context);
			setClickable(true);
			setFocusable(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The path is scaled from a SOURCE_SIZE square to 23 dp; at density 2, size is 46 px
			// and scale is 46/58, about 0.79.
			float size = WatchActions.dp(getContext(), 23);
			canvas.save();
			canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
			float scale = size / SOURCE_SIZE;
			canvas.scale(scale, scale);
			// Applied after scaling, so this shift is in path units and moves the path's origin
			// before it is drawn.
			canvas.translate(-19f, -21f);
			paint.setColor(light ? 0xff482078 : 0xffffffff);
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}

	/**
	 * Reads and saves the language code; show relies on read throwing when the language cannot be
	 * loaded.
	 */
	private final PlayerWebDialog.Languages languages;

	private final FeedRailStart start = new FeedRailStart();
	private Globe globe;
	private TextView profile;
	private View target;
	private View rail;
	private Dialog dialog;
	/**
	 * elapsedRealtime deadline before which update reuses the cached target instead of searching
	 * the tree again.
	 */
	private long next;
	/**
	 * The rail's own left padding, captured when the rail is first adopted so it can be restored
	 * exactly.
	 */
	private int railPadding;
	/**
	 * Extra left padding in pixels currently added to the rail; zero when none is applied.
	 */
	private int reserved;

	LanguageChip(PlayerWebDialog.Languages languages) {
		this.languages = languages;
	}

	LanguageChip() {
		this(new DialogLanguage());
	}

	static boolean isExplore(CharSequence text) {
		// Null becomes the empty string, which matches nothing; trimming and ROOT lowercasing make
		// the match ignore case and surrounding spaces.
		text = text == null ? "" : text.toString().trim().toLowerCase(Locale.ROOT);
		return text.equals("explore") || text.equals("навигация")
			|| text.equals("навигатор") || text.equals("обзор")
			|| text.equals("kəşf et") || text.equals("kəşf edin")
			|| text.equals("keşfet");
	}

	/**
	 * Depth-first search returning the first shown view with non-zero width whose content
	 * description passes isExplore; the globe's own subtree is skipped so the overlay never
	 * becomes its own anchor.
	 */
	private View find(View root) {
		if (root == globe) return null;
		if (root.isShown() && isExplore(root.getContentDescription()) && root.getWidth() > 0) return root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View match = find(group.getChildAt(i));
				if (match != null) return match;
			}
		}
		return null;
	}

	/**
	 * Undoes everything update did: restores the rail padding, detaches both overlays, drops the
	 * cached target and closes the dialog. Each step is guarded, so calling it with nothing
	 * attached is harmless.
	 */
	void dispose() {
		start.dispose();
		if (rail != null) {
			rail.setPadding(railPadding, rail.getPaddingTop(), rail.getPaddingRight(), rail.getPaddingBottom());
			rail = null;
			reserved = 0;
		}
		if (profile != null && profile.getParent() instanceof ViewGroup)
			((ViewGroup) profile.getParent()).removeView(profile);
		profile = null;
		if (globe != null && globe.getParent() instanceof ViewGroup)
			((ViewGroup) globe.getParent()).removeView(globe);
		globe = null;
		target = null;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Keeps the overlays attached but gone and restores the rail padding; rail stays referenced
	 * and reserved returns to zero, so the next visible update pads again.
	 */
	private void hide() {
		if (globe != null) globe.setVisibility(View.GONE);
		if (profile != null) profile.setVisibility(View.GONE);
		if (rail != null) {
			rail.setPadding(railPadding, rail.getPaddingTop(), rail.getPaddingRight(), rail.getPaddingBottom());
			reserved = 0;
		}
	}

	private View feedCompass(Activity activity, View root) {
		// Looks the id up by name, in the fallback package too; 0 means no such resource, so no
		// compass is searched for.
		int id = BrowseHeaderPin.id(activity, "filter_bar");
		View bar = id == 0 ? null : root.findViewById(id);
		if (!(bar instanceof ViewGroup) || !bar.isShown()) return null;

		ViewGroup group = (ViewGroup) bar;
		if (group.getChildCount() != 1 || !(group.getChildAt(0) instanceof ViewGroup))
			return null;
		ViewGroup row = (ViewGroup) group.getChildAt(0);
		// The bar must hold exactly one child group whose class name ends in RecyclerView; any
		// other shape yields null and update falls back to find.
		if (!row.getClass().getName().endsWith("RecyclerView")) return null;
		// The compass chip is a small clickable group holding a single icon.
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (!(child instanceof ViewGroup) || !child.isClickable()) continue;
			ViewGroup body = (ViewGroup) child;
			if (body.getChildCount() == 1 && body.getChildAt(0) instanceof ImageView
					&& child.getWidth() <= WatchActions.dp(activity, 60)) return child;
		}
		return null;
	}

	/**
	 * Called repeatedly by the host. The tree search is throttled to once per 700 ms unless the
	 * cached target is null or detached, and every call re-measures the target, so the overlays
	 * follow scrolling and layout changes.
	 */
	void update(Activity activity, View root) {
		start.update(activity, root);
		if (PersistentNavigation.isShortsOpen() || PersistentNavigation.isRegularVideoOpen()) {
			hide();
			return;
		}
		long now = SystemClock.elapsedRealtime();
		if (now >= next || target == null || !target.isAttachedToWindow()) {
			next = now + 700;
			target = feedCompass(activity, root);
			if (target == null) target = find(root);
		}

		Rect bounds = new Rect();
		// Targets larger than 96 by 72 dp are rejected as not being the small chip, and both
		// overlays are hidden.
		if (target == null || !target.getGlobalVisibleRect(bounds)
				|| bounds.width() > WatchActions.dp(activity, 96)
				|| bounds.height() > WatchActions.dp(activity, 72)) {
			hide();
			return;
		}
		// Undo the shift caused by the padding reserved in the rail.
		if (reserved > 0) bounds.offset(-reserved, 0);
		View content = root.findViewById(android.R.id.content);
		// Without a FrameLayout content view there is nothing to overlay on, so nothing is shown
		// or hidden.
		if (!(content instanceof FrameLayout)) return;
		FrameLayout overlay = (FrameLayout) content;
		if (globe == null) {
			globe = new Globe(activity);
			globe.setContentDescription("Azərbaycan / Русский / English");
			globe.setOnClickListener(v -> show(activity));
			overlay.addView(globe, new FrameLayout.LayoutParams(bounds.width(), bounds.height()));
			globe.setElevation(WatchActions.dp(activity, 8));
		}

		int[] location = new int[2];
		// bounds are in window coordinates; subtracting the overlay's window position converts
		// them to the overlay's local X and Y.
		overlay.getLocationInWindow(location);
		ViewGroup.LayoutParams size = globe.getLayoutParams();
		if (size.width != bounds.width() || size.height != bounds.height()) {
			size.width = bounds.width();
			size.height = bounds.height();
			globe.setLayoutParams(size);
		}
		// Decides the light or dark palette for the globe, the profile chip and the dialog.
		globe.light = ChromePalette.light(target);
		globe.setX(bounds.left - location[0]);
		globe.setY(bounds.top - location[1]);
		globe.setVisibility(View.VISIBLE);
		globe.invalidate();

		View nextRail = target.getParent() instanceof ViewGroup ? (View) target.getParent() : null;
		// When the target moves to a different parent, the old rail gets its padding back before
		// the new one's original left padding is recorded.
		if (nextRail != null && nextRail != rail) {
			if (rail != null) {
				rail.setPadding(railPadding, rail.getPaddingTop(), rail.getPaddingRight(), rail.getPaddingBottom());
				reserved = 0;
			}
			rail = nextRail;
			railPadding = rail.getPaddingLeft();
			reserved = 0;
		}

		int profileWidth = WatchActions.dp(activity, 132);
		int gap = WatchActions.dp(activity, 8);
		if (rail == null) {
			if (profile != null) profile.setVisibility(View.GONE);
			return;
		}
		// Make room in the rail for the profile chip placed after the globe.
		if (reserved != profileWidth + gap) {
			reserved = profileWidth + gap;
			rail.setPadding(railPadding + reserved, rail.getPaddingTop(), rail.getPaddingRight(), rail.getPaddingBottom());
		}

		if (profile == null) {
			profile = new TextView(activity);
			profile.setTextSize(14);
			profile.setTypeface(null, Typeface.BOLD);
			profile.setGravity(Gravity.CENTER);
			profile.setOnClickListener(v -> ProfileDialog.show(activity));
			overlay.addView(profile, new FrameLayout.LayoutParams(profileWidth, bounds.height()));
			profile.setElevation(WatchActions.dp(activity, 8));
		}
		// The label follows the first configured locale, not the stored choice; any language other
		// than az or ru gets the English text.
		String language = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
		profile.setText(language.equals("az") ? "Mənim hesabım" : language.equals("ru")
			? "Мой профиль" : "My profile");
		profile.setTextColor(globe.light ? 0xff482078 : 0xffeee5ff);
		profile.setBackground(background(globe.light ? 0xffeee6f7 : 0xff302039, 0xff72508f,
			WatchActions.dp(activity, 10)));
		// The chip starts one gap to the right of the globe's shifted bounds, inside the space the
		// rail padding freed.
		profile.setX(bounds.right + gap - location[0]);
		profile.setY(bounds.top - location[1]);
		profile.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams width = profile.getLayoutParams();
		if (width.height != bounds.height()) {
			width.height = bounds.height();
			profile.setLayoutParams(width);
		}
	}

	/**
	 * Rounded rectangle with the given fill and radius; a transparent stroke skips the 1 px border
	 * entirely.
	 */
	static GradientDrawable background(int fill, int stroke, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(radius);
		if (stroke != Color.TRANSPARENT) drawable.setStroke(1, stroke);
		return drawable;
	}

	void show(Activity activity) {
		// Prevents stacking a second dialog over one already showing.
		if (dialog != null && dialog.isShowing()) return;
		String current;
		try {
			// If the current language cannot be read, a toast is shown and no dialog opens.
			current = languages.read(activity);
		} catch (Exception ignored) {
			Toast.makeText(activity, "Language unavailable. Please try again.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Without a globe the dark palette is used.
		boolean light = globe != null && globe.light;
		int panel = light ? 0xfffaf8ff : 0xff17131f;
		int stroke = light ? 0xffded5eb : 0xff41334f;
		int ink = light ? 0xff17131f : 0xfff7f4ff;
		int muted = light ? 0xff6d627c : 0xffaaa1bb;

		Dialog opened = dialog = new Dialog(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = WatchActions.dp(activity, 24);
		content.setPadding(pad, pad, pad, pad);
		content.setBackground(background(panel, stroke, WatchActions.dp(activity, 26)));

		TextView title = new TextView(activity);
		title.setText(current.equals("az") ? "Dil seçimi" : current.equals("ru")
			? "Язык приложения" : "App language");
		title.setTextColor(ink);
		title.setTextSize(23);
		title.setTypeface(null, Typeface.BOLD);
		content.addView(title);
		TextView subtitle = new TextView(activity);
		subtitle.setText("Azərbaycan · Русский · English");
		subtitle.setTextColor(muted);
		subtitle.setTextSize(13);
		subtitle.setPadding(0, WatchActions.dp(activity, 8), 0, WatchActions.dp(activity, 20));
		content.addView(subtitle);

		String[] codes = {"az", "ru", "en"};
		String[] labels = {"Azərbaycan", "Русский", "English"};
		for (int i = 0; i < codes.length; i++) {
			String language = codes[i];
			// Marks only the option equal to the current code; an unrecognised current value
			// leaves all three unmarked.
			boolean selected = language.equals(current);
			TextView option = new TextView(activity);
			option.setText(labels[i] + (selected ? "     ✓" : ""));
			option.setTextSize(18);
			option.setTextColor(ink);
			option.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			option.setGravity(Gravity.CENTER_VERTICAL);
			option.setPadding(WatchActions.dp(activity, 18), 0, WatchActions.dp(activity, 18), 0);
			option.setBackground(background(selected ? (light ? 0xffece1fc : 0xff362147) : (light ? 0xfff0edf5 : 0xff211c2a),
				selected ? 0xff9760d4 : Color.TRANSPARENT,
				WatchActions.dp(activity, 16)));
			LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				WatchActions.dp(activity, 60));
			row.bottomMargin = WatchActions.dp(activity, 10);
			content.addView(option, row);
			option.setOnClickListener(v -> {
				try {
					// Picking the language already in use just closes the dialog. Otherwise the
					// choice is saved through languages, then committed synchronously under the
					// key restore reads, and only then applied; a failure at any step keeps the
					// dialog open and shows a toast.
					if (!language.equals(current)) {
						languages.save(activity, language);
						activity.getSharedPreferences("mivo_player_language", Context.MODE_PRIVATE)
							.edit().putString("selected", language).commit();
						apply(activity, language);
					}
					opened.dismiss();
				} catch (Exception ignored) {
					Toast.makeText(activity, current.equals("ru")
						? "Не удалось сменить язык. Повторите попытку."
						: "Could not change language. Please retry.", Toast.LENGTH_LONG).show();
				}
			});
		}
		dialog.setContentView(content);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams parameters = window.getAttributes();
			parameters.dimAmount = 0.65f;
			window.setAttributes(parameters);
			// Example: at density 2 on a 720 px wide screen, 720 - 64 = 656 is smaller than 840,
			// so the dialog is 656 px wide.
			window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - WatchActions.dp(activity, 32), WatchActions.dp(activity, 420)),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		dialog.show();
		// The same width is set again once the dialog is shown, so it holds for the displayed
		// window.
		if (window != null) window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - WatchActions.dp(activity, 32), WatchActions.dp(activity, 420)),
			ViewGroup.LayoutParams.WRAP_CONTENT);
		content.setAlpha(0f);
		content.setTranslationY(WatchActions.dp(activity, 14));
		content.animate().alpha(1f).translationY(0f).setDuration(220).start();
	}

	/**
	 * From API 33 the system LocaleManager stores and applies the per-app locale. Earlier versions
	 * change the default locale and both the activity and application resources, then recreate the
	 * activity so its views reload with the new strings.
	 */
	static void apply(Activity activity, String language) {
		MivoLanguageStore.requireSupported(language);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.getSystemService(LocaleManager.class)
				.setApplicationLocales(LocaleList.forLanguageTags(language));
			return;
		}
		Locale locale = Locale.forLanguageTag(language);
		Locale.setDefault(locale);
		Configuration configuration = new Configuration(activity.getResources().getConfiguration());
		configuration.setLocales(new LocaleList(locale));
		activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
		activity.getApplicationContext().getResources().updateConfiguration(configuration,
			activity.getResources().getDisplayMetrics());
		activity.recreate();
	}

	static void restore(Activity activity) {
		// On API 33 and later the system keeps the app locale, so nothing is re-applied here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
		String language = activity.getSharedPreferences("mivo_player_language", Context.MODE_PRIVATE)
			.getString("selected", null);
		// No stored choice means the device configuration is left untouched. Unlike apply, this
		// does not recreate the activity.
		if (language == null) return;
		Locale locale = Locale.forLanguageTag(language);
		Locale.setDefault(locale);
		Configuration configuration = new Configuration(activity.getResources().getConfiguration());
		configuration.setLocales(new LocaleList(locale));
		activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
		activity.getApplicationContext().getResources().updateConfiguration(configuration,
			activity.getResources().getDisplayMetrics());
	}
}
