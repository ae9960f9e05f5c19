package com.fc2.web.kyomoniex;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

class OverlayDrawer implements LayoutRenderer {
    final SeismicMapRenderer map;

    OverlayDrawer(SeismicMapRenderer m) {
        map = m;
    }

    @Override
    public void drawBar(float rawX, float rawY, float rawX2, float rawY2) {
        // Skipped when either end is exactly (0,0). A zero stroke width draws a one-pixel
        // hairline.
        if ((rawX != 0 || rawY != 0) && (rawX2 != 0 || rawY2 != 0)) {  // ゼロピタのときは除外
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0f);
            paint.setColor(map.strokeColor);
            map.canvas.drawLine(rawX, rawY, rawX2, rawY2, paint);
        }
    }

    /**
     * The text is stamped at the nine offsets from -1 to +1 in text colour to form an outline,
     * then drawn once on top. With alignLeft, the text starts at the point; otherwise it ends there.
     */
    @Override
    public void drawText(String text, float rawX, float rawY, boolean alignLeft, int color) {
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(0f);
        strokePaint.setTextSize(14);
        strokePaint.setColor(map.textColor);
        strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        if (alignLeft) {
            strokePaint.setTextAlign(Paint.Align.LEFT);
        } else {
            strokePaint.setTextAlign(Paint.Align.RIGHT);
        }
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                map.canvas.drawText(text, rawX + i, rawY + j, strokePaint);
            }
        }
        strokePaint.setTypeface(Typeface.DEFAULT);
        // color is used as the fill colour only on a black background.
        if (AppConfig.mapBackground.getIntValue() == Color.BLACK) {
            strokePaint.setColor(color);
        } else {
            strokePaint.setColor(map.strokeColor);
        }
        map.canvas.drawText(text, rawX, rawY, strokePaint);
    }
}
