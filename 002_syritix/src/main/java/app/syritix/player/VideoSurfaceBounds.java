/*
 * Finds the player view in portrait regular-video mode. When one of its full-size children that
 * holds a SurfaceView has been laid out at an offset equal to the player's own screen position, it
 * lays that child back at the player's origin. update gathers the player and its screen location,
 * align checks every condition before touching layout, and containsSurface limits how deep the
 * search for the surface goes.
 */
package app.syritix.player;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

final class VideoSurfaceBounds {
    /**
     * Depth counts levels below view: 0 checks only the view itself, and 3 reaches down to
     * great-grandchildren.
     */
    static boolean containsSurface(View view, int depth) {
        if (view instanceof SurfaceView) return true;
        if (depth == 0 || !(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            if (containsSurface(group.getChildAt(index), depth - 1)) return true;
        }
        return false;
    }

    static boolean align(ViewGroup root, int left, int top) {
        int width = root.getWidth(), height = root.getHeight();
        // A player at screen top 0 is left alone, since there is no offset to undo.
        if (width <= 0 || height <= 0 || top <= 0) return false;
        if (root.getPaddingLeft() != 0 || root.getPaddingTop() != 0
                || root.getPaddingRight() != 0 || root.getPaddingBottom() != 0
                || root.getAnimation() != null) return false;
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (child.getVisibility() != View.VISIBLE || child.getAnimation() != null
                    || child.getTranslationX() != 0 || child.getTranslationY() != 0
                    || child.getScaleX() != 1 || child.getScaleY() != 1
                    || child.getWidth() != width || child.getHeight() != height
                    || child.getMeasuredWidth() != width
                    || child.getMeasuredHeight() != height
                    || child.getLeft() != left || child.getTop() != top
                    || !containsSurface(child, 3)) continue;
            // Only the first matching child is moved. Any transform, padding, running animation or
            // size mismatch skips the change.
            child.layout(0, 0, width, height);
            return true;
        }
        return false;
    }

    /**
     * Does nothing in landscape, in picture-in-picture mode, or when no regular video is open.
     */
    static void update(Activity activity, View decor) {
        if (!PersistentNavigation.isRegularVideoOpen()
                || activity.getResources().getConfiguration().orientation
                        != android.content.res.Configuration.ORIENTATION_PORTRAIT
                || activity.isInPictureInPictureMode()) return;
        View player = BrowseHeaderPin.visible(
                decor, BrowseHeaderPin.id(activity, "player_view"));
        if (player instanceof ViewGroup && player.isShown()) {
            int[] location = new int[2];
            player.getLocationOnScreen(location);
            align((ViewGroup) player, location[0], location[1]);
        }
    }
}
