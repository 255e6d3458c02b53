/*
 * Draws a seek bar as an arc of a circle and turns touches on that arc into progress values. Both
 * drawables are inner classes that paint straight from the view's fields. Progress.draw must run
 * first: it lazily builds the bounding rectangle and the ArcCalculation, and until then touches
 * are refused and the thumb is not drawn. onTouchEvent maps a touch angle to progress. The
 * mUpdateDraw flag it sets for the length of a drag decides which thumb bitmap Thumb.draw paints.
 */
package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.ArcCalculation;
import com.velnenor.moviecreator.util.LayoutUtil;
import com.velnenor.moviecreator.util.LogUtil;

public class ArcSeekBar extends SeekBar {

    private static final String TAG = "[TimeShiftVideo][" + ArcSeekBar.class.getSimpleName() + "]";
    private float mArcStartAngle = 0f;
    private float mArcEndAngle = 0f;
    private float mArcTotalAngle = 0f;
    private float mArcHitAngleOffset = 0f;
    private ArcCalculation mArcCalc = null;
    private int mRadius = 0;
    private Bitmap mSeekThumbNormal = null;
    private Bitmap mSeekThumbActive = null;
    private RectF mRect = null;
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
    /**
     * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it gates ACTION_MOVE
     * handling and selects the pressed thumb bitmap.
     */
    private boolean mUpdateDraw = false;
    /**
     * Read once in init, so the arc placement in Progress.draw follows the orientation at
     * construction time.
     */
    private int mOrientation = -1;

    public ArcSeekBar(Context context) {

        super(context, null, R.style.TimeShiftVideoSeekBar);
        init(context, null);

    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, R.style.TimeShiftVideoSeekBar);

        init(context, attrs);

    }

    public ArcSeekBar(Context context, AttributeSet attrs) {

        super(context, attrs, R.style.TimeShiftVideoSeekBar);

        init(context, attrs);

    }

    /**
     * The listener is kept here and not passed to the base class, so updateProgress is the place
     * that notifies it, always with fromUser set to true.
     */
    @Override
    public void setOnSeekBarChangeListener(
            final OnSeekBarChangeListener listener) {

        mOnSeekBarChangeListener = listener;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.logD(TAG, "ArcSeekBar onTouchEvent");
        // mArcCalc is created during the first Progress.draw, so touches that arrive before the
        // first draw are not consumed.
        if (isEnabled() && mArcCalc != null) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Returning false for a down outside the hit area means the view does not take
                    // the gesture, so its later events are not delivered here.
                    if (mArcCalc.isInRange(getContext(), event.getX(), event.getY(), 1)) {

                        mUpdateDraw = true;

                        updateProgress(event);

                    } else {
                        return false;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    // A move is handled only while a drag is active and the point lies within the
                    // arc's angle; otherwise progress stays where it was.
                    if (mUpdateDraw && mArcCalc.isInAngle(event.getX(), event.getY())) {

                        updateProgress(event);

                    } else {
                        return false;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // Clearing the flag and invalidating makes Thumb.draw switch back to the
                    // normal bitmap.
                    if (mUpdateDraw) {

                        mUpdateDraw = false;

                        invalidate();

                    }

                    break;
                default:
                    break;
            }

        } else {
            return false;
        }

        return true;
    }

    private void init(Context context, AttributeSet attrs) {

        // Replacing both drawables makes the base SeekBar's drawing go through the arc painters
        // below.
        setProgressDrawable(new Progress());
        setThumb(new Thumb());

        if (attrs != null) {

            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.TimeShiftArc);

            mArcStartAngle = a.getInt(R.styleable.TimeShiftArc_arc_start_angle, 0 /*defValue*/);
            mArcEndAngle = a.getInt(R.styleable.TimeShiftArc_arc_end_angle, 0 /*defValue*/);

            // The sweep in degrees; it stays 0 when no attributes are supplied.
            mArcTotalAngle = mArcEndAngle - mArcStartAngle;
            mArcHitAngleOffset = a.getInt(R.styleable.TimeShiftArc_arc_hit_angle_offset, 0);

            a.recycle();

        }

        getTextureBitmap();
        Configuration config = getResources().getConfiguration();
        mOrientation = config.orientation;

    }

    private void getTextureBitmap() {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.outHeight = 10;
        options.outWidth = 10;

        mSeekThumbNormal = BitmapFactory.decodeResource(getContext()
                .getResources(), R.drawable.timeshift_video_seek_icn,
                options);
        mSeekThumbActive = BitmapFactory.decodeResource(getContext()
                .getResources(),
                R.drawable.timeshift_video_seek_pressed_icn,
                options);

    }

    /**
     * Scales the clamped angle linearly into 0..getMax(): with start 180, end 270 and max 100, a
     * touch at 225 degrees gives (225 - 180) * 100 / 90 = 50.
     */
    private void updateProgress(MotionEvent event) {

        float angle = getAngle(event.getX(), event.getY());

        int progress = (int) ((angle - mArcStartAngle) * getMax() / mArcTotalAngle);

        setProgress(progress);

        if (mOnSeekBarChangeListener != null) {

            mOnSeekBarChangeListener.onProgressChanged(this /*seekBar*/, progress, true /*fromUser*/);

        }

    }

    /**
     * Clamping keeps a touch past either end of the arc at progress 0 or getMax() rather than out
     * of range.
     */
    private float getAngle(float x, float y) {

        float angle = (float) mArcCalc.getAngle(x, y);

        if (angle < mArcStartAngle) {

            angle = mArcStartAngle;

        } else if (mArcEndAngle < angle) {

            angle = mArcEndAngle;

        }

        return angle;

    }

    private class Progress extends Drawable {

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public void draw(Canvas canvas) {

            Paint paint = new Paint();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10f);
            paint.setAntiAlias(true);

            // The rectangle is built once from the view size on first draw and then reused, which
            // also fixes the centre that ArcCalculation uses.
            if (mRect == null) {
                int min = Math.min(getWidth(), getHeight());
                int max = Math.max(getWidth(), getHeight());
                mRadius = getResources().getDimensionPixelSize(R.dimen.arcSeekbar_circle_radius);
                int offset = getResources().getDimensionPixelSize(R.dimen.arcTimebar_normal_circle_offset);

                // The circle centre sits offset pixels past the long edge and halfway along the
                // short one; in landscape at 400x200 with offset 20 and radius 150 the centre is
                // (420, 100), so only part of the circle falls inside the view.
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mRect = new RectF(
                            (max + offset) - mRadius,
                            (min / 2) - mRadius,
                            (max + offset) + mRadius,
                            (min / 2) + mRadius);
                } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    mRect = new RectF(
                            (min / 2) - mRadius,
                            (max + offset) - mRadius,
                            (min / 2) + mRadius,
                            (max + offset) + mRadius);
                } else {
                    LogUtil.logW(TAG, "unexpected orientation :" + mOrientation);
                    return;
                }
            }

            if (mArcCalc == null) {

                mArcCalc = new ArcCalculation(
                        mRect,
                        mArcStartAngle,
                        mArcTotalAngle,
                        mRadius
                );

            }

            // The filled sweep in whole degrees: a total of 90 with progress 50 of max 100 gives
            // 45.
            int progress = (int) mArcTotalAngle * getProgress() / getMax();

            Resources res = getResources();
            int barColor;
            if (progress > 0) {
                barColor = LayoutUtil.getColor(res, R.color.timeshift_seekbar_active_color, null);
                paint.setColor(barColor);
                canvas.drawArc(mRect, mArcStartAngle, progress,
                        false, paint);
            }

            // The remaining sweep up to the end angle is drawn in the normal colour, so the two
            // arcs together always span the whole arc.
            if (mArcEndAngle - (mArcStartAngle + progress) > 0) {
                barColor = LayoutUtil.getColor(res, R.color.timeshift_seekbar_normal_color, null);
                paint.setColor(barColor);
                canvas.drawArc(mRect, mArcStartAngle + progress,
                        mArcEndAngle - (mArcStartAngle + progress),
                        false, paint);
            }

        }

    }

    private class Thumb extends Drawable {

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public void draw(Canvas canvas) {
            // Progress.draw leaves mRect unset for an orientation that is neither landscape nor
            // portrait.
            if (mRect == null) {
                return;
            }

            // The same angle formula as the filled arc, so the thumb sits at the boundary between
            // the two colours.
            int thumbposition =
                    (int) (mArcStartAngle + (mArcTotalAngle * getProgress() / getMax()));

            Matrix matrix = new Matrix();

            // Centres the bitmap on the origin first, so the later steps place its middle on the
            // arc.
            int translateX = -mSeekThumbNormal.getWidth() / 2;
            int translateY = -mSeekThumbNormal.getHeight() / 2;

            matrix.postTranslate(translateX, translateY);

            // Moves the thumb to the rightmost point of the circle, at angle 0, before the
            // rotation.
            matrix.postTranslate(mRect.centerX() + mRadius, mRect.centerY());

            // Rotating about the circle centre carries the thumb along the circle to the progress
            // angle, measured the same way as drawArc.
            matrix.postRotate(thumbposition, mRect.centerX(), mRect.centerY());

            if (mUpdateDraw) {

                canvas.drawBitmap(mSeekThumbActive, matrix, null);

            } else {

                canvas.drawBitmap(mSeekThumbNormal, matrix, null);

            }

        }

    }

}
