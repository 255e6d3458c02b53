/*
 * Positions a horizontal menu layout so that it is centred between two given x points while
 * staying within left and right edges. doLayoutIslandMenu stores its arguments, and onLayout
 * replays them whenever the layout changes once all four have been set.
 */
package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class IslandMenuLinearLayout extends LinearLayout {

    /**
     * -1 means doLayoutIslandMenu has not been called yet, which stops onLayout from
     * repositioning.
     */
    private int mLeftCardinalPoint = -1;
    private int mRightCardinalPoint = -1;
    private int mLeftEdge = -1;
    private int mRightEdge = -1;

    public IslandMenuLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed
                && mLeftCardinalPoint != -1
                && mRightCardinalPoint != -1
                && mLeftEdge != -1
                && mRightEdge != -1) {

            doLayoutIslandMenu(mLeftCardinalPoint, mRightCardinalPoint, mLeftEdge, mRightEdge);

        }

        super.onLayout(changed, l, t, r, b);
    }

    public void doLayoutIslandMenu(
            final int leftCardinalPoint,
            final int rightCardinalPoint,
            final int leftEdge,
            final int rightEdge) {
        // A fixed width from the layout params is used directly; MATCH_PARENT or WRAP_CONTENT are
        // negative, so the current measured width is used instead.
        int islandMenuWidth = getLayoutParams().width;
        if (islandMenuWidth < 0) {
            islandMenuWidth = getWidth();
        }

        mLeftCardinalPoint = leftCardinalPoint;
        mRightCardinalPoint = rightCardinalPoint;
        mLeftEdge = leftEdge;
        mRightEdge = rightEdge;

        // With zero width (not yet measured) the arguments are stored but nothing moves; the next
        // changed layout applies them.
        if (islandMenuWidth > 0) {

            final int centerOfCardinalPoints =
                    (leftCardinalPoint + rightCardinalPoint) / 2;

            // Points 100 and 300 with width 120 give x 140; with rightEdge 250 the right clamp
            // then moves it to 130.
            int islandMenuX = centerOfCardinalPoints - (islandMenuWidth / 2);

            if (islandMenuX < leftEdge) {

                islandMenuX = leftEdge;

            }
            // The right clamp runs after the left one, so a menu wider than the space between the
            // edges ends up aligned to the right edge.
            if (islandMenuX + islandMenuWidth > rightEdge) {

                islandMenuX = rightEdge - islandMenuWidth;

            }

            setX(islandMenuX);

        }
    }

}
