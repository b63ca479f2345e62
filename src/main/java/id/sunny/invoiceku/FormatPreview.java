/*
 * Draws a small, proportional sketch of a document format: a bordered paper panel, a header that
 * changes with fmt.layout, a title box, a three-row table and a total area, all colored from
 * fmt.primary and fmt.secondary. Every coordinate is a fraction of the view's current width and
 * height, so the sketch scales to whatever size the parent gives it. The layout switch draws the
 * header and leaves y at the top of the body that all layouts share. Layout 2 also moves x, so the
 * body lines up to the right of its side stripe. One Paint is reused for every shape, so each step
 * sets its own color first.
 */
package id.sunny.invoiceku;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Pratinjau miniatur satu format.
 */
public class FormatPreview extends View {
    private final Formats.Format fmt;
    /**
     * Shared by every shape and changed from step to step. Layout 7 switches it to STROKE and must
     * switch it back to FILL, because bar() and all later rectangles depend on fill mode.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FormatPreview(Context c, Formats.Format fmt) {
        super(c);
        this.fmt = fmt;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read at draw time, so it always uses the latest layout size. At zero width or height
        // every shape collapses to nothing.
        float w = getWidth(), h = getHeight();

        // panel kertas
        paint.setColor(Color.rgb(210, 218, 228));
        // The outer rectangle, with the white one inset by 2 on each side drawn over it, leaves a
        // 2-pixel border around the paper.
        canvas.drawRoundRect(0, 0, w, h, 6, 6, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(2, 2, w - 2, h - 2, 5, 5, paint);

        // The horizontal inset is 10% of the width plus the 2-pixel border. For example, w=200
        // gives x=22 and x2=178.
        float pad = w * 0.1f;
        float x = pad + 2, x2 = w - pad - 2;
        int p = fmt.primary, s = fmt.secondary;
        int grayLine = Color.rgb(190, 198, 208);
        float y;

        // Each case draws a header and sets y to where the title box starts. Layout values without
        // their own case, including 1, use the default branch.
        switch (fmt.layout) {
            case 0:
                paint.setColor(p);
                // The header band fills the top 24% of the height. A thin secondary-colored strip
                // from 24% to 27% sits under it.
                canvas.drawRect(2, 2, w - 2, h * 0.24f, paint);
                paint.setColor(s);
                canvas.drawRect(2, h * 0.24f, w - 2, h * 0.27f, paint);
                paint.setColor(Color.WHITE);
                bar(canvas, x, h * 0.10f, w * 0.34f, h * 0.045f);
                bar(canvas, x2 - w * 0.26f, h * 0.10f, w * 0.26f, h * 0.045f);
                bar(canvas, x, h * 0.17f, w * 0.24f, h * 0.03f);
                y = h * 0.36f; break;
            case 2:
                paint.setColor(p); canvas.drawRect(2, 2, w * 0.07f + 2, h - 2, paint);
                paint.setColor(s); canvas.drawRect(w * 0.07f + 2, 2, w * 0.09f + 2, h - 2, paint);
                // The stripes end at 9% of the width plus 2, so body content for this layout
                // starts at 17% of the width. x2 stays the same, which narrows the table.
                x = w * 0.17f + 2;
                paint.setColor(p); bar(canvas, x, h * 0.09f, w * 0.36f, h * 0.05f);
                paint.setColor(grayLine); bar(canvas, x, h * 0.16f, w * 0.26f, h * 0.03f);
                paint.setColor(Color.rgb(90, 98, 110)); bar(canvas, x2 - w * 0.26f, h * 0.09f, w * 0.26f, h * 0.05f);
                paint.setColor(p); canvas.drawRect(x, h * 0.24f, x2, h * 0.26f, paint);
                y = h * 0.34f; break;
            case 3:
                paint.setColor(grayLine); bar(canvas, x, h * 0.09f, w * 0.30f, h * 0.035f);
                paint.setColor(Color.rgb(60, 66, 76)); bar(canvas, x2 - w * 0.30f, h * 0.08f, w * 0.30f, h * 0.06f);
                paint.setColor(Formats.tint(p, 0.4f)); canvas.drawRect(x, h * 0.20f, x2, h * 0.215f, paint);
                y = h * 0.29f; break;
            case 4:
                paint.setColor(Formats.tint(p, 0.85f)); canvas.drawRoundRect(x, h * 0.06f, x2, h * 0.28f, 7, 7, paint);
                paint.setColor(p); bar(canvas, x + w * 0.05f, h * 0.11f, w * 0.34f, h * 0.05f);
                paint.setColor(grayLine); bar(canvas, x + w * 0.05f, h * 0.19f, w * 0.26f, h * 0.03f);
                paint.setColor(Color.rgb(90, 98, 110)); bar(canvas, x2 - w * 0.31f, h * 0.11f, w * 0.26f, h * 0.05f);
                y = h * 0.37f; break;
            case 5:
                // Each bar starts at (1 − width)/2 of the view width, for example 0.30 + 0.40 =
                // 0.70 here, so these bars are centered.
                paint.setColor(p); bar(canvas, w * 0.30f, h * 0.08f, w * 0.40f, h * 0.055f);
                paint.setColor(grayLine); bar(canvas, w * 0.36f, h * 0.155f, w * 0.28f, h * 0.03f);
                paint.setColor(Color.rgb(90, 98, 110)); bar(canvas, w * 0.34f, h * 0.21f, w * 0.32f, h * 0.045f);
                paint.setColor(p);
                canvas.drawRect(x, h * 0.29f, x2, h * 0.305f, paint);
                canvas.drawRect(x, h * 0.32f, x2, h * 0.33f, paint);
                y = h * 0.40f; break;
            case 6:
                // Same band and strip as layout 0, but the band uses a fixed color in place of the
                // primary, and there is no third header bar.
                paint.setColor(Color.rgb(24, 26, 32)); canvas.drawRect(2, 2, w - 2, h * 0.24f, paint);
                paint.setColor(s); canvas.drawRect(2, h * 0.24f, w - 2, h * 0.27f, paint);
                paint.setColor(Color.WHITE);
                bar(canvas, x, h * 0.10f, w * 0.34f, h * 0.045f);
                bar(canvas, x2 - w * 0.26f, h * 0.10f, w * 0.26f, h * 0.045f);
                y = h * 0.36f; break;
            case 7:
                paint.setColor(p);
                // A 2-pixel outer frame and a 1-pixel inner frame are drawn as outlines. The fill
                // style is restored before the header bars are drawn.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawRect(5, 5, w - 5, h - 5, paint);
                paint.setStrokeWidth(1);
                canvas.drawRect(8, 8, w - 8, h - 8, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(p); bar(canvas, x, h * 0.10f, w * 0.36f, h * 0.05f);
                paint.setColor(Color.rgb(90, 98, 110)); bar(canvas, x2 - w * 0.26f, h * 0.10f, w * 0.26f, h * 0.05f);
                paint.setColor(p); canvas.drawRect(x, h * 0.22f, x2, h * 0.24f, paint);
                y = h * 0.32f; break;
            default:
                paint.setColor(p); bar(canvas, x, h * 0.09f, w * 0.38f, h * 0.055f);
                paint.setColor(grayLine); bar(canvas, x, h * 0.165f, w * 0.28f, h * 0.03f);
                paint.setColor(Color.rgb(90, 98, 110)); bar(canvas, x2 - w * 0.28f, h * 0.09f, w * 0.28f, h * 0.055f);
                paint.setColor(p); canvas.drawRect(x, h * 0.24f, x2, h * 0.265f, paint);
                y = h * 0.33f; break;
        }

        // judul box + tabel
        paint.setColor(grayLine); bar(canvas, x, y, w * 0.22f, h * 0.028f);
        paint.setColor(Color.rgb(90, 98, 110)); bar(canvas, x, y + h * 0.045f, w * 0.34f, h * 0.04f);

        // The table header row starts 13% of the height below the title box. For example, layout 0
        // with h=300 gives y=108, a header row at y=147 and a row height of 16.5.
        y += h * 0.13f; // tabel dimulai
        float rh = h * 0.055f;
        paint.setColor(Formats.tint(p, 0.78f)); canvas.drawRect(x, y, x2, y + rh, paint);
        y += rh + h * 0.03f;
        // Draws three placeholder rows, each 6.2% of the height below the one before. In layouts 0
        // and 4, only the middle row (i=1) gets a tinted band, which starts slightly above the
        // row's bars.
        for (int i = 0; i < 3; i++) {
            if ((fmt.layout == 0 || fmt.layout == 4) && i % 2 == 1) {
                paint.setColor(Formats.tint(p, 0.92f));
                canvas.drawRect(x, y - h * 0.012f, x2, y + h * 0.045f, paint);
            }
            paint.setColor(grayLine); bar(canvas, x + w * 0.02f, y, w * 0.34f, h * 0.032f);
            bar(canvas, x2 - w * 0.24f, y, w * 0.20f, h * 0.032f);
            y += h * 0.062f;
        }
        y += h * 0.02f;

        // total
        if (fmt.layout == 0 || fmt.layout == 4 || fmt.layout == 6) {
            paint.setColor(p);
            canvas.drawRoundRect(x2 - w * 0.42f, y, x2, y + h * 0.07f, 5, 5, paint);
            paint.setColor(Color.WHITE);
            bar(canvas, x2 - w * 0.20f, y + h * 0.02f, w * 0.15f, h * 0.032f);
        } else {
            paint.setColor(Color.rgb(90, 98, 110));
            bar(canvas, x2 - w * 0.38f, y + h * 0.01f, w * 0.14f, h * 0.035f);
            paint.setColor(p);
            bar(canvas, x2 - w * 0.20f, y + h * 0.01f, w * 0.18f, h * 0.04f);
        }
    }

    /**
     * The corner radius is half the height, which gives fully rounded ends. The third argument is
     * a width added to x, not a right edge, and the shape uses the shared paint's current color.
     */
    private void bar(Canvas c, float x, float y, float w, float h) {
        c.drawRoundRect(x, y, x + w, y + h, h / 2, h / 2, paint);
    }
}
