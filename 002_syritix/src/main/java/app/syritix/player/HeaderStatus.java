/*
 * Draws a small header badge: a vector "TRIAL" ribbon or a PRO logo bitmap, placed horizontally
 * around a centre the caller supplies. refresh() is polled and reads header state from MivoAccess
 * at most once a second. It subtracts the time that has passed since the state's anchor and
 * decides whether the badge is active; onDraw draws nothing while it is inactive. The PRO logo is
 * decoded once from assets, its dark background keyed to transparency and cropped, and a second
 * variant is kept for light palettes. Static helpers format dates in the Asia/Baku zone and build
 * localized "time left" phrases.
 */
package app.syritix.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class HeaderStatus extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path shape = new Path();
	private String status = "", language = "ru";
	boolean active;
	private String signature = "";
	private String[] cards = new String[0];
	private String[] compactCards = new String[0];
	/**
	 * nextRefresh starts at 0, so the first refresh() always reads the state.
	 */
	private long started = SystemClock.elapsedRealtime(), nextRefresh;
	private Bitmap proBitmap, proLightBitmap;
	private boolean proBitmapLoaded;
	/**
	 * A negative value means no centre was given; onDraw then aligns the badge to the right edge.
	 */
	private float badgeCenter = -1f;
	HeaderStatus(Context context) {
		super(context);
		setTag("MIVO_ACCESS_REMAINING");
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		setClickable(false);
	}

	/**
	 * Redraws only on a real change, so repeated layout passes with the same centre cost nothing.
	 */
	void setBadgeCenter(float value) {
		if (badgeCenter != value) {
			badgeCenter = value;
			invalidate();
		}
	}

	static String date(long millis, String language) {
		SimpleDateFormat format = new SimpleDateFormat("d MMMM", Locale.forLanguageTag(language));
		format.setTimeZone(TimeZone.getTimeZone("Asia/Baku"));
		return format.format(new Date(millis));
	}

	private static String shortDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("Asia/Baku"));
		return format.format(new Date(millis));
	}

	/**
	 * Deltas of zero or less give an empty string, and non-compact deltas of a day or more go to
	 * HeaderChrome.remaining. Anything else is counted in whole hours from one hour up, otherwise
	 * in minutes.
	 */
	static String time(long delta, String language, boolean compact) {
		if (delta <= 0) return "";
		if (!compact && delta >= 86_400_000L) return HeaderChrome.remaining(delta, language);
		boolean hours = delta >= 3_600_000L;
		// This is ceiling division with a floor of 1. For example, 5,400,000 ms (90 min) becomes
		// (5,400,000 + 3,599,999) / 3,600,000 = 2 hours, and 30 s becomes 1 minute.
		long value = Math.max(1, (delta + (hours ? 3_600_000L : 60_000L) - 1) / (hours ? 3_600_000L : 60_000L));
		if (language.equals("az")) return value + (hours ? " saat qalıb" : " dəqiqə qalıb");
		// Every language other than az and ru falls back to English.
		if (!language.equals("ru")) return value + (hours ? (value == 1 ? " hour left" : " hours left") : (value == 1 ? " minute left" : " minutes left"));
		// Russian plural forms: a number ending in 1 but not 11 is singular, and one ending in 2–4
		// but not 12–14 is paucal. Everything else takes the genitive plural, so 21 gives "час",
		// 23 gives "часа" and 13 gives "часов".
		long mod10 = value % 10L, mod100 = value % 100L; String word = hours ? (mod10 == 1 && mod100 != 11 ? "час" : mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14) ? "часа" : "часов") : (mod10 == 1 && mod100 != 11 ? "минута" : mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14) ? "минуты" : "минут");
		// The verb agrees with the noun: "Осталась 21 минута", "Остался 1 час", "Осталось 5
		// минут".
		return (mod10 == 1 && mod100 != 11 ? (hours ? "Остался " : "Осталась ") : "Осталось ") + value + " " + word;
	}

	/** The time-left card shown beside the badge; none once no time is left. */
	static String[] texts(String language, long remaining, long trialEnd, long proEnd, long anchor, String status) {
		String text = time(remaining, language, false);
		return text.isEmpty() ? new String[0] : new String[] {text};
	}

	/**
	 * Between reads it returns the cached flag without invalidating.
	 */
	boolean refresh() {
		long elapsed = SystemClock.elapsedRealtime();
		if (elapsed < nextRefresh) return active;
		nextRefresh = elapsed + 1_000L;

		Bundle state = MivoAccess.headerState();
		long anchor = state.getLong("anchor");
		// The remaining time was measured at anchor, an elapsedRealtime timestamp, so the gap
		// since then is subtracted. For example, remaining 10,000 with anchor 1,000 and now 4,000
		// gives 7,000. A future anchor adds nothing, and the result never drops below 0.
		long remaining = Math.max(0, state.getLong("remaining") - Math.max(0, elapsed - anchor));
		status = state.getString("status", "");
		language = MivoAccess.headerLanguage();
		cards = texts(language, remaining, 0, 0, anchor, status);
		String compact = time(remaining, language, true);
		compactCards = compact.isEmpty() ? new String[0] : new String[] {compact};
		// Only a running trial or pro period shows the badge.
		active = remaining > 0 && (status.equals("TRIAL") || status.equals("PRO"));
		// Mirrors the status for accessibility and clears it while hidden.
		setContentDescription(active ? status : "");
		invalidate();
		return active;
	}

	/**
	 * Draws a darker fold triangle at the lower left, then the main quadrilateral over it, then
	 * centred bold white text. Every point is a fraction of the box, so the ribbon scales with it.
	 */
	private void trial(Canvas canvas, float x, float y, float width, float height) {
		// The paint is shared with onDraw's text measuring, so any shader and typeface state is
		// reset here.
		paint.setShader(null);
		paint.setColor(0xffb40038);
		shape.reset();
		shape.moveTo(x, y + height * 0.78f);
		shape.lineTo(x + width * 0.28f, y + height);
		shape.lineTo(x + width * 0.23f, y + height * 0.70f);
		shape.close();
		canvas.drawPath(shape, paint);

		paint.setColor(0xffff0751);
		shape.reset();
		shape.moveTo(x + width * 0.13f, y);
		shape.lineTo(x + width * 0.94f, y);
		shape.lineTo(x + width, y + height * 0.90f);
		shape.lineTo(x, y + height * 0.75f);
		shape.close();
		canvas.drawPath(shape, paint);

		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		paint.setTextSize(height * .56f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("TRIAL", x + width * .52f, y + height * .59f, paint);
	}

	/**
	 * The flag is set before the asset is opened. A missing or undecodable file is therefore tried
	 * only once, and the PRO badge then stays blank.
	 */
	private void loadPro() {
		if (proBitmapLoaded) return;
		proBitmapLoaded = true;
		try (InputStream stream = getContext().getAssets().open("mivo-pro-badge.png")) {
			Bitmap source = BitmapFactory.decodeStream(stream);
			if (source == null) return;
			int[] pixels = new int[source.getWidth() * source.getHeight()];
			source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
			int left = source.getWidth(), top = source.getHeight(), right = 0, bottom = 0;
			// Turn the dark background transparent and find the bounds of the visible logo.
			for (int y = 0; y < source.getHeight(); y++) {
				for (int x = 0; x < source.getWidth(); x++) {
					int index = y * source.getWidth() + x;
					int pixel = pixels[index];
					int brightness = Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel)));
					// Alpha ramps up with brightness: below 48 it is transparent, from 48 to 96 it
					// rises linearly, and above that it is opaque. Brightness 72 gives 24 × 255 /
					// 48 = 127.
					int alpha = brightness < 48 ? 0 : Math.min(255, (brightness - 48) * 255 / 48);
					pixels[index] = (alpha << 24) | (pixel & 0x00ffffff);
					// Only pixels above half opacity count toward the crop, so faint fringes are
					// trimmed.
					if (alpha > 128) {
						left = Math.min(left, x); right = Math.max(right, x);
						top = Math.min(top, y); bottom = Math.max(bottom, y);
					}
				}
			}
			// The visible area must span more than one pixel on both axes; otherwise no logo is
			// produced.
			if (right > left && bottom > top) {
				Bitmap transparent = Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
				// right and bottom are inclusive, hence the +1.
				proBitmap = Bitmap.createBitmap(transparent, left, top, right - left + 1, bottom - top + 1);
				// A crop that covers the whole image can return the same bitmap, so the source is
				// recycled only when it differs.
				if (transparent != proBitmap) transparent.recycle();
				int[] lightPixels = new int[proBitmap.getWidth() * proBitmap.getHeight()];
				proBitmap.getPixels(lightPixels, 0, proBitmap.getWidth(), 0, 0, proBitmap.getWidth(), proBitmap.getHeight());
				// The light variant paints the left part of the logo black, keeping its alpha.
				float splitX = proBitmap.getWidth() * .64f;
				// Clearing the RGB bits keeps each pixel's alpha, so the shape stays intact and
				// only its colour turns black.
				for (int y = 0; y < proBitmap.getHeight(); y++) for (int x = 0; x < splitX; x++) lightPixels[y * proBitmap.getWidth() + x] &= ~0x00ffffff;
				proLightBitmap = Bitmap.createBitmap(lightPixels, proBitmap.getWidth(), proBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			}
			source.recycle();
		} catch (Exception ignored) {
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		if (!active) return;
		float scale = getResources().getDisplayMetrics().density;
		float fontScale = getResources().getDisplayMetrics().scaledDensity;
		// TRIAL uses a 39×19 dp box. PRO is 20 dp high and 2.92 times that wide, which is 58.4 dp.
		float h = scale * (status.equals("TRIAL") ? 19 : 20), w = status.equals("TRIAL") ? scale * 39 : h * 2.920f;
		paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		paint.setTextSize(11.5f * fontScale);
		float measured = 0, compactTextWidth = 0;
		for (String text : cards) measured = Math.max(measured, paint.measureText(text));
		float anchor = badgeCenter >= 0 ? badgeCenter : getWidth() - w / 2f;
		// Clamped so the badge never leaves the view, even when the centre is near either edge.
		float pillX = Math.max(0, Math.min(getWidth() - w, anchor - w / 2f));
		float pillY = (getHeight() - h) / 2f;
		// The text budget is the space left of the badge minus an 8 dp gap. When the longest full
		// card overflows it, the compact cards are measured instead.
		float maximumTextWidth = Math.max(0, pillX - 8f * scale);
		String[] shown = cards;
		if (measured > maximumTextWidth) {
			for (String text : compactCards) compactTextWidth = Math.max(compactTextWidth, paint.measureText(text));
			measured = compactTextWidth;
			shown = compactCards;
		}
		if (measured > maximumTextWidth) paint.setTextSize(Math.max(10f * scale, fontScale * 11.5f * maximumTextWidth / measured));
		if (shown.length > 0) {
			paint.setShader(null);
			paint.setColor(ChromePalette.light(this) ? 0xFF3C3646 : 0xFFE7E1F0);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(shown[0], pillX - 8f * scale, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
			paint.setTextAlign(Paint.Align.LEFT);
		}

		if (status.equals("TRIAL")) trial(canvas, pillX, pillY, w, h);
		else {
			loadPro();
			if (proBitmap != null) {
				paint.setShader(null);
				paint.setColor(0xffffffff);
				paint.setFilterBitmap(true);
				// The light variant is used only when ChromePalette.light reports true and that
				// variant was built.
				Bitmap logo = ChromePalette.light(this) && proLightBitmap != null ? proLightBitmap : proBitmap;
				// The logo is stretched into the box whatever its own aspect ratio.
				canvas.drawBitmap(logo, null, new RectF(pillX, pillY, pillX + w, pillY + h), paint);
			}
		}
	}
}
