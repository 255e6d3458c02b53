/*
 * Draws a focus border as a stroked rectangle over the full bounds of a view. A single static
 * Paint, with colour and stroke width taken from resources, is built on the first call and then
 * shared by every caller.
 */
package com.velnenor.moviecreator.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.velnenor.moviecreator.lib.R;
import com.velnenor.moviecreator.util.LayoutUtil;

public final class DrawFocusedHelper {

    /**
     * Set on first use from the first caller's resources and never rebuilt.
     */
    private static Paint sBorderPaint = null;

    private DrawFocusedHelper() {
        // Do nothing.
    }

    public static void drawFocused(Canvas canvas, View caller) {
        if (sBorderPaint == null) {
            Paint paint = new Paint();
            Resources res = caller.getContext().getResources();
            int borderColor = LayoutUtil.getColor(res, R.color.actionbar_button_focus_border_color, null);
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.actionbar_button_focus_border_width));
            sBorderPaint = paint;
        }
        canvas.drawRect(0, 0, caller.getWidth(), caller.getHeight(), sBorderPaint);
    }
}
