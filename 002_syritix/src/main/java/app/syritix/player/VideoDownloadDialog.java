/*
 * Lets the user choose between downloading a whole video or a clip between two times, and passes
 * the choice on as seconds. The two-argument show binds the choice to InlineDownloads for one URL.
 * The Selection variant hands the choice to any callback through a PlayerWebDialog, and its
 * actions are validated here with parseTime. The other static helpers pick localized text and
 * build dp-sized native buttons, inputs and margins in the dialog's colors.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONObject;

final class VideoDownloadDialog {
    interface Selection {
        void selected(double startSeconds, double endSeconds);
    }

    /**
     * Chooses by the default locale's language code: ru, az, and English for anything else.
     */
    static String text(String ru, String az, String en) {
        String language = Locale.getDefault().getLanguage();
        return language.equals("ru") ? ru : language.equals("az") ? az : en;
    }

    /**
     * Converts dp to pixels, rounding to the nearest integer; 54dp at density 2.5 gives 135.
     */
    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable fill(int start, int end, float radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Accepts mm:ss or hh:mm:ss with one to three digits per field; only the first field may be 60
     * or more. Splitting with -1 keeps empty trailing fields, so input such as 5: fails the digit
     * check. Example: 1:02:03 gives ((1×60)+2)×60+3 = 3723, and 90:00 gives 5400. Totals above
     * 604800 seconds (seven days) are refused.
     */
    static double parseTime(String value) {
        String[] parts = value.trim().split(":", -1);
        if (parts.length < 2 || parts.length > 3) throw new IllegalArgumentException("Use mm:ss or hh:mm:ss");
        long total = 0;
        for (int index = 0; index < parts.length; index++) {
            if (!parts[index].matches("[0-9]{1,3}")) throw new IllegalArgumentException("Invalid time");
            int number = Integer.parseInt(parts[index]);
            if (index > 0 && number >= 60) throw new IllegalArgumentException("Invalid seconds/minutes");
            total = total * 60 + number;
        }
        if (total > 604800L) throw new IllegalArgumentException("Invalid time");
        return total;
    }

    static void show(Activity activity, String videoUrl) {
        show(activity, (start, end) -> InlineDownloads.downloadSelection(activity, videoUrl, start, end));
    }

    /**
     * Passing -1 for both bounds means the full video. A clip is passed on only when end is after
     * start. Any exception from parsing, from a missing request field or from an unknown action is
     * thrown before dismiss, so this handler leaves the dialog open in those cases.
     */
    static Dialog show(Activity activity, Selection selection) {
        return PlayerWebDialog.show(activity, "video", new JSONObject(), (dialog, action, request) -> {
            if (action.equals("video.full")) {
                selection.selected(-1, -1);
                dialog.dismiss();
            } else if (action.equals("video.clip")) {
                double start = parseTime(request.getString("start")), end = parseTime(request.getString("end"));
                if (end <= start) throw new IllegalArgumentException("Invalid time range");
                selection.selected(start, end);
                dialog.dismiss();
            } else throw new IllegalArgumentException();
        });
    }

    static LinearLayout.LayoutParams margin(Activity activity, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, top);
        return params;
    }

    static Button button(Activity activity, String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(0xFFF4EFFF);
        button.setMinHeight(dp(activity, 54));
        button.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
        GradientDrawable drawable = fill(0xFF272039, 0xFF191622, dp(activity, 14));
        drawable.setStroke(dp(activity, 1), 0xFF75639B);
        button.setBackground(drawable);
        return button;
    }

    /**
     * Stores cutSide as the view tag. The hint shows the expected mm:ss shape.
     */
    static EditText timeInput(Activity activity, String cutSide, String label) {
        EditText input = new EditText(activity);
        input.setTag(cutSide);
        input.setSingleLine(true);
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFFAFA5C1);
        input.setTextSize(16);
        input.setHint("00:00");
        input.setContentDescription(label);
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        input.setPadding(dp(activity, 10), dp(activity, 4), dp(activity, 10), dp(activity, 4));
        GradientDrawable drawable = fill(0xFF111017, 0xFF181320, dp(activity, 12));
        drawable.setStroke(dp(activity, 1), 0xFF635174);
        input.setBackground(drawable);
        return input;
    }

}
