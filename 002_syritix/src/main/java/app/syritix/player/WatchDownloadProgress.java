/*
 * Shows the progress of one watch-screen download as a row with a horizontal bar, a short status
 * label and a drawn cancel button. Each call to show() either hides the row for a null bundle or
 * fills it from the bundle's "generation", "progress", "phase" and "state" entries. The video id
 * and generation from the latest show() are what the cancel button later passes to
 * InlineDownloads.cancelWatchDownload. visibleHeight lets callers reserve space only while the row
 * is shown.
 */
package app.syritix.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class WatchDownloadProgress extends LinearLayout {
    private final boolean audio;
    private final ProgressBar bar;
    private final TextView label;
    private final View cancel;
    private String videoId;
    /**
     * Holds -1 whenever nothing is shown, and also when a bundle has no "generation" entry.
     */
    private int generation = -1;

    WatchDownloadProgress(Context context, boolean audio) {
        super(context);
        this.audio = audio;
        setTag(audio ? "MIVO_WATCH_MUSIC_PROGRESS" : "MIVO_WATCH_OFFLINE_PROGRESS");
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), 0, dp(5), 0);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        ColorStateList tint = ColorStateList.valueOf(0xFFA879E8);
        bar.setProgressTintList(tint);
        bar.setIndeterminateTintList(tint);
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x468D60C2));
        // Zero width with weight 1 lets the bar take whatever width the label and the cancel
        // button leave over.
        addView(bar, new LayoutParams(0, dp(5), 1));
        label = new TextView(context);
        label.setSingleLine(true);
        label.setTextSize(11);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMarginStart(dp(8));
        addView(label, labelParams);
        cancel = new CloseIcon(context);
        cancel.setTag("MIVO_WATCH_CANCEL_DOWNLOAD");
        cancel.setFocusable(true);
        // The lambda reads the fields when it is clicked, not when it is built, so a cancel always
        // refers to the most recent show() call.
        cancel.setOnClickListener(v -> InlineDownloads.cancelWatchDownload(context, videoId, audio, generation));
        addView(cancel, new LayoutParams(dp(36), LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    void setLightTheme(boolean light) {
        label.setTextColor(light ? 0xFF5D398B : 0xFFDFC7FF);
        // CloseIcon checks ChromePalette.light while drawing, so it must be redrawn to pick up the
        // new theme.
        cancel.invalidate();
    }

    private int dp(int value) { return WatchActions.dp(getContext(), value); }

    static int visibleHeight(WatchDownloadProgress progress) {
        if (progress == null || progress.getVisibility() != VISIBLE) return 0;
        // Returns the layout-params height rather than a measured height, and 0 for a null, GONE
        // or INVISIBLE row, so the row must already be attached with layout params.
        return progress.getLayoutParams().height;
    }

    void show(String videoId, Bundle progress) {
        if (progress == null) {
            this.videoId = null;
            generation = -1;
            setVisibility(GONE);
            return;
        }
        this.videoId = videoId;
        generation = progress.getInt("generation", -1);
        // Rounds, then clamps to 0..99, so a finished download never reads 100%: 99.6 rounds to
        // 100 and becomes 99, -3 becomes 0, and a missing "progress" entry reads as 0.
        int value = Math.max(0, Math.min(99, Math.round(progress.getFloat("progress"))));
        String phase = progress.getString("phase", "");
        boolean cancelling = "CANCELLING".equals(progress.getString("state"));
        // Zero is treated as "no progress yet", so the bar spins instead of showing an empty fill.
        boolean indeterminate = value == 0;
        // Both setters run only on a real change, so repeated updates with the same value do not
        // restart the bar's animation.
        if (bar.isIndeterminate() != indeterminate) bar.setIndeterminate(indeterminate);
        if (!indeterminate && bar.getProgress() != value) bar.setProgress(value, true);
        String text = value + "%";
        // Label precedence is cancelling, then saving or processing, then the indeterminate texts,
        // then the plain percent. For example, 42 with phase "download" gives "42%", while 0 with
        // the same phase gives "Downloading…".
        if (cancelling) text = text("Отмена…", "Ləğv edilir…", "Cancelling…");
        else if ("saving".equals(phase) || "processing".equals(phase))
            text = text("Сохранение…", "Saxlanılır…", "Saving…");
        else if (indeterminate) text = "download".equals(phase) ? text("Загрузка…", "Yüklənir…", "Downloading…")
                : text("Подготовка…", "Hazırlanır…", "Preparing…");
        if (audio) text = "MP3 · " + text;
        if (!TextUtils.equals(label.getText(), text)) label.setText(text);
        String description = audio
                ? text("Отменить скачивание музыки", "Musiqinin yüklənməsini ləğv et", "Cancel music download")
                : text("Отменить скачивание видео", "Videonun yüklənməsini ləğv et", "Cancel video download");
        if (!TextUtils.equals(cancel.getContentDescription(), description)) cancel.setContentDescription(description);
        // A cancel already under way disables the button and fades it, so it cannot be tapped
        // again.
        cancel.setEnabled(!cancelling);
        cancel.setAlpha(cancelling ? 0.45f : 1f);
        setVisibility(VISIBLE);
    }

    // Picks the string for the header language, English when it is neither Azerbaijani nor Russian.
    private static String text(String ru, String az, String en) {
        // The language is read on every call, so labels follow a language change at the next
        // show().
        String language = MivoAccess.headerLanguage();
        return "az".equals(language) ? az : "ru".equals(language) ? ru : en;
    }

    /**
     * Draws a ring with an X in a 24-unit box centred in the view, plus a filled backing disc in
     * the light theme.
     */
    private static final class CloseIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        CloseIcon(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            float size = WatchActions.dp(getContext(), 18f);
            // Maps the 24-unit icon onto size: if size is 36, scale is 1.5, so the ring of radius
            // 10 is drawn at 15 pixels.
            float scale = size / 24f;
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(scale, scale);
            // The backing disc, radius 12, sits just outside the white ring of radius 10.
            if (ChromePalette.light(this)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF593983);
                canvas.drawCircle(0, 0, 12, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1.5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawCircle(0, 0, 10, paint);
            // Each diagonal runs 2.5 units either way from the centre, so the X is much smaller
            // than the ring.
            canvas.drawLine(-2.5f, -2.5f, 2.5f, 2.5f, paint);
            canvas.drawLine(-2.5f, 2.5f, 2.5f, -2.5f, paint);
            canvas.restore();
        }
    }
}
