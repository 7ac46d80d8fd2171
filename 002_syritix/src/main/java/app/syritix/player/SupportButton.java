/*
 * Draws a small clickable support button that opens a WhatsApp link, and inside a centered square
 * alternates between an icon drawn by OwnerIcons.Shape and a vector WhatsApp logo. onDraw works
 * out from the uptime clock which frame is current and how far the slide between frames has gone,
 * then calls drawFrame once or twice with vertical offsets, clipped to the square. The logo paths
 * are built once by whatsapp() in a 32-unit coordinate space and scaled on each draw. The view
 * keeps itself animated by posting delayed invalidations, and stays still on the icon when system
 * animations are off.
 */
package app.syritix.player;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

final class SupportButton extends View {
    final OwnerIcons.Shape shape = new OwnerIcons.Shape(5);
    /**
     * One Paint is reused for both frames and every logo layer, so each layer must set the style,
     * shader and color it needs before drawing.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Built once per view; drawFrame reads the array by index and relies on the order border,
     * fill, ring, phone.
     */
    final Path[] whatsappPaths = whatsapp();

    SupportButton(Context context) {
        super(context);
        setTag("MIVO_SUPPORT");
        setClickable(true);
        setFocusable(true);
        setContentDescription(WatchActions.text("Поддержка в WhatsApp", "WhatsApp dəstəyi", "WhatsApp support"));
        // Only ActivityNotFoundException, thrown when no installed app can handle the view intent,
        // is caught; it becomes a short toast in the device language.
        setOnClickListener(v -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/10000000000")));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(context, WatchActions.text("Не удалось открыть WhatsApp", "WhatsApp açılmadı", "Could not open WhatsApp"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Side of the frame square, 21dp, for example 42 px at density 2; the clip and both frames
        // use this value.
        float size = 21f * getResources().getDisplayMetrics().density;
        // An animator duration scale of 0, meaning system animations are turned off, freezes the
        // button on the icon frame and schedules no further redraws.
        boolean animate = Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        // Position in an 8-second cycle of the uptime clock, so every instance of this view shows
        // the same phase at the same moment.
        long elapsed = SystemClock.uptimeMillis() % 8000L;
        // Alternates every 4 seconds between the app icon and the WhatsApp logo
        boolean logo = animate && elapsed >= 4000L;
        // Slide progress rises from 0 to 1 over the first 450 ms of each 4-second half, then stays
        // at 1. Example: elapsed 4225 gives logo true and progress 0.5, so the logo is drawn
        // half a view height below center while the icon is drawn half a height above it, both
        // moving upward.
        float progress = animate ? Math.min(1f, (elapsed % 4000L) / 450f) : 1f;
        canvas.save();
        // The clip keeps the sliding frames from showing outside the centered square; the
        // save/restore pair removes it again for anything drawn later.
        canvas.clipRect((getWidth() - size) / 2f, (getHeight() - size) / 2f, (getWidth() + size) / 2f, (getHeight() + size) / 2f);
        drawFrame(canvas, logo, (1f - progress) * getHeight(), size);
        // The outgoing frame is drawn only while a slide is still in progress.
        if (progress < 1f) drawFrame(canvas, !logo, (-progress) * getHeight(), size);
        canvas.restore();
        if (animate && isShown() && getWindowVisibility() == VISIBLE) {
            // Redraws at about 30 fps during a slide and every 200 ms otherwise, so the next
            // switch is caught. Posting stops while the view or its window is hidden and resumes
            // only when something else triggers onDraw.
            postInvalidateDelayed(progress < 1f ? 33L : 200L);
        }
    }

    /**
     * With logo false the icon frame is drawn centered and shifted by translation, at size ×
     * 0.875 × 16/17; a 42 px square gives an icon size of about 34.6 px.
     */
    private void drawFrame(Canvas canvas, boolean logo, float translation, float size) {
        if (!logo) {
            shape.draw(canvas, paint, getWidth() / 2f, getHeight() / 2f + translation,
                    size * 0.875f * 16f / 17f, false, ChromePalette.ink(this), ChromePalette.cutout(this));
            return;
        }
        canvas.save();
        // Moves the origin to the square's top-left corner plus the slide offset, then scales so
        // the 32-unit logo space fills the square, for example a scale of 1.3125 for 42 px.
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f + translation);
        float scale = size / 32f;
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        // The shader is cleared before each solid fill, because a gradient left on the shared
        // paint would override the color.
        paint.setShader(null);
        paint.setColor(0xFFBFC8D0);
        // Layer order matters: the border is drawn underneath, then the gradient disc, then the
        // white ring and phone on top.
        canvas.drawPath(whatsappPaths[0], paint);
        paint.setShader(new LinearGradient(26.5f, 7f, 4f, 28f, 0xFF5BD066, 0xFF27B43E, Shader.TileMode.CLAMP));
        canvas.drawPath(whatsappPaths[1], paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        canvas.drawPath(whatsappPaths[2], paint);
        canvas.drawPath(whatsappPaths[3], paint);
        canvas.restore();
    }

    /**
     * All paths use a 32×32 unit box. The outlines use even-odd fill, so each inner contour cuts a
     * hole and leaves a ring with a tail rather than a solid shape.
     */
    static Path[] whatsapp() {
        // The border is the same outline as ring moved one unit down, so it shows as an edge below
        // the white ring.
        Path border = new Path();
        border.setFillType(Path.FillType.EVEN_ODD);
        border.moveTo(16f, 31f);
        border.cubicTo(23.732f, 31f, 30f, 24.732f, 30f, 17f);
        border.cubicTo(30f, 9.26801f, 23.732f, 3f, 16f, 3f);
        border.cubicTo(8.26801f, 3f, 2f, 9.26801f, 2f, 17f);
        border.cubicTo(2f, 19.5109f, 2.661f, 21.8674f, 3.81847f, 23.905f);
        border.lineTo(2f, 31f);
        border.lineTo(9.31486f, 29.3038f);
        border.cubicTo(11.3014f, 30.3854f, 13.5789f, 31f, 16f, 31f);
        border.close();
        border.moveTo(16f, 28.8462f);
        border.cubicTo(22.5425f, 28.8462f, 27.8462f, 23.5425f, 27.8462f, 17f);
        border.cubicTo(27.8462f, 10.4576f, 22.5425f, 5.15385f, 16f, 5.15385f);
        border.cubicTo(9.45755f, 5.15385f, 4.15385f, 10.4576f, 4.15385f, 17f);
        border.cubicTo(4.15385f, 19.5261f, 4.9445f, 21.8675f, 6.29184f, 23.7902f);
        border.lineTo(5.23077f, 27.7692f);
        border.lineTo(9.27993f, 26.7569f);
        border.cubicTo(11.1894f, 28.0746f, 13.5046f, 28.8462f, 16f, 28.8462f);
        border.close();
        // A single-contour disc with a tail, inset slightly inside the ring; this is the layer
        // that receives the gradient.
        Path fillSurface = new Path();
        fillSurface.setFillType(Path.FillType.EVEN_ODD);
        fillSurface.moveTo(28f, 16f);
        fillSurface.cubicTo(28f, 22.6274f, 22.6274f, 28f, 16f, 28f);
        fillSurface.cubicTo(13.4722f, 28f, 11.1269f, 27.2184f, 9.19266f, 25.8837f);
        fillSurface.lineTo(5.09091f, 26.9091f);
        fillSurface.lineTo(6.16576f, 22.8784f);
        fillSurface.cubicTo(4.80092f, 20.9307f, 4f, 18.5589f, 4f, 16f);
        fillSurface.cubicTo(4f, 9.37258f, 9.37258f, 4f, 16f, 4f);
        fillSurface.cubicTo(22.6274f, 4f, 28f, 9.37258f, 28f, 16f);
        fillSurface.close();
        Path ring = new Path();
        ring.setFillType(Path.FillType.EVEN_ODD);
        ring.moveTo(16f, 30f);
        ring.cubicTo(23.732f, 30f, 30f, 23.732f, 30f, 16f);
        ring.cubicTo(30f, 8.26801f, 23.732f, 2f, 16f, 2f);
        ring.cubicTo(8.26801f, 2f, 2f, 8.26801f, 2f, 16f);
        ring.cubicTo(2f, 18.5109f, 2.661f, 20.8674f, 3.81847f, 22.905f);
        ring.lineTo(2f, 30f);
        ring.lineTo(9.31486f, 28.3038f);
        ring.cubicTo(11.3014f, 29.3854f, 13.5789f, 30f, 16f, 30f);
        ring.close();
        ring.moveTo(16f, 27.8462f);
        ring.cubicTo(22.5425f, 27.8462f, 27.8462f, 22.5425f, 27.8462f, 16f);
        ring.cubicTo(27.8462f, 9.45755f, 22.5425f, 4.15385f, 16f, 4.15385f);
        ring.cubicTo(9.45755f, 4.15385f, 4.15385f, 9.45755f, 4.15385f, 16f);
        ring.cubicTo(4.15385f, 18.5261f, 4.9445f, 20.8675f, 6.29184f, 22.7902f);
        ring.lineTo(5.23077f, 26.7692f);
        ring.lineTo(9.27993f, 25.7569f);
        ring.cubicTo(11.1894f, 27.0746f, 13.5046f, 27.8462f, 16f, 27.8462f);
        ring.close();
        // The handset glyph, drawn as one closed contour.
        Path phone = new Path();
        phone.setFillType(Path.FillType.EVEN_ODD);
        phone.moveTo(12.5f, 9.49989f);
        phone.cubicTo(12.1672f, 8.83131f, 11.6565f, 8.8905f, 11.1407f, 8.8905f);
        phone.cubicTo(10.2188f, 8.8905f, 8.78125f, 9.99478f, 8.78125f, 12.05f);
        phone.cubicTo(8.78125f, 13.7343f, 9.52345f, 15.578f, 12.0244f, 18.3361f);
        phone.cubicTo(14.438f, 20.9979f, 17.6094f, 22.3748f, 20.2422f, 22.3279f);
        phone.cubicTo(22.875f, 22.2811f, 23.4167f, 20.0154f, 23.4167f, 19.2503f);
        phone.cubicTo(23.4167f, 18.9112f, 23.2062f, 18.742f, 23.0613f, 18.696f);
        phone.cubicTo(22.1641f, 18.2654f, 20.5093f, 17.4631f, 20.1328f, 17.3124f);
        phone.cubicTo(19.7563f, 17.1617f, 19.5597f, 17.3656f, 19.4375f, 17.4765f);
        phone.cubicTo(19.0961f, 17.8018f, 18.4193f, 18.7608f, 18.1875f, 18.9765f);
        phone.cubicTo(17.9558f, 19.1922f, 17.6103f, 19.083f, 17.4665f, 19.0015f);
        phone.cubicTo(16.9374f, 18.7892f, 15.5029f, 18.1511f, 14.3595f, 17.0426f);
        phone.cubicTo(12.9453f, 15.6718f, 12.8623f, 15.2001f, 12.5959f, 14.7803f);
        phone.cubicTo(12.3828f, 14.4444f, 12.5392f, 14.2384f, 12.6172f, 14.1483f);
        phone.cubicTo(12.9219f, 13.7968f, 13.3426f, 13.254f, 13.5313f, 12.9843f);
        phone.cubicTo(13.7199f, 12.7145f, 13.5702f, 12.305f, 13.4803f, 12.05f);
        phone.cubicTo(13.0938f, 10.953f, 12.7663f, 10.0347f, 12.5f, 9.49989f);
        phone.close();
        // The returned order is the index order that drawFrame reads.
        return new Path[]{border, fillSurface, ring, phone};
    }
}
