/*
 * Decides whether a view sits on a light or dark surface and picks foreground and cutout colours
 * to match. light climbs from the view through its parents to the first fully opaque ColorDrawable
 * background. If none is found it uses the theme's colorBackground when that resolves to a colour,
 * and otherwise reports light unless night mode is on.
 */
package app.syritix.player;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

final class ChromePalette {
    static boolean lightColor(int color) {
        // Weighted sum of the 0–255 channels, with green weighted most; white scores 255 and
        // counts as light, while pure red scores about 54 and counts as dark.
        return 0.2126D * Color.red(color) + 0.7152D * Color.green(color) + 0.0722D * Color.blue(color) > 150D;
    }

    static boolean light(View root) {
        for (View view = root; view != null; ) {
            if (view.getBackground() instanceof ColorDrawable) {
                int color = ((ColorDrawable) view.getBackground()).getColor();
                // Backgrounds that are not fully opaque are skipped, because the colour behind
                // them shows through.
                if (Color.alpha(color) == 0xff) return lightColor(color);
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        TypedValue value = new TypedValue();
        Resources.Theme theme = root.getContext().getTheme();
        if (theme.resolveAttribute(android.R.attr.colorBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return lightColor(value.data);
        return (root.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                != android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    static int ink(View root) {
        return light(root) ? 0xff482078 : 0xffffffff;
    }

    static int cutout(View root) {
        return light(root) ? 0xffffffff : 0xff000000;
    }

}
