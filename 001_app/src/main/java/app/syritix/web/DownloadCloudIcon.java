/*
 * Draws a white cloud with a download arrow, both defined on a 32-unit grid, scaled to two thirds
 * of the view's smaller side and centered. While the system animator scale is above zero, only the
 * arrow is shifted down by arrowOffset, and onDraw reschedules itself every 33 ms. Attaching
 * resets the start time and becoming visible restarts the redraw loop, which stops by itself once
 * the view is hidden or detached.
 */
package app.syritix.web;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

/** Cloud download icon whose arrow bobs while system animations are enabled. */
public final class DownloadCloudIcon extends View {
    private static final long DURATION = 2800L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cloud = cloudPath();
    private final Path arrow = arrowPath();
    /**
     * Animation start time, reset on attach so each display starts with the arrow at rest.
     */
    private long started = SystemClock.uptimeMillis();

    public DownloadCloudIcon(Context context) {
        super(context);
        // Hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffffff);
    }
    /**
     * Moves the arrow down and back once per 2800 ms cycle, in grid units: offset = (1 -
     * cos(2π·phase))·0.65. At 0 ms the offset is 0, at 1400 ms phase 0.5 gives 1.3, and at 2800 ms
     * it wraps back to 0. Negative elapsed counts as 0, and without animation the arrow stays at
     * 0.
     */
    public static float arrowOffset(long elapsed, boolean animate) {
        if (!animate) return 0f;
        double phase = (double) (Math.max(0L, elapsed) % DURATION) / DURATION;
        return (1f - (float) Math.cos(phase * Math.PI * 2d)) * .65f;
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        started = SystemClock.uptimeMillis();
        invalidate();
    }
    /**
     * The redraw loop stops while the window is hidden, so becoming visible must invalidate to
     * restart it.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read on every frame, so turning animations off in system settings takes effect on the
        // next draw.
        boolean animate = Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        // Example: a 66×66 px view gives side 44, an 11 px inset and a scale of 1.375 px per grid
        // unit.
        float side = Math.min(getWidth(), getHeight()) * 2f / 3f;
        int save = canvas.save();
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        canvas.scale(side / 32f, side / 32f);
        canvas.drawPath(cloud, paint);
        // Translated after the cloud is drawn so only the arrow moves; restoreToCount then undoes
        // both transforms.
        canvas.translate(0f, arrowOffset(SystemClock.uptimeMillis() - started, animate));
        canvas.drawPath(arrow, paint);
        canvas.restoreToCount(save);
        // About 30 frames a second, only while animation is on and the view can be seen.
        if (animate && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE)
            postInvalidateDelayed(33L);
    }

    /**
     * Fixed outline in the 32×32 grid that onDraw scales; each view builds its paths once, at
     * construction.
     */
    static Path cloudPath() {
        Path path = new Path(); path.moveTo(0,16); path.quadTo(0,18.912f,1.824f,21.088f);
        path.quadTo(3.648f,23.264f,6.4f,23.84f); path.quadTo(6.432f,23.84f,6.432f,23.808f);
        path.lineTo(6.432f,23.744f); path.quadTo(6.432f,23.744f,6.464f,23.712f);
        path.quadTo(7.008f,22.368f,7.808f,21.536f); path.quadTo(8.608f,20.704f,10.016f,20.352f);
        path.lineTo(10.016f,18.016f); path.quadTo(10.016f,15.52f,11.744f,13.76f);
        path.quadTo(13.472f,12,16,12); path.quadTo(18.528f,12,20.256f,13.76f);
        path.quadTo(21.984f,15.52f,22.016f,18.016f); path.lineTo(22.016f,20.352f);
        path.quadTo(23.392f,20.736f,24.192f,21.568f); path.quadTo(24.992f,22.4f,25.536f,23.712f);
        path.lineTo(25.632f,24); path.lineTo(26.016f,24); path.quadTo(28.48f,24,30.24f,22.24f);
        path.quadTo(32,20.48f,32,18.016f); path.lineTo(32,16); path.quadTo(32,13.536f,30.24f,11.776f);
        path.quadTo(28.48f,10.016f,26.016f,10.016f); path.quadTo(25.92f,10.016f,25.696f,10.048f);
        path.quadTo(26.016f,8.896f,26.016f,8); path.quadTo(26.016f,4.704f,23.648f,2.368f);
        path.quadTo(21.28f,0.032f,18.016f,0); path.quadTo(15.136f,0,12.96f,1.824f);
        path.quadTo(10.784f,3.648f,10.176f,6.368f); path.quadTo(9.024f,6.016f,8,6.016f);
        path.quadTo(4.704f,6.016f,2.336f,8.352f); path.quadTo(-0.032f,10.688f,0,14.016f);
        path.lineTo(0,16); path.close(); return path;
    }
    static Path arrowPath() {
        Path p = new Path(); p.moveTo(10.016f,25.824f); p.quadTo(9.920f,26.752f,10.592f,27.424f);
        p.lineTo(14.592f,31.424f); p.quadTo(15.168f,32,16,32); p.quadTo(16.832f,32,17.408f,31.424f);
        p.lineTo(21.408f,27.424f); p.quadTo(22.080f,26.752f,22.016f,25.824f); p.quadTo(21.952f,25.504f,21.856f,25.248f);
        p.quadTo(21.632f,24.672f,21.120f,24.352f); p.quadTo(20.608f,24.032f,20.000f,24.000f);
        p.lineTo(18.016f,24); p.lineTo(18.016f,18.016f); p.quadTo(18.016f,17.184f,17.408f,16.608f);
        p.quadTo(16.8f,16.032f,16,16); p.quadTo(15.2f,15.968f,14.592f,16.608f);
        p.quadTo(13.984f,17.248f,14.016f,18.016f); p.lineTo(14.016f,24); p.lineTo(12,24);
        p.quadTo(11.392f,24,10.880f,24.352f); p.quadTo(10.368f,24.704f,10.144f,25.248f);
        p.quadTo(10.048f,25.536f,10.016f,25.824f); p.close(); return p;
    }
}
