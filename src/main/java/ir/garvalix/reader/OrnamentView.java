/*
 * Draws a translucent grid of eight-pointed star outlines as a decorative background that
 * accessibility services skip.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class OrnamentView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    OrnamentView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Star size follows the view height with a floor of 35; e.g. height 150 gives size 50,
        // spacing 70, outer radius 32.5 and inner radius 15.
        float size = Math.max(35f, height / 3f);
        float step = size * 1.4f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        paint.setColor(Color.argb(65, 224, 195, 128));
        // Star centres start at the top-left corner, so stars on the first row and column are
        // partly clipped.
        for (float x = 0; x < width; x += step) {
            for (float y = 0; y < height; y += step) {
                Path star = new Path();
                // Sixteen vertices at 22.5-degree steps alternating outer and inner radius form
                // eight points.
                for (int i = 0; i < 16; i++) {
                    double angle = Math.PI * i / 8d;
                    float radius = i % 2 == 0 ? size * 0.65f : size * 0.3f;
                    float px = x + (float) Math.cos(angle) * radius;
                    float py = y + (float) Math.sin(angle) * radius;
                    if (i == 0) star.moveTo(px, py);
                    else star.lineTo(px, py);
                }
                star.close();
                canvas.drawPath(star, paint);
            }
        }
    }
}
