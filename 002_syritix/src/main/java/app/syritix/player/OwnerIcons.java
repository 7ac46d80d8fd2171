/*
 * Builds icon outlines as Path arrays keyed by an integer kind and draws them at a requested
 * centre and height. paths returns fresh Paths on each call; Shape takes them once, measures their
 * combined bounds, moves the largest path to index 0 and later scales the group so the bounds
 * height equals the requested size. The active flag and the two colours decide which paths are
 * filled and which are stroked, with kinds 0 and 2 handled apart from the rest.
 */
package app.syritix.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Vector icon paths, selected by kind, and a helper that scales and draws them.
 */
final class OwnerIcons {

    /**
     * Coordinates are in each icon's own units; only their bounds matter, since Shape rescales
     * them. An unknown kind returns an empty array.
     */
    static Path[] paths(int kind) {
        switch (kind) {
            case 5: { // headphones
                Path a = new Path();
                a.moveTo(18f, 9f); a.lineTo(16f, 9f);
                a.cubicTo(14.89543f, 9f, 14f, 9.895431f, 14f, 11f);
                a.lineTo(14f, 13f); a.cubicTo(14f, 14.10457f, 14.89543f, 15f, 16f, 15f);
                a.lineTo(16f, 15f); a.cubicTo(17.10457f, 15f, 18f, 14.10457f, 18f, 13f);
                a.lineTo(18f, 9f);
                a.cubicTo(18f, 4.029437f, 13.970563f, 0f, 9f, 0f);
                a.cubicTo(4.029437f, 0f, 0f, 4.029437f, 0f, 9f);
                a.lineTo(0f, 13f);
                a.cubicTo(1.3527075e-16f, 14.10457f, 0.8954305f, 15f, 2f, 15f);
                a.lineTo(2f, 15f); a.cubicTo(3.1045694f, 15f, 4f, 14.10457f, 4f, 13f);
                a.lineTo(4f, 11f); a.cubicTo(4f, 9.895431f, 3.1045694f, 9f, 2f, 9f);
                a.lineTo(0f, 9f);
                // Shifting the band and ear cups by 3 units makes them share a space with path b,
                // which is drawn already in that space; together they span 3 to 21 on both axes.
                a.offset(3f, 3f);
                Path b = new Path();
                b.moveTo(21f, 14f); b.lineTo(21f, 18f);
                b.cubicTo(21f, 20f, 20.333332f, 21f, 19f, 21f);
                b.cubicTo(17.666668f, 21f, 16f, 21f, 14f, 21f);
                return new Path[]{ a, b };
            }
            case 4: { // curved share arrow
                Path a = new Path();
                a.moveTo(13.47f, 4.13998f);
                a.cubicTo(12.74f, 4.35998f, 12.28f, 5.96f, 12.09f, 7.91f);
                a.cubicTo(6.77997f, 7.91f, 2f, 13.4802f, 2f, 20.0802f);
                a.cubicTo(4.19f, 14.0802f, 8.99995f, 12.45f, 12.14f, 12.45f);
                a.cubicTo(12.34f, 14.21f, 12.79f, 15.6202f, 13.47f, 15.8202f);
                a.cubicTo(15.57f, 16.4302f, 22f, 12.4401f, 22f, 9.98006f);
                a.cubicTo(22f, 7.52006f, 15.57f, 3.52998f, 13.47f, 4.13998f);
                a.close();
                return new Path[]{ a };
            }
            case 1: { // rounded outline with a play triangle inside
                Path a = new Path();
                a.moveTo(28.7844f, 5.3345f);
                a.lineTo(12.5015f, 13.9923f);
                a.cubicTo(9.2194f, 15.7374f, 7.5643f, 19.6955f, 8.99f, 23.1284f);
                a.cubicTo(10.1703f, 25.9706f, 12.9023f, 27.5904f, 15.7126f, 27.5374f);
                a.cubicTo(16.1434f, 27.5293f, 16.2927f, 28.098f, 15.9123f, 28.3003f);
                a.lineTo(12.803f, 29.9535f);
                a.cubicTo(9.5209f, 31.6986f, 7.8658f, 35.6567f, 9.2915f, 39.0896f);
                a.cubicTo(10.927f, 43.0277f, 15.5414f, 44.619f, 19.2157f, 42.6654f);
                a.lineTo(35.4985f, 34.0077f);
                a.cubicTo(38.7806f, 32.2626f, 40.4358f, 28.3046f, 39.0102f, 24.8716f);
                a.cubicTo(37.8299f, 22.0294f, 35.0979f, 20.4095f, 32.2875f, 20.4625f);
                a.cubicTo(31.8567f, 20.4706f, 31.7074f, 19.9019f, 32.0878f, 19.6996f);
                a.lineTo(35.1971f, 18.0464f);
                a.cubicTo(38.4792f, 16.3013f, 40.1344f, 12.3434f, 38.7088f, 8.9104f);
                a.cubicTo(37.0734f, 4.9722f, 32.4589f, 3.3808f, 28.7845f, 5.3345f);
                a.close();
                Path b = new Path();
                b.moveTo(29.4044f, 24.2533f);
                b.lineTo(20.3112f, 19.0033f);
                b.lineTo(20.3112f, 29.5033f);
                b.lineTo(29.4044f, 24.2533f);
                b.close();
                return new Path[]{ a, b };
            }
            // Path a holds the inner circle (radius 14), outer circle (radius 16) and plus sign
            // under even-odd filling: the band between the circles has one crossing and the plus,
            // inside both circles, has three, so both fill while the gap between them stays empty.
            // Paths b and c are the outer disc and plus alone.
            case 2: { // plus in a circle: ring outline, filled disc, plus sign
                Path a = new Path();
                a.moveTo(16f, 30f);
                a.cubicTo(8.268f, 30f, 2f, 23.73f, 2f, 16f);
                a.cubicTo(2f, 8.27f, 8.268f, 2f, 16f, 2f);
                a.cubicTo(23.732f, 2f, 30f, 8.27f, 30f, 16f);
                a.cubicTo(30f, 23.73f, 23.732f, 30f, 16f, 30f);
                a.lineTo(16f, 30f); a.close();
                a.moveTo(16f, 0f);
                a.cubicTo(7.163f, 0f, 0f, 7.16f, 0f, 16f);
                a.cubicTo(0f, 24.84f, 7.163f, 32f, 16f, 32f);
                a.cubicTo(24.837f, 32f, 32f, 24.84f, 32f, 16f);
                a.cubicTo(32f, 7.16f, 24.837f, 0f, 16f, 0f);
                a.lineTo(16f, 0f); a.close();
                a.moveTo(22f, 15f); a.lineTo(17f, 15f); a.lineTo(17f, 10f);
                a.cubicTo(17f, 9.45f, 16.553f, 9f, 16f, 9f);
                a.cubicTo(15.447f, 9f, 15f, 9.45f, 15f, 10f);
                a.lineTo(15f, 15f); a.lineTo(10f, 15f);
                a.cubicTo(9.447f, 15f, 9f, 15.45f, 9f, 16f);
                a.cubicTo(9f, 16.55f, 9.447f, 17f, 10f, 17f);
                a.lineTo(15f, 17f); a.lineTo(15f, 22f);
                a.cubicTo(15f, 22.55f, 15.447f, 23f, 16f, 23f);
                a.cubicTo(16.553f, 23f, 17f, 22.55f, 17f, 22f);
                a.lineTo(17f, 17f); a.lineTo(22f, 17f);
                a.cubicTo(22.553f, 17f, 23f, 16.55f, 23f, 16f);
                a.cubicTo(23f, 15.45f, 22.553f, 15f, 22f, 15f);
                a.lineTo(22f, 15f); a.close();
                a.setFillType(Path.FillType.EVEN_ODD);
                Path b = new Path();
                b.moveTo(16f, 0f);
                b.cubicTo(7.163f, 0f, 0f, 7.16f, 0f, 16f);
                b.cubicTo(0f, 24.84f, 7.163f, 32f, 16f, 32f);
                b.cubicTo(24.837f, 32f, 32f, 24.84f, 32f, 16f);
                b.cubicTo(32f, 7.16f, 24.837f, 0f, 16f, 0f);
                b.lineTo(16f, 0f); b.close();
                b.setFillType(Path.FillType.EVEN_ODD);
                Path c = new Path();
                c.moveTo(22f, 15f); c.lineTo(17f, 15f); c.lineTo(17f, 10f);
                c.cubicTo(17f, 9.45f, 16.553f, 9f, 16f, 9f);
                c.cubicTo(15.447f, 9f, 15f, 9.45f, 15f, 10f);
                c.lineTo(15f, 15f); c.lineTo(10f, 15f);
                c.cubicTo(9.447f, 15f, 9f, 15.45f, 9f, 16f);
                c.cubicTo(9f, 16.55f, 9.447f, 17f, 10f, 17f);
                c.lineTo(15f, 17f); c.lineTo(15f, 22f);
                c.cubicTo(15f, 22.55f, 15.447f, 23f, 16f, 23f);
                c.cubicTo(16.553f, 23f, 17f, 22.55f, 17f, 22f);
                c.lineTo(17f, 17f); c.lineTo(22f, 17f);
                c.cubicTo(22.553f, 17f, 23f, 16.55f, 23f, 16f);
                c.cubicTo(23f, 15.45f, 22.553f, 15f, 22f, 15f);
                c.lineTo(22f, 15f); c.close();
                c.setFillType(Path.FillType.EVEN_ODD);
                return new Path[]{ a, b, c };
            }
            case 3: { // play triangle
                Path a = new Path();
                a.moveTo(20.4086f, 9.35258f);
                a.cubicTo(22.5305f, 10.5065f, 22.5305f, 13.4935f, 20.4086f, 14.6474f);
                a.lineTo(7.59662f, 21.6145f);
                a.cubicTo(5.53435f, 22.736f, 3f, 21.2763f, 3f, 18.9671f);
                a.lineTo(3f, 5.0329f);
                a.cubicTo(3f, 2.72368f, 5.53435f, 1.26402f, 7.59661f, 2.38548f);
                a.lineTo(20.4086f, 9.35258f);
                a.close();
                return new Path[]{ a };
            }
            // Open strokes only; none of these paths is closed except the small circle g.
            case 0: { // house outline
                Path a = new Path();
                a.moveTo(22f, 22f); a.lineTo(2f, 22f);
                Path b = new Path();
                b.moveTo(2f, 11f); b.lineTo(10.1259f, 4.49931f);
                b.cubicTo(11.2216f, 3.62279f, 12.7784f, 3.62279f, 13.8741f, 4.49931f);
                b.lineTo(22f, 11f);
                Path c = new Path();
                c.moveTo(15.5f, 5.5f); c.lineTo(15.5f, 3.5f);
                c.cubicTo(15.5f, 3.22386f, 15.7239f, 3f, 16f, 3f);
                c.lineTo(18.5f, 3f);
                c.cubicTo(18.7761f, 3f, 19f, 3.22386f, 19f, 3.5f);
                c.lineTo(19f, 8.5f);
                Path d = new Path();
                d.moveTo(4f, 22f); d.lineTo(4f, 9.5f);
                Path e = new Path();
                e.moveTo(20f, 22f); e.lineTo(20f, 9.5f);
                Path f = new Path();
                f.moveTo(15f, 22f); f.lineTo(15f, 17f);
                f.cubicTo(15f, 15.5858f, 15f, 14.8787f, 14.5607f, 14.4393f);
                f.cubicTo(14.1213f, 14f, 13.4142f, 14f, 12f, 14f);
                f.cubicTo(10.5858f, 14f, 9.87868f, 14f, 9.43934f, 14.4393f);
                f.cubicTo(9f, 14.8787f, 9f, 15.5858f, 9f, 17f);
                f.lineTo(9f, 22f);
                Path g = new Path();
                g.moveTo(14f, 9.5f);
                g.cubicTo(14f, 10.6046f, 13.1046f, 11.5f, 12f, 11.5f);
                g.cubicTo(10.8954f, 11.5f, 10f, 10.6046f, 10f, 9.5f);
                g.cubicTo(10f, 8.39543f, 10.8954f, 7.5f, 12f, 7.5f);
                g.cubicTo(13.1046f, 7.5f, 14f, 8.39543f, 14f, 9.5f);
                g.close();
                return new Path[]{ a, b, c, d, e, f, g };
            }
        }
        // An empty array leaves Shape bounds empty, so draw returns without painting.
        return new Path[0];
    }

    /**
     * Holds one icon's paths and their union bounds; a Shape can be reused for every draw, but
     * draw changes the style, colour and shader of the Paint it is given.
     */
    static final class Shape {
        final int kind;
        final RectF bounds = new RectF();
        final Path[] paths;

        Shape(int kind) {
            this.kind = kind;
            this.paths = paths(kind);
            int largest = 0;
            float area = -1f;
            // computeBounds here may count curve control points, so bounds can run slightly past
            // the drawn outline.
            for (int i = 0; i < paths.length; i++) {
                RectF pathBounds = new RectF();
                paths[i].computeBounds(pathBounds, true);
                bounds.union(pathBounds);
                float pathArea = pathBounds.width() * pathBounds.height();
                // Strictly greater keeps the first of equal areas, and the start value of −1 picks
                // even a zero-area line. For kind 2, a and b both measure 32 × 32 = 1024, so a
                // stays first; for kind 0 the roof b (about 20 × 7.4) beats the flat ground line
                // and moves to index 0.
                if (pathArea > area) { area = pathArea; largest = i; }
            }
            // Largest path goes first so it is the one filled when active
            if (paths.length > 0) {
                // Swaps rather than sorts, so the other paths keep their order except the one that
                // trades places with the largest.
                Path background = paths[largest];
                paths[largest] = paths[0];
                paths[0] = background;
            }
        }

        /**
         * Uses white for the accent and black for the inner colour.
         */
        void draw(Canvas canvas, Paint paint, float cx, float cy, float size, boolean active) {
            draw(canvas, paint, cx, cy, size, active, Color.WHITE, Color.BLACK);
        }

        void draw(Canvas canvas, Paint paint, float cx, float cy, float size, boolean active, int accent, int background) {
            // Guards the division below; an empty or perfectly flat icon draws nothing.
            if (bounds.height() <= 0f) return;
            // Scaling by height keeps the aspect ratio: a bounds height of 18 and a size of 36
            // give scale 2.
            float scale = size / bounds.height();
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(scale, scale);
            // Applied in reverse order, these steps move the bounds centre to the origin, scale
            // it, then place it at (cx, cy).
            canvas.translate(-bounds.centerX(), -bounds.centerY());
            // Inactive fills the even-odd ring-and-plus path with the accent; active fills the
            // solid disc with the accent, then the plus in the background colour so it reads as a
            // cut-out.
            if (kind == 2) {
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(accent);
                canvas.drawPath(paths[active ? 1 : 0], paint);
                if (active) {
                    paint.setColor(background);
                    canvas.drawPath(paths[2], paint);
                }
                canvas.restore();
                return;
            }
            // Always stroked in the accent whatever the active flag; the 1.5-unit width grows with
            // scale, so with a bounds height of 19 and a size of 38 it is 3 px.
            if (kind == 0) {
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(accent);
                paint.setStrokeWidth(1.5f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                for (Path path : paths) canvas.drawPath(path, paint);
                canvas.restore();
                return;
            }
            paint.setShader(null);
            // Divided by scale because the canvas scales strokes too: the on-screen width is
            // always size / 16, so a 32 px icon gets a 2 px line.
            paint.setStrokeWidth(size / 16f / scale);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (int i = 0; i < paths.length; i++) {
                // When active, path 0 (the largest) is filled in the accent and the rest are
                // stroked in the background colour on top of it; when inactive every path is an
                // accent outline.
                paint.setColor(active && i > 0 ? background : accent);
                paint.setStyle(active && i == 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
                canvas.drawPath(paths[i], paint);
            }
            canvas.restore();
            // Only this branch resets the paint to fill style on the way out; the kind 0 branch
            // leaves it stroking.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
