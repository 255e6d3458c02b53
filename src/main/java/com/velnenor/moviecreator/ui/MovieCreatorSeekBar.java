/*
 * Limits where a drag on the seek bar may begin. At ACTION_DOWN a touch on the thumb, or anywhere
 * outside a full-width band defined by two dimension resources, starts a drag. The decision then
 * holds for the rest of the gesture, and unhandled gestures return false.
 */
package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.velnenor.moviecreator.lib.R;

public class MovieCreatorSeekBar extends SeekBar {

    boolean mIsDragging = false;

    public MovieCreatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect thumb = super.getThumb().getBounds();
            Resources res = getResources();
            int untouchableTop = res.getDimensionPixelOffset(R.dimen.seekbar_untouchable_top);
            int untouchableBottom = res.getDimensionPixelOffset(R.dimen.seekbar_untouchable_bottom);
            Rect untouchable = new Rect(0, untouchableTop, getWidth(), untouchableBottom);
            int x = (int) event.getX();
            int y = (int) event.getY();

            // A touch inside the band but off the thumb is refused, so taps there do not jump the
            // progress.
            mIsDragging = thumb.contains(x, y) || !untouchable.contains(x, y);
        }

        // Returning false on ACTION_DOWN means the view does not receive the rest of that gesture.
        if (mIsDragging) {
            ret = super.onTouchEvent(event);
        }

        return ret;
    }
}
