/*
 * Draws a small set of fixed vector icons onto an Android Canvas, each at any requested size
 * around a given centre point. Every icon is a list of Path parts built once, in a 24-unit square
 * coordinate space. Three parallel tables give each part its stroke width (zero means filled) and
 * its opacity. draw looks up one row of each table by icon type and paints the parts in order with
 * one shared Paint, scaling the canvas so the 24-unit box fills the requested size.
 */
package app.syritix.player;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Holds only static state and static helpers; there are no instances.
 */
final class LiteWatchIcons {
    /**
     * These values are row indexes into shapes, strokes and opacity, so their order must match the
     * row order there. A type outside 0..4 makes draw throw ArrayIndexOutOfBoundsException after
     * canvas.save has already run.
     */
    static final int SHARE = 0;
    static final int VIDEO = 1;
    static final int MUSIC = 2;
    static final int TRIAL = 3;
    static final int PRO = 4;

    /**
     * One Paint is reused for every part of every call. draw sets colour, shader, alpha, style and
     * width afresh for each part, so no setting carries over from one part or icon to the next.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The gradient runs diagonally from (0,0) to (24,24) in path units. It is applied after the
     * canvas is scaled, so it always spans the icon box whatever the drawn size. CLAMP keeps the
     * end colours beyond that box.
     */
    private static final Shader purple = new LinearGradient(0, 0, 24, 24, new int[]{0xFFF3EAFF, 0xFFBF8AFF}, null, Shader.TileMode.CLAMP);
    /**
     * Built once when the class is initialised. Each row is one icon, indexed by the type
     * constants. Parts are painted in array order, so later parts cover earlier ones where they
     * overlap.
     */
    private static final Path[][] shapes = {
        {shareHeadPath(), shareLeftNodePath(), shareRightNodePath(), shareLinksPath()},
        {videoArrowTopPath(), videoArrowPath(), videoArrowHeadPath(), videoTrayPath()},
        {musicBodyPath(), musicRightEdgePath(), musicLeftEdgePath(), musicDetailPath()},
        {trialClockPath()},
        {proCirclePath(), proChevronPath()}
    };
    /**
     * Widths are in 24-unit space, so they scale with the icon: 1.5 drawn at size 48 becomes 3 px.
     * Each row must have exactly as many entries as the matching shapes row, or draw reads past
     * the end of the row.
     */
    private static final float[][] strokes = {{1.5f, 1.5f, 1.5f, 1.5f}, {0f, 0f, 0f, 0f}, {1.5f, 1.5f, 1.5f, 0f}, {2f}, {0f, 0f}};
    /**
     * Fractions of full opacity, converted in draw to 0..255: 1 gives 255, and .5 gives
     * Math.round(127.5) = 128. Rows are indexed the same way as shapes.
     */
    private static final float[][] opacity = {{1f, 1f, 1f, .5f}, {1f, 1f, 1f, 1f}, {1f, .5f, .5f, .5f}, {1f}, {1f, 1f}};

    /**
     * Paints icon type centred on (centerX, centerY) inside a size-by-size square. The canvas
     * transform is saved on entry and restored on exit, so the caller's matrix is left unchanged.
     */
    static void draw(Canvas canvas, int type, float centerX, float centerY, float size) {
        canvas.save();
        // Moves the origin to the square's top-left corner. For example, centre (100,50) and size
        // 48 give an origin of (76,26) and a scale of 2, so path point (12,12) lands on (100,50).
        canvas.translate(centerX - size / 2f, centerY - size / 2f);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        Paint p = paint;
        // Round caps and joins let very short stroked segments show as dots, as in the trial icon.
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        for (int i = 0; i < shapes[type].length; i++) {
            float stroke = strokes[type][i];
            // The colour is set before the alpha because setColor replaces the alpha channel. With
            // a shader set, the paint's alpha still modulates the gradient, which is how the
            // opacity table takes effect.
            p.setColor(0xFFFFFFFF);
            // Only the second part of the PRO icon skips the gradient and draws plain white, so it
            // stands out against the gradient shape beneath it.
            p.setShader(type == PRO && i == 1 ? null : purple);
            p.setAlpha(Math.round(opacity[type][i] * 255));
            // A zero width selects FILL, and FILL ignores the width set on the next line.
            p.setStyle(stroke == 0f ? Paint.Style.FILL : Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
            canvas.drawPath(shapes[type][i], p);
        }
        canvas.restore();
    }

    /**
     * Circle of radius 3 centred at (12,6), built from four cubic quarter arcs. Each control point
     * sits 1.65685 from its end point, which is 3 × 0.55228, the usual factor for approximating a
     * quarter circle with a cubic.
     */
    private static Path shareHeadPath() {
        Path path = new Path();
        path.moveTo(12, 9);
        path.cubicTo(10.3431f, 9, 9, 7.65685f, 9, 6);
        path.cubicTo(9, 4.34315f, 10.3431f, 3, 12, 3);
        path.cubicTo(13.6569f, 3, 15, 4.34315f, 15, 6);
        path.cubicTo(15, 7.65685f, 13.6569f, 9, 12, 9);
        path.close();
        return path;
    }

    /**
     * The same radius-3 circle, centred at (5.5,18).
     */
    private static Path shareLeftNodePath() {
        Path path = new Path();
        path.moveTo(5.5f, 21);
        path.cubicTo(3.84315f, 21, 2.5f, 19.6569f, 2.5f, 18);
        path.cubicTo(2.5f, 16.3431f, 3.84315f, 15, 5.5f, 15);
        path.cubicTo(7.15685f, 15, 8.5f, 16.3431f, 8.5f, 18);
        path.cubicTo(8.5f, 19.6569f, 7.15685f, 21, 5.5f, 21);
        path.close();
        return path;
    }

    /**
     * The same radius-3 circle, centred at (18.5,18).
     */
    private static Path shareRightNodePath() {
        Path path = new Path();
        path.moveTo(18.5f, 21);
        path.cubicTo(16.8431f, 21, 15.5f, 19.6569f, 15.5f, 18);
        path.cubicTo(15.5f, 16.3431f, 16.8431f, 15, 18.5f, 15);
        path.cubicTo(20.1569f, 15, 21.5f, 16.3431f, 21.5f, 18);
        path.cubicTo(21.5f, 19.6569f, 20.1569f, 21, 18.5f, 21);
        path.close();
        return path;
    }

    /**
     * Three open curves, each starting with its own moveTo and never closed. Because this part is
     * stroked, they draw as separate lines between the three circles: left arc, right arc and a
     * bottom arc. The opacity table draws them at half strength.
     */
    private static Path shareLinksPath() {
        Path path = new Path();
        path.moveTo(20, 13);
        path.cubicTo(20, 10.6106f, 18.9525f, 8.46589f, 17.2916f, 7);
        path.moveTo(4, 13);
        path.cubicTo(4, 10.6106f, 5.04752f, 8.46589f, 6.70838f, 7);
        path.moveTo(10, 20.748f);
        path.cubicTo(10.6392f, 20.9125f, 11.3094f, 21, 12, 21);
        path.cubicTo(12.6906f, 21, 13.3608f, 20.9125f, 14, 20.748f);
        return path;
    }

    /**
     * A filled half-disc of radius about 1 on the segment from (11,3.01) to (13,3.01). It rounds
     * the top end of the arrow shaft drawn by the next part.
     */
    private static Path videoArrowTopPath() {
        Path path = new Path();
        path.moveTo(11, 3.01254f);
        path.cubicTo(10.9983f, 2.46026f, 11.4446f, 2.01114f, 11.9969f, 2.00941f);
        path.cubicTo(12.5492f, 2.00768f, 12.9983f, 2.45399f, 13, 3.00627f);
        path.lineTo(11, 3.01254f);
        path.close();
        return path;
    }

    /**
     * Filled outline of the arrow: a shaft 2 units wide from y≈3 down to a tip at (12.039,15.42),
     * plus a left wing with a rounded end. It ends on the edge from (15.7344,11.7049) to
     * (14.3158,10.2951), which the arrow-head part closes with a rounded cap.
     */
    private static Path videoArrowPath() {
        Path path = new Path();
        path.moveTo(14.3158f, 10.2951f);
        path.lineTo(13.0269f, 11.592f);
        path.lineTo(13, 3.00627f);
        path.lineTo(11, 3.01254f);
        path.lineTo(11.0269f, 11.5983f);
        path.lineTo(9.73003f, 10.3095f);
        path.cubicTo(9.33828f, 9.92018f, 8.7051f, 9.92214f, 8.3158f, 10.3139f);
        path.cubicTo(7.9265f, 10.7056f, 7.92849f, 11.3388f, 8.32024f, 11.7281f);
        path.lineTo(8.32275f, 11.7306f);
        path.lineTo(8.32374f, 11.7316f);
        path.lineTo(12.039f, 15.4236f);
        path.lineTo(15.7206f, 11.7187f);
        path.lineTo(15.7262f, 11.7131f);
        path.lineTo(15.727f, 11.7123f);
        path.lineTo(15.7278f, 11.7115f);
        path.lineTo(15.7337f, 11.7056f);
        path.lineTo(15.7344f, 11.7049f);
        path.lineTo(14.3158f, 10.2951f);
        path.close();
        return path;
    }

    /**
     * Rounded cap on the end of the right wing. It shares its closing edge with the arrow part, so
     * both fills meet without a gap.
     */
    private static Path videoArrowHeadPath() {
        Path path = new Path();
        path.moveTo(15.7344f, 11.7049f);
        path.cubicTo(16.1237f, 11.3131f, 16.1217f, 10.6799f, 15.73f, 10.2906f);
        path.cubicTo(15.3382f, 9.90134f, 14.705f, 9.90335f, 14.3158f, 10.2951f);
        path.lineTo(15.7344f, 11.7049f);
        path.close();
        return path;
    }

    /**
     * Filled outline of a tray open at the top, with walls 2 units thick. The outer edges are x
     * 2..22 and y up to 22, and the inner edges are x 4..20 and y up to 20. Each rim ends in a
     * half-round of radius 1 centred at (6,9) and at (18,9).
     */
    private static Path videoTrayPath() {
        Path path = new Path();
        path.moveTo(4, 12);
        path.cubicTo(4, 10.8954f, 4.89543f, 10, 6, 10);
        path.cubicTo(6.55228f, 10, 7, 9.55228f, 7, 9);
        path.cubicTo(7, 8.44771f, 6.55228f, 8, 6, 8);
        path.cubicTo(3.79086f, 8, 2, 9.79086f, 2, 12);
        path.lineTo(2, 18);
        path.cubicTo(2, 20.2091f, 3.79086f, 22, 6, 22);
        path.lineTo(17, 22);
        path.cubicTo(19.7614f, 22, 22, 19.7614f, 22, 17);
        path.lineTo(22, 12);
        path.cubicTo(22, 9.79086f, 20.2091f, 8, 18, 8);
        path.cubicTo(17.4477f, 8, 17, 8.44771f, 17, 9);
        path.cubicTo(17, 9.55228f, 17.4477f, 10, 18, 10);
        path.cubicTo(19.1046f, 10, 20, 10.8954f, 20, 12);
        path.lineTo(20, 17);
        path.cubicTo(20, 18.6569f, 18.6569f, 20, 17, 20);
        path.lineTo(6, 20);
        path.cubicTo(4.89543f, 20, 4, 19.1046f, 4, 18);
        path.lineTo(4, 12);
        path.close();
        return path;
    }

    /**
     * Closed rounded rectangle spanning x 5..19 and y 2..22, stroked at width 1.5. Each corner
     * curve is two cubics meeting at a 45° point such as (5.87868, 2.87868).
     */
    private static Path musicBodyPath() {
        Path path = new Path();
        path.moveTo(5, 8);
        path.cubicTo(5, 5.17157f, 5, 3.75736f, 5.87868f, 2.87868f);
        path.cubicTo(6.75736f, 2, 8.17157f, 2, 11, 2);
        path.lineTo(13, 2);
        path.cubicTo(15.8284f, 2, 17.2426f, 2, 18.1213f, 2.87868f);
        path.cubicTo(19, 3.75736f, 19, 5.17157f, 19, 8);
        path.lineTo(19, 16);
        path.cubicTo(19, 18.8284f, 19, 20.2426f, 18.1213f, 21.1213f);
        path.cubicTo(17.2426f, 22, 15.8284f, 22, 13, 22);
        path.lineTo(11, 22);
        path.cubicTo(8.17157f, 22, 6.75736f, 22, 5.87868f, 21.1213f);
        path.cubicTo(5, 20.2426f, 5, 18.8284f, 5, 16);
        path.lineTo(5, 8);
        path.close();
        return path;
    }

    /**
     * Open curve, left unclosed so the stroke draws only the bracket. It runs from (19,4.5) out to
     * x = 22 and back to (19,19.5). Its stroke is drawn at half opacity.
     */
    private static Path musicRightEdgePath() {
        Path path = new Path();
        path.moveTo(19, 19.5f);
        path.cubicTo(19.4645f, 19.5f, 19.6968f, 19.5f, 19.8911f, 19.4692f);
        path.cubicTo(20.9608f, 19.2998f, 21.7998f, 18.4608f, 21.9692f, 17.3911f);
        path.cubicTo(22, 17.1968f, 22, 16.9645f, 22, 16.5f);
        path.lineTo(22, 7.5f);
        path.cubicTo(22, 7.0355f, 22, 6.80325f, 21.9692f, 6.60891f);
        path.cubicTo(21.7998f, 5.53918f, 20.9608f, 4.70021f, 19.8911f, 4.53078f);
        path.cubicTo(19.6968f, 4.5f, 19.4645f, 4.5f, 19, 4.5f);
        return path;
    }

    /**
     * Mirror of the right-edge curve about x = 12. It runs out to x = 2 between y 4.5 and 19.5.
     */
    private static Path musicLeftEdgePath() {
        Path path = new Path();
        path.moveTo(5, 19.5f);
        path.cubicTo(4.5355f, 19.5f, 4.30325f, 19.5f, 4.10891f, 19.4692f);
        path.cubicTo(3.03918f, 19.2998f, 2.20021f, 18.4608f, 2.03078f, 17.3911f);
        path.cubicTo(2, 17.1968f, 2, 16.9645f, 2, 16.5f);
        path.lineTo(2, 7.5f);
        path.cubicTo(2, 7.0355f, 2, 6.80325f, 2.03078f, 6.60891f);
        path.cubicTo(2.20021f, 5.53918f, 3.03918f, 4.70021f, 4.10891f, 4.53078f);
        path.cubicTo(4.30325f, 4.5f, 4.5355f, 4.5f, 5, 4.5f);
        return path;
    }

    /**
     * Filled at half opacity, since its stroke entry is 0. Only subpaths that enclose area show
     * under a fill. Any subpath that moves to a point and returns along the same segment covers
     * nothing.
     */
    private static Path musicDetailPath() {
        Path path = new Path();
        path.moveTo(12.7416f, 8.62936f);
        path.lineTo(12.4062f, 7.95854f);
        path.lineTo(12.4062f, 7.95854f);
        path.lineTo(12.7416f, 8.62936f);
        path.close();
        path.moveTo(14.0584f, 7.971f);
        path.lineTo(13.7229f, 7.30018f);
        path.lineTo(13.7229f, 7.30018f);
        path.lineTo(14.0584f, 7.971f);
        path.close();
        path.moveTo(13.9416f, 11.0294f);
        path.lineTo(13.6062f, 10.3585f);
        path.lineTo(13.6062f, 10.3585f);
        path.lineTo(13.9416f, 11.0294f);
        path.close();
        path.moveTo(12.0598f, 10.7227f);
        path.lineTo(12.7649f, 10.4673f);
        path.lineTo(12.7649f, 10.4673f);
        path.lineTo(12.0598f, 10.7227f);
        path.close();
        path.moveTo(13.1159f, 11.3754f);
        path.lineTo(13.029f, 10.6305f);
        path.lineTo(13.029f, 10.6305f);
        path.lineTo(13.1159f, 11.3754f);
        path.close();
        path.moveTo(15.9822f, 9.57014f);
        path.lineTo(16.7188f, 9.71114f);
        path.lineTo(16.7188f, 9.71114f);
        path.lineTo(15.9822f, 9.57014f);
        path.close();
        path.moveTo(15.6074f, 10.1765f);
        path.lineTo(16.0629f, 10.7723f);
        path.lineTo(16.0629f, 10.7723f);
        path.lineTo(15.6074f, 10.1765f);
        path.close();
        path.moveTo(14.8841f, 7.62495f);
        path.lineTo(14.971f, 8.36989f);
        path.lineTo(14.8841f, 7.62495f);
        path.close();
        path.moveTo(15.9402f, 8.27764f);
        path.lineTo(15.2351f, 8.53307f);
        path.lineTo(15.2351f, 8.53307f);
        path.lineTo(15.9402f, 8.27764f);
        path.close();
        path.moveTo(12.3926f, 8.82381f);
        path.lineTo(12.8482f, 9.41961f);
        path.lineTo(12.8482f, 9.41961f);
        path.lineTo(12.3926f, 8.82381f);
        path.close();
        path.moveTo(12.0178f, 9.43021f);
        path.lineTo(11.2812f, 9.28921f);
        path.lineTo(11.2812f, 9.28921f);
        path.lineTo(12.0178f, 9.43021f);
        path.close();
        // These four closed pieces each cover one quarter of a ring centred at (10,15), with inner
        // radius 1.25 and outer radius 2.75, for example 11.25 − 10 and 12.75 − 10 on the
        // horizontal axis. Together they form the note head.
        path.moveTo(11.25f, 15.0002f);
        path.cubicTo(11.25f, 15.6905f, 10.6904f, 16.2502f, 10, 16.2502f);
        path.lineTo(10, 17.7502f);
        path.cubicTo(11.5188f, 17.7502f, 12.75f, 16.519f, 12.75f, 15.0002f);
        path.lineTo(11.25f, 15.0002f);
        path.close();
        path.moveTo(10, 16.2502f);
        path.cubicTo(9.30964f, 16.2502f, 8.75f, 15.6905f, 8.75f, 15.0002f);
        path.lineTo(7.25f, 15.0002f);
        path.cubicTo(7.25f, 16.519f, 8.48122f, 17.7502f, 10, 17.7502f);
        path.lineTo(10, 16.2502f);
        path.close();
        path.moveTo(8.75f, 15.0002f);
        path.cubicTo(8.75f, 14.3098f, 9.30964f, 13.7502f, 10, 13.7502f);
        path.lineTo(10, 12.2502f);
        path.cubicTo(8.48122f, 12.2502f, 7.25f, 13.4814f, 7.25f, 15.0002f);
        path.lineTo(8.75f, 15.0002f);
        path.close();
        path.moveTo(10, 13.7502f);
        path.cubicTo(10.6904f, 13.7502f, 11.25f, 14.3098f, 11.25f, 15.0002f);
        path.lineTo(12.75f, 15.0002f);
        path.cubicTo(12.75f, 13.4814f, 11.5188f, 12.2502f, 10, 12.2502f);
        path.lineTo(10, 13.7502f);
        path.close();
        // Stem of the note, a band from x 11.25 to 12.75 and from y 10.0002 to 15.0002. It meets
        // the ring's right side at y 15.0002.
        path.moveTo(12.75f, 15.0002f);
        path.lineTo(12.75f, 10.0002f);
        path.lineTo(11.25f, 10.0002f);
        path.lineTo(11.25f, 15.0002f);
        path.lineTo(12.75f, 15.0002f);
        path.close();
        // These two parallelograms and the curved joints that follow build a thick outlined flag.
        // It runs between roughly (11.25,7) and (16.75,12.1) at the top of the stem. Each joint
        // shares its end points exactly with its neighbours so the pieces fill as one band.
        path.moveTo(13.0771f, 9.30018f);
        path.lineTo(14.3938f, 8.64182f);
        path.lineTo(13.7229f, 7.30018f);
        path.lineTo(12.4062f, 7.95854f);
        path.lineTo(13.0771f, 9.30018f);
        path.close();
        path.moveTo(14.9229f, 9.70018f);
        path.lineTo(13.6062f, 10.3585f);
        path.lineTo(14.2771f, 11.7002f);
        path.lineTo(15.5938f, 11.0418f);
        path.lineTo(14.9229f, 9.70018f);
        path.close();
        path.moveTo(11.25f, 9.82936f);
        path.cubicTo(11.25f, 10.0639f, 11.2498f, 10.2693f, 11.2585f, 10.4356f);
        path.cubicTo(11.2672f, 10.6f, 11.2866f, 10.7903f, 11.3546f, 10.9781f);
        path.lineTo(12.7649f, 10.4673f);
        path.cubicTo(12.7732f, 10.4901f, 12.7627f, 10.4765f, 12.7564f, 10.3568f);
        path.cubicTo(12.7502f, 10.2392f, 12.75f, 10.0804f, 12.75f, 9.82936f);
        path.lineTo(11.25f, 9.82936f);
        path.close();
        path.moveTo(13.6062f, 10.3585f);
        path.cubicTo(13.3817f, 10.4708f, 13.2396f, 10.5416f, 13.1316f, 10.5887f);
        path.cubicTo(13.0217f, 10.6366f, 13.0049f, 10.6333f, 13.029f, 10.6305f);
        path.lineTo(13.2028f, 12.1204f);
        path.cubicTo(13.4012f, 12.0972f, 13.5801f, 12.0295f, 13.731f, 11.9637f);
        path.cubicTo(13.8837f, 11.8971f, 14.0673f, 11.8051f, 14.2771f, 11.7002f);
        path.lineTo(13.6062f, 10.3585f);
        path.close();
        path.moveTo(11.3546f, 10.9781f);
        path.cubicTo(11.6311f, 11.7415f, 12.3963f, 12.2144f, 13.2028f, 12.1204f);
        path.lineTo(13.029f, 10.6305f);
        path.cubicTo(12.9138f, 10.6439f, 12.8044f, 10.5763f, 12.7649f, 10.4673f);
        path.lineTo(11.3546f, 10.9781f);
        path.close();
        path.moveTo(15.25f, 9.171f);
        path.cubicTo(15.25f, 9.27813f, 15.2499f, 9.33921f, 15.2482f, 9.38547f);
        path.cubicTo(15.2468f, 9.427f, 15.2446f, 9.43413f, 15.2455f, 9.42914f);
        path.lineTo(16.7188f, 9.71114f);
        path.cubicTo(16.7532f, 9.53144f, 16.75f, 9.34466f, 16.75f, 9.171f);
        path.lineTo(15.25f, 9.171f);
        path.close();
        path.moveTo(15.5938f, 11.0418f);
        path.cubicTo(15.7491f, 10.9642f, 15.9176f, 10.8835f, 16.0629f, 10.7723f);
        path.lineTo(15.1518f, 9.58074f);
        path.cubicTo(15.1559f, 9.57766f, 15.1505f, 9.5828f, 15.114f, 9.60269f);
        path.cubicTo(15.0734f, 9.62485f, 15.0188f, 9.65227f, 14.9229f, 9.70018f);
        path.lineTo(15.5938f, 11.0418f);
        path.close();
        path.moveTo(15.2455f, 9.42914f);
        path.cubicTo(15.234f, 9.48947f, 15.2006f, 9.54344f, 15.1518f, 9.58074f);
        path.lineTo(16.0629f, 10.7723f);
        path.cubicTo(16.4045f, 10.5112f, 16.638f, 10.1334f, 16.7188f, 9.71114f);
        path.lineTo(15.2455f, 9.42914f);
        path.close();
        path.moveTo(14.3938f, 8.64182f);
        path.cubicTo(14.6183f, 8.52957f, 14.7604f, 8.45877f, 14.8684f, 8.41169f);
        path.cubicTo(14.9783f, 8.3638f, 14.9951f, 8.36709f, 14.971f, 8.36989f);
        path.lineTo(14.7972f, 6.88f);
        path.cubicTo(14.5988f, 6.90314f, 14.4199f, 6.97089f, 14.269f, 7.03665f);
        path.cubicTo(14.1163f, 7.10323f, 13.9327f, 7.19529f, 13.7229f, 7.30018f);
        path.lineTo(14.3938f, 8.64182f);
        path.close();
        path.moveTo(16.75f, 9.171f);
        path.cubicTo(16.75f, 8.93645f, 16.7502f, 8.7311f, 16.7415f, 8.56472f);
        path.cubicTo(16.7328f, 8.40037f, 16.7134f, 8.21003f, 16.6454f, 8.02221f);
        path.lineTo(15.2351f, 8.53307f);
        path.cubicTo(15.2268f, 8.51028f, 15.2373f, 8.52386f, 15.2436f, 8.64354f);
        path.cubicTo(15.2498f, 8.76119f, 15.25f, 8.92f, 15.25f, 9.171f);
        path.lineTo(16.75f, 9.171f);
        path.close();
        path.moveTo(14.971f, 8.36989f);
        path.cubicTo(15.0862f, 8.35646f, 15.1956f, 8.42402f, 15.2351f, 8.53307f);
        path.lineTo(16.6454f, 8.02221f);
        path.cubicTo(16.3689f, 7.25886f, 15.6037f, 6.78593f, 14.7972f, 6.88f);
        path.lineTo(14.971f, 8.36989f);
        path.close();
        path.moveTo(12.4062f, 7.95854f);
        path.cubicTo(12.2509f, 8.0362f, 12.0824f, 8.11688f, 11.9371f, 8.228f);
        path.lineTo(12.8482f, 9.41961f);
        path.cubicTo(12.8441f, 9.4227f, 12.8495f, 9.41756f, 12.886f, 9.39766f);
        path.cubicTo(12.9266f, 9.3755f, 12.9812f, 9.34809f, 13.0771f, 9.30018f);
        path.lineTo(12.4062f, 7.95854f);
        path.close();
        path.moveTo(12.75f, 9.82936f);
        path.cubicTo(12.75f, 9.72223f, 12.7501f, 9.66114f, 12.7518f, 9.61489f);
        path.cubicTo(12.7532f, 9.57336f, 12.7554f, 9.56622f, 12.7545f, 9.57121f);
        path.lineTo(11.2812f, 9.28921f);
        path.cubicTo(11.2468f, 9.46891f, 11.25f, 9.6557f, 11.25f, 9.82936f);
        path.lineTo(12.75f, 9.82936f);
        path.close();
        path.moveTo(11.9371f, 8.228f);
        path.cubicTo(11.5955f, 8.48916f, 11.362f, 8.86692f, 11.2812f, 9.28921f);
        path.lineTo(12.7545f, 9.57121f);
        path.cubicTo(12.766f, 9.51088f, 12.7994f, 9.45692f, 12.8482f, 9.41961f);
        path.lineTo(11.9371f, 8.228f);
        path.close();
        return path;
    }

    /**
     * Stroked at width 2. An arc of radius 9 centred at (12,12) starts at (19.48,7), runs around
     * the left side and stops at (18.71,18), leaving a gap on the right. A check mark from
     * (16,12.29) through (17.8,14) to (22,10) sits in that gap. A vertical bar runs from y 8 to
     * 13.
     */
    private static Path trialClockPath() {
        Path path = new Path();
        path.moveTo(19.4845f, 7.0f);
        path.cubicTo(17.8699f, 4.58803f, 15.1204f, 3.0f, 12.0f, 3.0f);
        path.cubicTo(7.02944f, 3.0f, 3.0f, 7.02944f, 3.0f, 12.0f);
        path.cubicTo(3.0f, 16.9706f, 7.02944f, 21.0f, 12.0f, 21.0f);
        path.cubicTo(14.6655f, 21.0f, 17.0604f, 19.8412f, 18.7083f, 18.0f);
        path.moveTo(16.0f, 12.2857f);
        path.lineTo(17.8f, 14.0f);
        path.lineTo(22.0f, 10.0f);
        path.moveTo(12.0f, 8.0f);
        path.lineTo(12.0f, 13.0f);
        // This segment is only 0.01 long, but the round cap from draw turns it into a dot about 2
        // units across, below the bar.
        path.moveTo(12.0f, 16.0f);
        path.lineTo(12.01f, 16.0f);
        return path;
    }

    /**
     * Filled rounded square spanning 2..22 on both axes. Its sides bulge continuously rather than
     * meeting straight edges at arcs. Each side runs through a midpoint such as (12,2), with
     * corner control points near (4.01,4.01).
     */
    private static Path proCirclePath() {
        Path path = new Path();
        path.moveTo(7.25007f, 2.38782f);
        path.cubicTo(8.54878f, 2.0992f, 10.1243f, 2.0f, 12.0f, 2.0f);
        path.cubicTo(13.8757f, 2.0f, 15.4512f, 2.0992f, 16.7499f, 2.38782f);
        path.cubicTo(18.06f, 2.67897f, 19.1488f, 3.176f, 19.9864f, 4.01358f);
        path.cubicTo(20.824f, 4.85116f, 21.321f, 5.94002f, 21.6122f, 7.25007f);
        path.cubicTo(21.9008f, 8.54878f, 22.0f, 10.1243f, 22.0f, 12.0f);
        path.cubicTo(22.0f, 13.8757f, 21.9008f, 15.4512f, 21.6122f, 16.7499f);
        path.cubicTo(21.321f, 18.06f, 20.824f, 19.1488f, 19.9864f, 19.9864f);
        path.cubicTo(19.1488f, 20.824f, 18.06f, 21.321f, 16.7499f, 21.6122f);
        path.cubicTo(15.4512f, 21.9008f, 13.8757f, 22.0f, 12.0f, 22.0f);
        path.cubicTo(10.1243f, 22.0f, 8.54878f, 21.9008f, 7.25007f, 21.6122f);
        path.cubicTo(5.94002f, 21.321f, 4.85116f, 20.824f, 4.01358f, 19.9864f);
        path.cubicTo(3.176f, 19.1488f, 2.67897f, 18.06f, 2.38782f, 16.7499f);
        path.cubicTo(2.0992f, 15.4512f, 2.0f, 13.8757f, 2.0f, 12.0f);
        path.cubicTo(2.0f, 10.1243f, 2.0992f, 8.54878f, 2.38782f, 7.25007f);
        path.cubicTo(2.67897f, 5.94002f, 3.176f, 4.85116f, 4.01358f, 4.01358f);
        path.cubicTo(4.85116f, 3.176f, 5.94002f, 2.67897f, 7.25007f, 2.38782f);
        path.close();
        return path;
    }

    /**
     * Filled left-pointing chevron with rounded ends, tip near x 9.2 and y 12, and arms reaching
     * (13.7,8.3) and (13.7,15.7). It is the one part drawn in plain white, over the
     * gradient-filled square.
     */
    private static Path proChevronPath() {
        Path path = new Path();
        path.moveTo(13.7071f, 8.29289f);
        path.cubicTo(14.0976f, 8.68342f, 14.0976f, 9.31658f, 13.7071f, 9.70711f);
        path.lineTo(11.4142f, 12.0f);
        path.lineTo(13.7071f, 14.2929f);
        path.cubicTo(14.0976f, 14.6834f, 14.0976f, 15.3166f, 13.7071f, 15.7071f);
        path.cubicTo(13.3166f, 16.0976f, 12.6834f, 16.0976f, 12.2929f, 15.7071f);
        path.lineTo(9.5554f, 12.9696f);
        path.cubicTo(9.0199f, 12.4341f, 9.0199f, 11.5659f, 9.55541f, 11.0304f);
        path.lineTo(12.2929f, 8.29289f);
        path.cubicTo(12.6834f, 7.90237f, 13.3166f, 7.90237f, 13.7071f, 8.29289f);
        path.close();
        return path;
    }

}
