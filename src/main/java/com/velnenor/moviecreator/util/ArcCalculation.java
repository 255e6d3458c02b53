package com.velnenor.moviecreator.util;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.velnenor.moviecreator.R;

/**
 * Geometry of an arc on a circle, for the arc-shaped bars. Angles are in degrees in the
 * convention of Canvas.drawArc: 0 points right and angles grow clockwise, so 90 points down and
 * 270 up.
 */
public class ArcCalculation {

    /** isInRange type of ArcTimeBar. */
    public static final int TYPE_TIME_BAR = 0;
    /** isInRange type of ArcSeekBar. */
    public static final int TYPE_SEEK_BAR = 1;

    private final float mCenterX;
    private final float mCenterY;
    private final float mStartAngle;
    private final float mEndAngle;
    private final int mRadius;

    /**
     * @param rect the bounds of the circle.
     * @param startAngle where the arc starts.
     * @param totalAngle the arc's sweep, clockwise from startAngle.
     * @param radius the circle's radius.
     */
    public ArcCalculation(RectF rect, float startAngle, float totalAngle, int radius) {
        mCenterX = rect.centerX();
        mCenterY = rect.centerY();
        mStartAngle = startAngle;
        mEndAngle = startAngle + totalAngle;
        mRadius = radius;
    }

    /**
     * A hit lies on the band around the circle, within the hit area offset of the radius, and
     * within the arc's angles widened by arc_hit_angle_offset at both ends.
     *
     * @param type TYPE_TIME_BAR or TYPE_SEEK_BAR, which picks the width of the band.
     */
    public boolean isInRange(Context context, float x, float y, int type) {
        int bandOffset = context.getResources().getDimensionPixelSize(type == TYPE_SEEK_BAR
                ? R.dimen.arcSeekbar_hit_area_offset : R.dimen.arcTimebar_hit_area_offset);
        int angleOffset = context.getResources().getInteger(R.integer.arc_hit_angle_offset);
        double distance = Math.hypot(x - mCenterX, y - mCenterY);
        if (Math.abs(distance - mRadius) > bandOffset) {
            return false;
        }
        double angle = getAngle(x, y);
        return mStartAngle - angleOffset <= angle && angle <= mEndAngle + angleOffset;
    }

    /**
     * @return whether the direction from the centre to the point lies within the arc's angles.
     */
    public boolean isInAngle(float x, float y) {
        double angle = getAngle(x, y);
        return mStartAngle <= angle && angle <= mEndAngle;
    }

    /**
     * @return the angle of the point seen from the centre, from 0 up to but not including 360.
     */
    public double getAngle(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * @return the point at the angle on the circle of radius + radiusOffset, relative to the
     *         centre.
     */
    public PointF coordinatesFromAngle(float angle, int radiusOffset) {
        double radian = Math.toRadians(angle);
        int r = mRadius + radiusOffset;
        return new PointF((float) (r * Math.cos(radian)), (float) (r * Math.sin(radian)));
    }

    /**
     * Given one coordinate of a point on the circle of radius + radiusOffset, relative to the
     * centre, returns the other one's distance from the centre.
     */
    public double getCoordinatesOnCircumference(float coordinate, int radiusOffset) {
        double r = mRadius + radiusOffset;
        return Math.sqrt(Math.max(0, r * r - (double) coordinate * coordinate));
    }
}
