/*
 * Draws a white cloud icon with a download arrow. Both paths are built once per instance in
 * 32-unit coordinates and scaled to two thirds of the view's shorter side, centred. While the
 * system animator duration scale is above zero, each frame shifts the arrow by a cosine of the
 * time since attach and schedules the next frame about 33 ms later. The loop continues only while
 * the view is attached and visible. Attaching restarts it, and so does the window becoming visible
 * again.
 */
package app.syritix.web;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

/**
 * Cloud with a download arrow drawn in a 32-unit square; the arrow bobs while animations are enabled.
 */
public final class DownloadCloudIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cloud = cloudPath();
    private final Path arrow = arrowPath();
    /**
     * Reset on every attach, so the bob restarts with the arrow at rest.
     */
    private long started = SystemClock.uptimeMillis();

    public DownloadCloudIcon(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public static float arrowOffset(long elapsed, boolean enabled) {
        return enabled
                ? (1f - (float) Math.cos((Math.max(0, elapsed) % 2800) * Math.PI * 2d / 2800d)) * .65f
                : 0f;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        started = SystemClock.uptimeMillis();
        // Starts the redraw loop, which otherwise waits for some other invalidation.
        invalidate();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The loop stops itself when the view is not shown, so it has to be restarted here when
        // the window returns.
        if (visibility == VISIBLE) invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read every frame, so turning animations off stops the loop at the next draw. The default
        // of 1 keeps the animation on if the setting is absent.
        boolean animate = Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        // For example, a 48x60 view gives size 32, scale 1.0 and a translation of (8, 14).
        float size = Math.min(getWidth(), getHeight()) * 2f / 3f;
        int saved = canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        float scale = size / 32f;
        canvas.scale(scale, scale);
        canvas.drawPath(cloud, paint);
        // Applied after the cloud is drawn, so only the arrow moves, downward by up to 1.3 units.
        canvas.translate(0f, arrowOffset(SystemClock.uptimeMillis() - started, animate));
        canvas.drawPath(arrow, paint);
        // Undoes both translations and the scale together.
        canvas.restoreToCount(saved);
        // A 33 ms delay gives about 30 frames per second.
        if (animate && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) {
            postInvalidateDelayed(33L);
        }
    }

    /**
     * The outline fills x 0..32 and y 0..24. Its bottom edge rises into an arch between x 10 and
     * 22, up to y 12, leaving a gap around the arrow's shaft.
     */
    static Path cloudPath() {
        Path path = new Path();
        path.moveTo(0f, 16f);
        path.quadTo(0f, 18.912f, 1.824f, 21.088f);
        path.quadTo(3.648f, 23.264f, 6.4f, 23.84f);
        path.quadTo(6.432f, 23.84f, 6.432f, 23.808f);
        path.lineTo(6.432f, 23.744f);
        path.quadTo(6.432f, 23.744f, 6.464f, 23.712f);
        path.quadTo(7.008f, 22.368f, 7.808f, 21.536f);
        path.quadTo(8.608f, 20.704f, 10.016f, 20.352f);
        path.lineTo(10.016f, 18.016f);
        path.quadTo(10.016f, 15.52f, 11.744f, 13.76f);
        path.quadTo(13.472f, 12f, 16f, 12f);
        path.quadTo(18.528f, 12f, 20.256f, 13.76f);
        path.quadTo(21.984f, 15.52f, 22.016f, 18.016f);
        path.lineTo(22.016f, 20.352f);
        path.quadTo(23.392f, 20.736f, 24.192f, 21.568f);
        path.quadTo(24.992f, 22.4f, 25.536f, 23.712f);
        path.lineTo(25.632f, 24f);
        path.lineTo(26.016f, 24f);
        path.quadTo(28.48f, 24f, 30.24f, 22.24f);
        path.quadTo(32f, 20.48f, 32f, 18.016f);
        path.lineTo(32f, 16f);
        path.quadTo(32f, 13.536f, 30.24f, 11.776f);
        path.quadTo(28.48f, 10.016f, 26.016f, 10.016f);
        path.quadTo(25.92f, 10.016f, 25.696f, 10.048f);
        path.quadTo(26.016f, 8.896f, 26.016f, 8f);
        path.quadTo(26.016f, 4.704f, 23.648f, 2.368f);
        path.quadTo(21.28f, 0.032f, 18.016f, 0f);
        path.quadTo(15.136f, 0f, 12.96f, 1.824f);
        path.quadTo(10.784f, 3.648f, 10.176f, 6.368f);
        path.quadTo(9.024f, 6.016f, 8f, 6.016f);
        path.quadTo(4.704f, 6.016f, 2.336f, 8.352f);
        path.quadTo(-0.032f, 10.688f, -0f, 14.016f);
        path.lineTo(-0f, 16f);
        path.close();
        return path;
    }

    /**
     * The shaft spans x 14..18 from y 16 to 24 and the head spans x 10..22 down to a point at (16,
     * 32). With the 1.3-unit bob, the tip can reach 33.3, past the 32-unit box but still inside
     * the view, because the box fills only two thirds of it.
     */
    static Path arrowPath() {
        Path path = new Path();
        path.moveTo(10.016f, 25.824f);
        path.quadTo(9.92f, 26.752f, 10.592f, 27.424f);
        path.lineTo(14.592f, 31.424f);
        path.quadTo(15.168f, 32f, 16f, 32f);
        path.quadTo(16.832f, 32f, 17.408f, 31.424f);
        path.lineTo(21.408f, 27.424f);
        path.quadTo(22.08f, 26.752f, 22.016f, 25.824f);
        path.quadTo(21.952f, 25.504f, 21.856f, 25.248f);
        path.quadTo(21.632f, 24.672f, 21.12f, 24.352f);
        path.quadTo(20.608f, 24.032f, 20f, 24f);
        path.lineTo(18.016f, 24f);
        path.lineTo(18.016f, 18.016f);
        path.quadTo(18.016f, 17.184f, 17.408f, 16.608f);
        path.quadTo(16.8f, 16.032f, 16f, 16f);
        path.quadTo(15.2f, 15.968f, 14.592f, 16.608f);
        path.quadTo(13.984f, 17.248f, 14.016f, 18.016f);
        path.lineTo(14.016f, 24f);
        path.lineTo(12f, 24f);
        path.quadTo(11.392f, 24f, 10.88f, 24.352f);
        path.quadTo(10.368f, 24.704f, 10.144f, 25.248f);
        path.quadTo(10.048f, 25.536f, 10.016f, 25.824f);
        path.close();
        return path;
    }
}
