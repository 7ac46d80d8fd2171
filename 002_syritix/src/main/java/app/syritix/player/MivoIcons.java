/*
 * The icons of the watch row, the trust line, the offline tab and the row's cells, by the number
 * each caller passes: 1 saved, 2 video, 3 music, 4 the trust-line badge, 5 offline, 6 sleep timer.
 * Video, music, badge and timer are the LiteWatchIcons shapes; saved and offline have no drawn
 * shape yet and show a plain solid placeholder each, green for saved and violet for offline.
 */
package app.syritix.player;

import android.graphics.Canvas;
import android.graphics.Paint;

final class MivoIcons {
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private MivoIcons() {}

    /** Draws icon type centred on (cx, cy) in a size-by-size square; an unknown type draws nothing. */
    static void draw(Canvas canvas, int type, float cx, float cy, float size) {
        switch (type) {
            case 2: LiteWatchIcons.draw(canvas, LiteWatchIcons.VIDEO, cx, cy, size); break;
            case 3: LiteWatchIcons.draw(canvas, LiteWatchIcons.MUSIC, cx, cy, size); break;
            case 4: LiteWatchIcons.draw(canvas, LiteWatchIcons.PRO, cx, cy, size); break;
            case 6: LiteWatchIcons.draw(canvas, LiteWatchIcons.TRIAL, cx, cy, size); break;
            case 1:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF4CD38A);
                canvas.drawCircle(cx, cy, size * .4f, paint);
                break;
            case 5:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFB58AF0);
                float half = size * .36f;
                canvas.drawRoundRect(cx - half, cy - half, cx + half, cy + half, half / 3, half / 3, paint);
                break;
            default:
                break;
        }
    }
}
