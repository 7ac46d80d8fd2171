/*
 * Builds and shows a modal dialog made entirely in code, with a brand line, an icon, a title, a
 * body and an action button, in one of two modes. One mode is a notice that downloads are
 * unavailable; the other is a confirmation that runs a callback only when the user taps the agree
 * button. Every public entry point funnels into the private five-argument show. That method
 * unwraps the Context to an Activity, reuses a dialog already showing for that Activity,
 * normalizes the language and picks the texts through localize. It then records the dialog in OPEN
 * until its dismiss listener removes it.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Localized MIVO download notice.  It either explains that downloads are
 * unavailable or asks the user to confirm a music or video download.
 */
public final class DownloadUnavailableDialog {
  /**
   * Maps each Activity to the last dialog shown for it, with weakly held keys; an entry is reused
   * only while its dialog is still showing, so a dismissed or stale entry is simply replaced.
   */
  private static final WeakHashMap<Activity, Dialog> OPEN = new WeakHashMap<>();

  /**
   * Picks one of three texts by exact code match: "az" gives the azerbaijani argument and "en" the
   * english one, while anything else, including null or "de", falls to the russian argument.
   */
  private static String localize(String language, String russian, String azerbaijani, String english) {
    return "az".equals(language) ? azerbaijani : "en".equals(language) ? english : russian;
  }

  /** Localized text saying that video downloading is unavailable in this version. */
  public static String message(String language) {
    // Calls localize directly, so an unknown code gets the russian text here as well; the dialog
    // itself passes an already normalized code.
    return localize(language,
        "\u0412 \u0434\u0430\u043D\u043D\u043E\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 \u0441\u043A\u0430\u0447\u0438\u0432\u0430\u043D\u0438\u0435 \u0432\u0438\u0434\u0435\u043E \u043D\u0435\u0434\u043E\u0441\u0442\u0443\u043F\u043D\u043E. "
            + "\u0412\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u043E\u0431\u0440\u0430\u0442\u0438\u0442\u044C\u0441\u044F \u0432 "
            + "\u0442\u0435\u0445\u043D\u0438\u0447\u0435\u0441\u043A\u0443\u044E \u043F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0443 \u0434\u043B\u044F \u0432\u043A\u043B\u044E\u0447\u0435\u043D\u0438\u044F \u044D\u0442\u043E\u0439 \u043E\u043F\u0446\u0438\u0438.",
        "Bu versiyada video y\u00FCkl\u0259m\u0259k m\u00FCmk\u00FCn deyil. "
            + "Bu se\u00E7imi aktivl\u0259\u015Fdirm\u0259k \u00FC\u00E7\u00FCn texniki d\u0259st\u0259y\u0259 m\u00FCraci\u0259t ed\u0259 bil\u0259rsiniz.",
        "Video downloading is unavailable in this version. "
            + "You can contact technical support to enable this option.");
  }

  /**
   * Converts density-independent pixels to whole pixels by rounding: 24 at density 2.75 is 66.0
   * and gives 66, and 26 at density 1.5 gives 39.
   */
  private static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Returns a top-left to bottom-right gradient whose corner radius is given in dp; a stroke
   * colour of 0 means no border, and any other colour draws a 1dp border.
   */
  private static GradientDrawable surface(int[] colors, int stroke, float radius, Context context) {
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
    drawable.setCornerRadius(dp(context, radius));
    if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
    return drawable;
  }

  /**
   * Creates a centred, kerned sans-serif label; setTextSize reads size as scaled pixels, so the
   * text follows the user's font scale.
   */
  private static TextView text(Activity activity, String label, int size, int color, int weight) {
    TextView view = new TextView(activity);
    view.setText(label);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    view.setTypeface(Typeface.create("sans-serif", weight));
    view.setFontFeatureSettings("kern");
    return view;
  }

  /** Shows or reuses the notice for the current Activity. */
  public static Dialog show(Context context, String language) {
    return show(context, language, null);
  }

  /**
   * Shows the same notice and runs {@code onDismiss} when the dialog is dismissed.
   */
  public static Dialog show(Context context, String language, Runnable onDismiss) {
    return show(context, language, onDismiss, null, false);
  }

  /** Download confirmation; {@code onConfirm} runs only when the user agrees. */
  public static Dialog confirm(Activity activity, String language, boolean music, Runnable onConfirm) {
    // Passes the Activity as the Context and no onDismiss; only the agree button runs onConfirm.
    return show(activity, language, null, onConfirm, music);
  }

  private static Dialog show(
      Context context, String language, Runnable onDismiss, Runnable onConfirm, boolean music) {
    Context current = context;
    // Walks down the ContextWrapper layers until it reaches an Activity, taking at most 12 steps
    // and stopping if a wrapper returns itself as its base, so a themed wrapper around an Activity
    // still resolves.
    for (int i = 0; i < 12 && current instanceof ContextWrapper && !(current instanceof Activity); i++) {
      Context base = ((ContextWrapper) current).getBaseContext();
      if (base == current) break;
      current = base;
    }
    // Returns null without showing anything when no Activity was found or when it is finishing or
    // destroyed, so callers must handle a null result.
    if (!(current instanceof Activity)) return null;
    Activity activity = (Activity) current;
    if (activity.isFinishing() || activity.isDestroyed()) return null;
    Dialog existing = OPEN.get(activity);
    // At most one visible dialog per Activity: if any dialog from this class is showing, even one
    // in the other mode, it is returned as is and the callbacks of this call are not attached.
    if (existing != null && existing.isShowing()) return existing;
    // Normalizes the code so every localize call below sees only "az", "en" or "ru".
    String lang = MivoLanguageStore.fallback(language);
    // A non-null onConfirm is what selects confirmation mode; music only changes the wording in
    // that mode.
    boolean confirmation = onConfirm != null;

    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    panel.setPadding(dp(activity, 24), dp(activity, 26), dp(activity, 24), dp(activity, 22));
    panel.setBackground(surface(new int[] {0xFF222027, 0xFF121116}, 0xFF51445F, 26, activity));

    TextView brand = text(activity, "MIVO TUBE", 11, 0xFFB4A1CB, Typeface.BOLD);
    brand.setLetterSpacing(0.18f);
    panel.addView(brand, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 24)));

    FrameLayout iconFrame = new FrameLayout(activity);
    iconFrame.setBackground(surface(new int[] {0xFF3D2B54, 0xFF241A34}, 0xFF685080, 19, activity));
    DownloadCloudIcon icon = new DownloadCloudIcon(activity);
    icon.setTag("MIVO_DOWNLOAD_CLOUD_ICON");
    iconFrame.addView(icon, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
        dp(activity, 66), dp(activity, 66));
    iconParams.topMargin = dp(activity, 18);
    iconParams.bottomMargin = dp(activity, 20);
    panel.addView(iconFrame, iconParams);

    // The title is chosen first by mode, then, in confirmation mode, by music versus video.
    TextView title = text(activity, confirmation
        ? (music
        ? localize(lang, "\u0421\u043A\u0430\u0447\u0430\u0442\u044C \u043C\u0443\u0437\u044B\u043A\u0443?",
            "Musiqini y\u00FCkl\u0259m\u0259k ist\u0259yirsiniz?", "Download music?")
        : localize(lang, "\u0421\u043A\u0430\u0447\u0430\u0442\u044C \u0432\u0438\u0434\u0435\u043E?",
            "Videonu y\u00FCkl\u0259m\u0259k ist\u0259yirsiniz?", "Download video?"))
        : localize(lang,
            "\u0421\u043A\u0430\u0447\u0438\u0432\u0430\u043D\u0438\u0435 \u043D\u0435\u0434\u043E\u0441\u0442\u0443\u043F\u043D\u043E",
            "Y\u00FCkl\u0259m\u0259 m\u00F6vcud deyil", "Downloads unavailable"),
        21, 0xFFFAF8FF, Typeface.BOLD);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    panel.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView body = text(activity, confirmation ? confirmationMessage(lang, music) : message(lang), 15, 0xFFC1B9CC, Typeface.NORMAL);
    body.setLineSpacing(dp(activity, 5), 1f);
    LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bodyParams.topMargin = dp(activity, 14);
    bodyParams.bottomMargin = dp(activity, 25);
    panel.addView(body, bodyParams);

    TextView close = text(activity, confirmation
        ? localize(lang, "\u0421\u043E\u0433\u043B\u0430\u0441\u0435\u043D", "Razıyam", "I agree")
        : localize(lang, "\u041F\u043E\u043D\u044F\u0442\u043D\u043E", "Aydındır", "Got it"), 15, 0xFFFFFFFF, Typeface.BOLD);
    close.setTag(confirmation ? "MIVO_DOWNLOAD_CONFIRM" : "MIVO_DOWNLOAD_NOTICE_CLOSE");
    close.setMinHeight(dp(activity, 50));
    close.setGravity(Gravity.CENTER);
    close.setBackground(surface(new int[] {0xFF754BA0, 0xFF4A2E6E}, 0xFF9875BD, 15, activity));
    close.setClickable(true);
    close.setFocusable(true);
    // Ignores taps once the dialog is no longer showing, so a repeated tap cannot run onConfirm
    // twice; the dialog is dismissed before onConfirm runs.
    close.setOnClickListener(v -> {
      if (!dialog.isShowing()) return;
      dialog.dismiss();
      // confirmation is true only when onConfirm is non-null, so this call has a target.
      if (confirmation) onConfirm.run();
    });
    panel.addView(close, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 50)));

    if (confirmation) {
      TextView cancel = text(activity, localize(lang, "\u041E\u0442\u043C\u0435\u043D\u0430", "Ləğv et", "Cancel"), 14, 0xFFD3C6E3, Typeface.NORMAL);
      cancel.setTag("MIVO_DOWNLOAD_CONFIRM_CANCEL");
      cancel.setFocusable(true);
      // Cancel only dismisses; onConfirm is never run from here.
      cancel.setOnClickListener(v -> dialog.dismiss());
      panel.addView(cancel, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 44)));
    }

    ScrollView scroller = new ScrollView(activity);
    // The panel scrolls when its content is taller than the window, for example with a large font
    // scale on a short screen.
    scroller.setFillViewport(false);
    scroller.setVerticalScrollBarEnabled(false);
    scroller.addView(panel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    dialog.setContentView(scroller);
    // Clears the map entry only if it still points to this dialog, so a newer dialog for the same
    // Activity is not dropped; it then runs the caller's onDismiss on every dismissal, whether
    // from the button or otherwise.
    dialog.setOnDismissListener(finishedDialog -> {
      if (OPEN.get(activity) == finishedDialog) OPEN.remove(activity);
      if (onDismiss != null) onDismiss.run();
    });
    // From here on, other show calls for this Activity return this dialog for as long as it is
    // showing.
    OPEN.put(activity, dialog);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      // The transparent window background makes the panel's rounded gradient the visible shape,
      // and the screen behind it is dimmed at 0.72.
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.72f);
      // The width is 400dp, capped by the screen width minus 16dp per side: on a 1080px screen at
      // density 3, 1200 and 984 give 984px, while on a wide tablet the 400dp wins.
      int maxWidth = dp(activity, 400);
      int screen = activity.getResources().getDisplayMetrics().widthPixels;
      window.setLayout(Math.min(maxWidth, screen - dp(activity, 32)),
          WindowManager.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.CENTER);
    }
    return dialog;
  }

  /**
   * Joins the music or video sentence and the shared network sentence with one space; it calls
   * localize directly, so it does not normalize the code itself.
   */
  static String confirmationMessage(String language, boolean music) {
    return (music
        ? localize(language,
        "\u041C\u0443\u0437\u044B\u043A\u0430 \u0441\u043A\u0430\u0447\u0430\u0435\u0442\u0441\u044F \u0432 MP3.",
        "Musiqi MP3 format\u0131nda y\u00FCkl\u0259n\u0259c\u0259k.", "Music will download as an MP3.")
        : localize(language,
        "\u0412\u0438\u0434\u0435\u043E \u0441\u043A\u0430\u0447\u0430\u0435\u0442\u0441\u044F \u0432 \u043A\u0430\u0447\u0435\u0441\u0442\u0432\u0435 \u0434\u043E 1080p.",
        "Video 1080p-d\u0259k keyfiyy\u0259td\u0259 y\u00FCkl\u0259n\u0259c\u0259k.",
        "Video will download at up to 1080p."))
        + " "
        + localize(language,
        "\u0420\u0435\u043A\u043E\u043C\u0435\u043D\u0434\u0443\u0435\u043C \u043F\u043E\u0434\u043A\u043B\u044E\u0447\u0438\u0442\u044C\u0441\u044F "
            + "\u043A Wi-Fi, \u0447\u0442\u043E\u0431\u044B \u043D\u0435 \u0440\u0430\u0441\u0445\u043E\u0434\u043E\u0432\u0430\u0442\u044C "
            + "\u043C\u043E\u0431\u0438\u043B\u044C\u043D\u044B\u0439 \u0438\u043D\u0442\u0435\u0440\u043D\u0435\u0442.",
        "Mobil internet paketinizd\u0259n istifad\u0259 etm\u0259m\u0259k \u00FC\u00E7\u00FCn "
            + "Wi-Fi \u015F\u0259b\u0259k\u0259sin\u0259 qo\u015Fulma\u011F\u0131n\u0131z t\u00F6vsiy\u0259 olunur.",
        "Connect to Wi-Fi to avoid using your mobile data.");
  }

  private DownloadUnavailableDialog() {}
}
