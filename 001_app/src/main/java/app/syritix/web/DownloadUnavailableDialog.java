/*
 * Builds one dark, styled dialog in code for two cases: a notice that downloads are unavailable,
 * and a confirmation before downloading video or music whose main button runs a continue action.
 * Every public entry point funnels into the private show. That method finds the hosting Activity,
 * reuses a dialog already showing for it, lays out the brand, animated cloud icon, title, body and
 * buttons, and sizes the window after showing it. Text is Russian, Azerbaijani or English
 * depending on a language code, and view tags let the buttons and icon be found.
 */
package app.syritix.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.WeakHashMap;

/** Styled dialog for download notices and download confirmations. */
public final class DownloadUnavailableDialog {
    /**
     * Tracks the dialog shown for each Activity so that a second request returns the one already
     * open.
     */
    private static final WeakHashMap<Activity, Dialog> OPEN = new WeakHashMap<>();
    /**
     * An exact match on az or en picks that text; any other code, including null, falls back to
     * Russian.
     */
    private static String localize(String lang, String ru, String az, String en) {
        if ("az".equals(lang)) return az; if ("en".equals(lang)) return en; return ru;
    }
    /**
     * The argument is used directly as the language code for localize.
     */
    public static String message(String code) {
        return localize(code,
                "В данной версии скачивание видео недоступно. Вы можете обратиться в техническую " +
                        "поддержку для включения этой опции.",
                "Bu versiyada video yükləmək mümkün deyil. Bu seçimi aktivləşdirmək üçün texniki " +
                        "dəstəyə müraciət edə bilərsiniz.",
                "Video downloading is unavailable in this version. You can contact technical " +
                        "support to enable this option.");
    }
    /**
     * Converts dp to whole pixels by rounding; 24 dp at density 2.625 gives 63 px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
    /**
     * Top-left to bottom-right gradient with rounded corners. A stroke color of 0 means no border;
     * any other value draws a 1 dp line.
     */
    private static GradientDrawable surface(int[] colors, int stroke, float radiusDp, Context context) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        d.setCornerRadius(dp(context, radiusDp));
        if (stroke != 0) d.setStroke(dp(context, 1), stroke);
        return d;
    }
    private static TextView text(Activity activity, String value, int sp, int color, int weight) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        view.setGravity(Gravity.CENTER); view.setFontFeatureSettings("kern");
        view.setTypeface(Typeface.create("sans-serif", weight));
        return view;
    }
    public static Dialog show(Context context, String code) { return show(context, code, null); }
    public static Dialog show(Context context, String code, Runnable onClose) {
        return show(context, code, onClose, null, false);
    }
    /**
     * A non-null onContinue is what switches the layout to confirm mode, and audioOnly picks the
     * music wording over the video wording.
     */
    public static Dialog confirm(Activity activity, String code, boolean audioOnly, Runnable onContinue) {
        return show(activity, code, null, onContinue, audioOnly);
    }
    private static Dialog show(Context context, String code, Runnable onClose, Runnable onContinue,
                               boolean audioOnly) {
        Activity activity = null; Context current = context;
        // Unwrap context wrappers (bounded) until the hosting Activity is found.
        for (int i = 0; i < 12 && current instanceof ContextWrapper &&
                !(current instanceof Activity); i++) {
            Context next = ((ContextWrapper) current).getBaseContext();
            // Stops if a wrapper returns itself as its base, which would otherwise spin until the
            // 12-step bound.
            if (next == current) break;
            current = next;
        }
        // Returns null when no Activity is reachable or when it is finishing or destroyed, so
        // callers must handle a null dialog.
        if (current instanceof Activity) activity = (Activity) current; else return null;
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        Dialog existing = OPEN.get(activity);
        // A dialog already showing for this Activity is returned as is, even if it was opened in
        // the other mode or with other callbacks.
        if (existing != null && existing.isShowing()) return existing;
        // The code is resolved once through MivoLanguageStore.fallback, and the result drives
        // every localize call below.
        String lang = MivoLanguageStore.fallback(code);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(activity, 24), dp(activity, 26), dp(activity, 24), dp(activity, 22));
        root.setBackground(surface(new int[]{0xff222027, 0xff121116}, 0xff51445f, 26, activity));
        TextView brand = text(activity, "MIVO TUBE", 11, 0xffb4a1cb, Typeface.BOLD);
        brand.setLetterSpacing(.18f); root.addView(brand, new LinearLayout.LayoutParams(-1, dp(activity, 24)));
        FrameLayout iconPlate = new FrameLayout(activity);
        iconPlate.setBackground(surface(new int[]{0xff3d2b54, 0xff241a34}, 0xff685080, 19, activity));
        View cloud = new DownloadCloudIcon(activity); cloud.setTag("MIVO_DOWNLOAD_CLOUD_ICON");
        iconPlate.addView(cloud, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(activity, 66), dp(activity, 66));
        iconParams.topMargin = dp(activity, 18); iconParams.bottomMargin = dp(activity, 20);
        root.addView(iconPlate, iconParams);
        // The title asks about music or video in confirm mode and otherwise shows the unavailable
        // heading.
        TextView title = text(activity, onContinue != null
                ? (audioOnly ? localize(lang, "Скачать музыку?", "Musiqini yükləmək istəyirsiniz?",
                "Download music?") : localize(lang, "Скачать видео?", "Videonu yükləmək istəyirsiniz?",
                "Download video?")) : localize(lang, "Скачивание недоступно", "Yükləmə mövcud deyil",
                "Downloads unavailable"), 21, 0xfffaf8ff, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView body = text(activity, onContinue == null ? message(lang) :
                confirmationMessage(lang, audioOnly), 15, 0xffc1b9cc, Typeface.NORMAL);
        body.setLineSpacing(dp(activity, 5), 1f);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = dp(activity, 14); bodyParams.bottomMargin = dp(activity, 25);
        root.addView(body, bodyParams);
        TextView button = text(activity, onContinue == null ? localize(lang, "Понятно", "Aydındır",
                "Got it") : localize(lang, "Согласен", "Razıyam", "I agree"),
                15, 0xffffffff, Typeface.BOLD);
        button.setTag(onContinue == null ? "MIVO_DOWNLOAD_NOTICE_CLOSE" : "MIVO_DOWNLOAD_CONFIRM");
        button.setMinHeight(dp(activity, 50)); button.setGravity(Gravity.CENTER);
        button.setBackground(surface(new int[]{0xff754ba0, 0xff4a2e6e}, 0xff9875bd, 15, activity));
        button.setClickable(true); button.setFocusable(true);
        // Dismissing first makes isShowing false, so a second tap does nothing and onContinue runs
        // at most once per dialog.
        button.setOnClickListener(v -> {
            if (dialog.isShowing()) { dialog.dismiss(); if (onContinue != null) onContinue.run(); }
        });
        root.addView(button, new LinearLayout.LayoutParams(-1, dp(activity, 50)));
        if (onContinue != null) {
            TextView cancel = text(activity, localize(lang, "Отмена", "Ləğv et", "Cancel"),
                    14, 0xffd3c6e3, Typeface.NORMAL);
            cancel.setTag("MIVO_DOWNLOAD_CONFIRM_CANCEL");
            // Cancel only dismisses, so onContinue never runs, but the dismiss listener still
            // does.
            cancel.setFocusable(true); cancel.setOnClickListener(v -> dialog.dismiss());
            root.addView(cancel, new LinearLayout.LayoutParams(-1, dp(activity, 44)));
        }
        // The ScrollView keeps the buttons reachable when the content is taller than the screen.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false); scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scroll);
        Activity owner = activity;
        // Clears the map entry only if it still refers to this dialog, and runs onClose on every
        // dismissal, whether by button, cancel or back.
        dialog.setOnDismissListener(ignored -> {
            if (OPEN.get(owner) == dialog) OPEN.remove(owner);
            if (onClose != null) onClose.run();
        });
        OPEN.put(activity, dialog); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.72f);
            // Width is the smaller of 400 dp and the screen width minus 32 dp. On a 1080 px screen
            // at density 3 that is min(1200, 984) = 984 px, and the height wraps the content.
            int width = Math.min(dp(activity, 400), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 32));
            window.setLayout(width, -2); window.setGravity(Gravity.CENTER);
        }
        return dialog;
    }
    /**
     * Joins the music or video format sentence with the Wi-Fi advice, each localized by the same
     * code rule.
     */
    static String confirmationMessage(String code, boolean audioOnly) {
        String content = audioOnly ? localize(code, "Музыка скачается в MP3.",
                "Musiqi MP3 formatında yüklənəcək.", "Music will download as an MP3.") :
                localize(code, "Видео скачается в качестве до 1080p.",
                "Video 1080p-də keyfiyyətdə yüklənəcək.", "Video will download at up to 1080p.");
        return content + " " + localize(code, "Рекомендуем подключиться к Wi-Fi, чтобы не " +
                "расходовать мобильный интернет.",
                "Mobil internet paketinizdən istifadə etməmək üçün Wi-Fi şəbəkəsinə qoşulmağınız " +
                        "tövsiyə olunur.", "Connect to Wi-Fi to avoid using your mobile data.");
    }
    private DownloadUnavailableDialog() {}
}
