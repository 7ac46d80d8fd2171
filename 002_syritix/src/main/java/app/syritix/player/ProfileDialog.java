/*
 * Builds and shows a themed account dialog over an activity. It draws a header and a loading line
 * at once, then reads the profile on a background thread through a content-provider call. Back on
 * the main thread it rebuilds the content area with either an error line and an open-account
 * button, or the account metrics plus renew and cancel buttons. The static helpers pick one of
 * three strings by language code, format days, durations and dates, and build text views, spacers,
 * metric cards and buttons into a LinearLayout. The renew and cancel buttons turn the profile
 * email into a prefilled WhatsApp link opened through an ACTION_VIEW intent.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.syritix.web.MivoLanguageStore;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Account profile dialog. Profile data is read through MIVO's verification
 * provider; PRO renewal and cancellation are requested through WhatsApp.
 */
final class ProfileDialog {
    /**
     * One worker thread is shared by every dialog, so profile reads from repeated openings run one
     * after another rather than in parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Posts back to the main thread, where all view changes must happen.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private ProfileDialog() {}

    /**
     * Any code other than "az" or "en", including null, yields the Russian text.
     */
    static String tr(String language, String ru, String az, String en) {
        return "az".equals(language) ? az : "en".equals(language) ? en : ru;
    }

    /**
     * Whole days left, rounded up: the -1/+1 pair makes any started day count. With end - now of 1
     * ms the result is 1, and with exactly 86,400,000 ms it is still 1; one millisecond more gives
     * 2. A non-positive time, or an end already reached, gives 0.
     */
    static long days(long end, long now) {
        return end <= 0 || now <= 0 || end <= now ? 0 : (end - now - 1) / 86_400_000L + 1;
    }

    /**
     * Builds the request text in the chosen language followed by the email. It throws when the
     * email is null, longer than 254 characters, or lacks a non-blank local part, a single @ and a
     * dotted domain.
     */
    static String requestMessage(String language, String email, boolean cancel) {
        if (email == null || email.length() > 254
                || !email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
            throw new IllegalArgumentException("Verified email required");
        }
        String ru = cancel
                ? "Хочу аннулировать PRO и попросить удаление моего аккаунта. Моя почта: "
                : "Хочу попросить продление PRO режима. Моя почта: ";
        String az = cancel
                ? "PRO abunəliyimi ləğv etmək və hesabımın silinməsini xahiş etmək istəyirəm. E-poçtum: "
                : "PRO abunəliyimin uzadılmasını xahiş etmək istəyirəm. E-poçtum: ";
        String en = cancel
                ? "I would like to cancel PRO and request deletion of my account. My email: "
                : "I would like to request a PRO renewal. My email: ";
        return tr(language, ru, az, en) + email;
    }

    /**
     * Uri.encode percent-encodes the message so spaces, the @ and non-Latin letters survive in the
     * text query parameter; an exception from requestMessage propagates to the caller.
     */
    static Uri requestUri(String language, String email, boolean cancel) {
        return Uri.parse("https://wa.me/10000000000?text="
                + Uri.encode(requestMessage(language, email, cancel)));
    }

    /**
     * Reads a long setting reflectively and clamps negatives to 0. The -1 return covers a missing
     * class, field or get method, or a value that is not a Number, and it can never come from a
     * successful read because that path clamps at 0.
     */
    static long savedMillis() {
        try {
            Class<?> settings = Class.forName(
                    "app.pelbetix.extension.youtube.settings.Settings");
            Object setting = settings
                    .getField("SB_LOCAL_TIME_SAVED_MILLISECONDS").get(null);
            return Math.max(0, ((Number) setting.getClass()
                    .getMethod("get").invoke(setting)).longValue());
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Truncates to whole minutes, then splits them into hours and leftover minutes: 5,430,000 ms
     * is 90 minutes and reads "1 h 30 min" in English. Negative input shows as 0 h 0 min.
     */
    static String duration(String language, long millis) {
        long minutes = Math.max(0, millis) / 60_000L;
        long hours = minutes / 60;
        long rest = minutes % 60;
        return tr(language, hours + " ч " + rest + " мин",
                hours + " saat " + rest + " dəq", hours + " h " + rest + " min");
    }

    /**
     * Non-positive times, which is what optLong gives for a missing key, show an em dash.
     * Otherwise the date uses the medium style of the dialog language's locale.
     */
    static String date(String language, long millis) {
        return millis <= 0 ? "\u2014"
                : DateFormat
                .getDateInstance(DateFormat.MEDIUM,
                        Locale.forLanguageTag(language))
                .format(new Date(millis));
    }

    static int dp(Activity activity, float value) {
        return WatchActions.dp(activity, value);
    }

    /**
     * The size is in sp, the unit TextView.setTextSize(float) uses.
     */
    static TextView text(Activity activity, String value, int sizeSp,
            int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    /**
     * Adds a 1 px wide empty view whose height is the given dp value, used as vertical spacing in
     * a vertical layout.
     */
    static void space(Activity activity, LinearLayout parent, int dp) {
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(activity, dp)));
    }

    /**
     * Adds a rounded card with a small label above a larger value, colored for the light or dark
     * palette. The card fills the parent width, wraps its height and is followed by a 10 dp gap.
     */
    static void metric(Activity activity, LinearLayout parent, String label,
            String value, boolean light) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 18), dp(activity, 16),
                dp(activity, 18), dp(activity, 16));
        card.setBackground(LanguageChip.background(
                light ? 0xFFF1EDF8 : 0xFF211A2C,
                light ? 0xFFE0D6ED : 0xFF3B2D4C, dp(activity, 17)));
        card.addView(text(activity, label, 13,
                light ? 0xFF746780 : 0xFFB6A9C6, false));
        space(activity, card, 7);
        card.addView(text(activity, value, 20,
                light ? 0xFF251333 : 0xFFF7F0FF, false));
        parent.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        space(activity, parent, 10);
    }

    /**
     * Adds a full-width button 58 dp tall, followed by a 10 dp gap. Primary buttons get a
     * left-to-right gradient; others get an outlined chip background.
     */
    static void button(Activity activity, LinearLayout parent, String label,
            boolean primary, Runnable action) {
        TextView view = text(activity, label, 16,
                primary ? 0xFFFFFFFF : 0xFFFFA3B6, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(activity, 12), dp(activity, 12),
                dp(activity, 12), dp(activity, 12));
        GradientDrawable bg;
        if (primary) {
            bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {0xFF7134B4, 0xFF46206D});
            bg.setCornerRadius(dp(activity, 16));
        } else {
            bg = LanguageChip.background(0x117C2948, 0xFF82445A, dp(activity, 16));
        }
        view.setBackground(bg);
        view.setOnClickListener(v -> action.run());
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 58)));
        space(activity, parent, 10);
    }

    /**
     * Creates views and shows the dialog directly, so it is called on the main thread; the profile
     * arrives later through IO and UI.
     */
    static void show(Activity activity) {
        String chosen;
        // If reading the saved dialog language fails, the device language is mapped through
        // MivoLanguageStore.fallback instead.
        try {
            chosen = new DialogLanguage().read(activity);
        } catch (Exception ex) {
            chosen = MivoLanguageStore.fallback(Locale.getDefault().getLanguage());
        }
        // Copied into an effectively final variable so the lambdas below can capture it, because
        // chosen is assigned in two places.
        String language = chosen;
        // The palette follows the host window, and light decides every color in the dialog,
        // including the metric cards built later.
        boolean light = ChromePalette.light(activity.getWindow().getDecorView());
        int headline = light ? 0xFF21132F : 0xFFF6F0FF;
        int secondary = light ? 0xFF776A81 : 0xFFB3A6C2;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 22), dp(activity, 22),
                dp(activity, 22), dp(activity, 16));
        panel.setBackground(LanguageChip.background(light ? 0xFFFBF8FF : 0xFF17121E,
                light ? 0xFFDDD2E9 : 0xFF42304F, dp(activity, 26)));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(activity, tr(language, "Мой профиль",
                "Mənim hesabım", "My profile"), 24, headline, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = text(activity, "×", 27, secondary, false);
        close.setContentDescription(tr(language, "Закрыть", "Bağla", "Close"));
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(
                dp(activity, 44), dp(activity, 44)));
        panel.addView(header);
        space(activity, panel, 14);

        // Only this container is replaced when the profile arrives; the header and close button
        // stay in place.
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        panel.addView(content);
        content.addView(text(activity, tr(language, "Проверяем данные аккаунта…",
                "Hesab məlumatları yoxlanılır…", "Checking your account…"),
                15, secondary, false));

        // The panel sits in a ScrollView so that a later height cap lets long content scroll.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(panel);
        dialog.setContentView(scroll);
        dialog.show();

        // Window attributes are set after show(). A transparent background lets the panel's
        // rounded background show, and the width is the smaller of 440 dp and the screen width
        // minus 24 dp, for example 376 px on a 400 px wide screen at density 1.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.70f);
            int maxWidth = activity.getResources().getDisplayMetrics().widthPixels
                    - dp(activity, 24);
            window.setLayout(Math.min(dp(activity, 440), maxWidth),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The panel starts 12 dp lower and fully transparent, then slides up and fades in over 200
        // ms.
        panel.setAlpha(0f);
        panel.setTranslationY(dp(activity, 12));
        panel.animate().alpha(1f).translationY(0f).setDuration(200).start();

        // The manager check and the provider call run off the main thread. Any exception, a null
        // bundle or a signed-out state all end with profile null.
        IO.execute(() -> {
            JSONObject profile = null;
            try {
                MivoAccess.verifyManager(activity);
                Bundle data = activity.getContentResolver()
                        .call(Uri.parse("content://app.syritix.tube.inline"),
                                "profile.read", null, null);
                if (data == null) throw new IllegalStateException();
                // The profile arrives as a JSON string inside the bundle; malformed JSON throws
                // and is caught below.
                if (data.getBoolean("signedIn")) {
                    profile = new JSONObject(data.getString("profile"));
                }
            } catch (Exception ex) {
                profile = null;
            }
            // Final copy for the posted lambda, since profile is reassigned in the catch block.
            JSONObject result = profile;
            UI.post(() -> {
                // Drops the result when the dialog was closed or the activity destroyed while the
                // read was running, so no views are added to a dead window.
                if (!dialog.isShowing() || activity.isDestroyed()) return;
                content.removeAllViews();

                // Without a profile, only an error line and a button are shown; the button
                // dismisses the dialog before calling MivoAccess.openPro.
                if (result == null) {
                    content.addView(text(activity, tr(language,
                            "Не удалось получить данные профиля. Проверьте вход и соединение.",
                            "Hesab məlumatlarını əldə etmək mümkün olmadı. Girişi və bağlantını yoxlayın.",
                            "Could not load your profile. Check your sign-in and connection."),
                            16, secondary, false));
                    space(activity, content, 18);
                    button(activity, content, tr(language, "Открыть аккаунт",
                            "Hesabı aç", "Open account"), true, () -> {
                        dialog.dismiss();
                        MivoAccess.openPro(activity);
                    });
                    return;
                }

                String email = result.optString("email");
                // Missing fields fall back to defaults. A missing status counts as neither PRO nor
                // TRIAL and shows "Access expired", and missing times read as 0, which days()
                // turns into 0 and date() into a dash.
                String status = result.optString("status", "VERIFY");
                // Remaining days are measured against the server time carried in the profile, not
                // the device clock.
                long now = result.optLong("serverNow");
                long end = result.optLong("proEnd");
                long start = result.optLong("proStart");
                boolean pro = "PRO".equals(status);
                boolean trial = "TRIAL".equals(status);

                metric(activity, content, tr(language, "Аккаунт Google",
                        "Google hesabı", "Google account"), email, light);
                metric(activity, content, tr(language, "Статус", "Status", "Status"),
                        pro ? "PRO" : trial ? "TRIAL"
                                : tr(language, "Срок доступа истёк",
                                "Giriş müddəti bitib", "Access expired"), light);
                // Only PRO shows days left and start and end dates, TRIAL shows its end date, and
                // other statuses show no dates.
                if (pro) {
                    metric(activity, content, tr(language, "Осталось дней PRO",
                            "Qalan PRO günləri", "PRO days remaining"),
                            String.valueOf(days(end, now)), light);
                    metric(activity, content, tr(language, "PRO активирован",
                            "PRO aktivləşdirilib", "PRO activated"),
                            date(language, start), light);
                    metric(activity, content, tr(language, "Действует до",
                            "Etibarlıdır", "Valid until"),
                            date(language, end), light);
                } else if (trial) {
                    metric(activity, content, tr(language, "Пробный период до",
                            "Sınaq müddəti bitir", "Trial ends"),
                            date(language, result.optLong("trialEnd")), light);
                }

                // Both buttons appear for every signed-in status and hand the same email to
                // openRequest. An empty or malformed email makes requestMessage throw, and
                // openRequest turns that into a toast.
                button(activity, content,
                        tr(language, "Продлить PRO", "PRO-nu uzat", "Renew PRO"), true,
                        () -> openRequest(activity, language, email, false));
                button(activity, content,
                        tr(language, "Аннулировать PRO", "PRO-nu ləğv et", "Cancel PRO"),
                        false, () -> openRequest(activity, language, email, true));

                // Posted to the panel so the check sees its height after the new content is laid
                // out. 96 dp of screen height is kept free: a 2,000 px tall screen at density 2
                // allows 1,808 px.
                panel.post(() -> {
                    // Cap the dialog height when the panel does not fit; the
                    // ScrollView then scrolls its content.
                    if (!dialog.isShowing() || window == null) return;
                    int availableHeight = activity.getResources().getDisplayMetrics().heightPixels
                            - dp(activity, 96);
                    if (panel.getHeight() > availableHeight) {
                        int maxWidth = activity.getResources().getDisplayMetrics()
                                .widthPixels - dp(activity, 24);
                        window.setLayout(Math.min(dp(activity, 440), maxWidth),
                                availableHeight);
                    }
                });
            });
        });
    }

    /**
     * Any exception, from an invalid email to no activity handling the link, ends in a long toast
     * instead of escaping the click handler.
     */
    static void openRequest(Activity activity, String language,
            String email, boolean cancel) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    requestUri(language, email, cancel)));
        } catch (Exception ex) {
            Toast.makeText(activity, tr(language, "Не удалось открыть WhatsApp",
                    "WhatsApp açıla bilmədi", "Could not open WhatsApp"),
                    Toast.LENGTH_LONG).show();
        }
    }
}
