/*
 * Draws an animated tray-and-arrow icon from two paths built once in the constructor. The arrow
 * bobs down and up on a 2600 ms cycle, and a fading line spreads along the tray floor after each
 * low point. Callers pass the current time in milliseconds, so the frame depends only on that
 * value.
 */
package app.syritix.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class DownloadGlyph {
    private final Path arrow, tray;

    DownloadGlyph() { arrow = arrow(); tray = tray(); }

    void draw(Canvas canvas, Paint paint, float cx, float cy, float size, int color, long now) {
        // The tray spans x 2.25 to 21.75, which is 19.5 units, so this scale makes the tray
        // exactly size pixels wide.
        float scale = size / 19.5f, phase = (now % 2600L) / 2600f;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);
        // Moves path point (12, 12) onto (cx, cy), which centres the 24-unit drawing.
        canvas.translate(-12f, -12f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(255);
        canvas.drawPath(tray, paint);
        canvas.save();
        // The inner save/restore keeps the arrow's shift from moving the line drawn below.
        canvas.translate(0f, offset(now));
        canvas.drawPath(arrow, paint);
        canvas.restore();
        // The line shows only for phase 0.5 to 0.72. At now = 1560, phase is 0.6 and lip is about
        // 0.45, which gives an alpha of 49 and a half-length of about 5.18 units.
        float lip = (phase - .5f) / .22f;
        if (lip >= 0f && lip < 1f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAlpha((int) ((1f - lip) * 90f));
            float span = 2f + lip * 7f;
            canvas.drawLine(12f - span, 20.25f, 12f + span, 20.25f, paint);
        }
        canvas.restore();
        // Resets alpha and style on the shared Paint; the stroke width and cap set above stay
        // changed.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
    }

    static float offset(long now) {
        // Runs from 0 to 3.5 units and back over each cycle, peaking at 1300 ms. At the peak the
        // arrow tip moves from y 16.75 to 20.25, the height of the tray floor line, just as that
        // line appears.
        return (float) (3.5d * (.5d - .5d * Math.cos((now % 2600L) / 2600d * Math.PI * 2d)));
    }

    private static Path arrow() {
        Path p = new Path();
        p.moveTo(12.5535f,16.5061f);
        p.cubicTo(12.4114f,16.6615f,12.2106f,16.75f,12f,16.75f);
        p.cubicTo(11.7894f,16.75f,11.5886f,16.6615f,11.4465f,16.5061f);
        p.lineTo(7.44648f,12.1311f);
        p.cubicTo(7.16698f,11.8254f,7.18822f,11.351f,7.49392f,11.0715f);
        p.cubicTo(7.79963f,10.792f,8.27402f,10.8132f,8.55352f,11.1189f);
        p.lineTo(11.25f,14.0682f);
        p.lineTo(11.25f,3.0f);
        p.cubicTo(11.25f,2.58579f,11.5858f,2.25f,12.0f,2.25f);
        p.cubicTo(12.4142f,2.25f,12.75f,2.58579f,12.75f,3.0f);
        p.lineTo(12.75f,14.0682f);
        p.lineTo(15.4465f,11.1189f);
        p.cubicTo(15.726f,10.8132f,16.2004f,10.792f,16.5061f,11.0715f);
        p.cubicTo(16.8118f,11.351f,16.833f,11.8254f,16.5535f,12.1311f);
        p.lineTo(12.5535f,16.5061f);
        p.close();
        return p;
    }

    private static Path tray() {
        Path p = new Path();
        p.moveTo(3.75f,15.0f);
        p.cubicTo(3.75f,14.5858f,3.41422f,14.25f,3.0f,14.25f);
        p.cubicTo(2.58579f,14.25f,2.25f,14.5858f,2.25f,15.0f);
        p.lineTo(2.25f,15.0549f);
        p.cubicTo(2.24998f,16.4225f,2.24996f,17.5248f,2.36652f,18.3918f);
        p.cubicTo(2.48754f,19.2919f,2.74643f,20.0497f,3.34835f,20.6516f);
        p.cubicTo(3.95027f,21.2536f,4.70814f,21.5125f,5.60825f,21.6335f);
        p.cubicTo(6.47522f,21.75f,7.57754f,21.75f,8.94513f,21.75f);
        p.lineTo(15.0549f,21.75f);
        p.cubicTo(16.4225f,21.75f,17.5248f,21.75f,18.3918f,21.6335f);
        p.cubicTo(19.2919f,21.5125f,20.0497f,21.2536f,20.6517f,20.6516f);
        p.cubicTo(21.2536f,20.0497f,21.5125f,19.2919f,21.6335f,18.3918f);
        p.cubicTo(21.75f,17.5248f,21.75f,16.4225f,21.75f,15.0549f);
        p.lineTo(21.75f,15.0f);
        p.cubicTo(21.75f,14.5858f,21.4142f,14.25f,21.0f,14.25f);
        p.cubicTo(20.5858f,14.25f,20.25f,14.5858f,20.25f,15.0f);
        p.cubicTo(20.25f,16.4354f,20.2484f,17.4365f,20.1469f,18.1919f);
        p.cubicTo(20.0482f,18.9257f,19.8678f,19.3142f,19.591f,19.591f);
        p.cubicTo(19.3142f,19.8678f,18.9257f,20.0482f,18.1919f,20.1469f);
        p.cubicTo(17.4365f,20.2484f,16.4354f,20.25f,15.0f,20.25f);
        p.lineTo(9.0f,20.25f);
        p.cubicTo(7.56459f,20.25f,6.56347f,20.2484f,5.80812f,20.1469f);
        p.cubicTo(5.07435f,20.0482f,4.68577f,19.8678f,4.40901f,19.591f);
        p.cubicTo(4.13225f,19.3142f,3.9518f,18.9257f,3.85315f,18.1919f);
        p.cubicTo(3.75159f,17.4365f,3.75f,16.4354f,3.75f,15.0f);
        p.close();
        return p;
    }

    static int ink(boolean light) {
        // Black on a light surface, white otherwise.
        return light ? 0xff000000 : 0xffffffff;
    }

}
