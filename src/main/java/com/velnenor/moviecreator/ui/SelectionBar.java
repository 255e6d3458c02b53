package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.LayoutUtil;
import com.velnenor.moviecreator.util.MovieCreatorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view for Selection bar.
 */
public class SelectionBar extends TimeBar {

    /**
     * Fraction of getMax() that resetPosition trims from each end of the default selection.
     */
    private static final float DEFAULT_POSITION_RATIO = 0.15f;

    /**
     * Hit-test results from whichPointer. They are also passed to the listener as the "which"
     * argument.
     */
    public static final int POINTER_NONE = 0;
    public static final int POINTER_IN = 1;
    public static final int POINTER_OUT = 3;
    public static final int POINTER_VACANT_SPACE = 4;
    public static final int POINTER_BETWEEN_IN_OUT = 5;

    private Drawable mSelectionIndicatorDrawable;

    private int mMinimumOffset = 1;

    private boolean mScrubbing;

    private int mPressedThumb = POINTER_NONE;

    /**
     * In and out points are pixel offsets from mTimeBarRect.left, measured as in a left-to-right
     * layout, within 0..mTimeBarRect.width(). The setters keep mInPoint below mOutPoint.
     */
    private int mInPoint;
    private int mOutPoint;
    /**
     * Gap between the touch x and the grabbed point at ACTION_DOWN. Subtracting it on ACTION_MOVE
     * keeps the point from jumping under the finger.
     */
    private int mPointerCorrection;
    private Paint mPaintForGrayout = new Paint();
    private Paint mPaintFixedInternal = new Paint();
    private SelectionListener mListener;
    /**
     * Overlay ranges are in position units on the getMax() scale, not pixels. They are converted
     * when drawn.
     */
    private List<DrawerInfo> mDrawerInfo = new ArrayList<DrawerInfo>();

    /**
     * Interval mode.
     */
    public enum IntervalMode {
        HIDE,
        CUSTOM,
        FIXED
    }

    private IntervalMode mIntervalMode = IntervalMode.HIDE;

    /**
     * OutsideOverlay.
     */
    public enum OutsideOverlayMode {
        NONE,
        GRAY_OUT
    }

    /**
     * for DrawerInfo.
     */
    private static class DrawerInfo {
        private Drawable mDrawable;
        private int in;
        private int out;

        public DrawerInfo(final int in, final int out, final Drawable d) {
            this.in = in;
            this.out = out;
            mDrawable = d;
        }
    }

    private OutsideOverlayMode mOutsideOverlayMode = OutsideOverlayMode.NONE;

    private final Bitmap mLeftPointerBitmap;
    private final Bitmap mRightPointerBitmap;
    private final Bitmap mSelectionBoundaryBitmap;
    private int mSensitivityOutsideMargin;
    private final int mSelectionThumbOffsetTop;
    private final int mSelectionThumbOffsetBottom;
    private final int mSelectionThumbOffsetInside;
    private final int mSelectionThumbOffsetOutside;
    private final int mSelectionDividerOffsetLeft;
    private final int mSelectionDividerOffsetInside;
    private int mExpansionTouchEventCatchArea;
    private int mMenuAreaMarginTop;
    private final int mSelectionIndicatorHeight;
    private final NinePatchDrawable mSelectionIndicatorDrawableBackground;

    /**
     * Listener for SelectionBar.
     */
    public interface SelectionListener {

        /**
         * The Method call the when Scrubbing Start..
         *
         * @param which which Pointer ? The scrubbing interactions on which pointer.
         */
         void onScrubbingStart(int which);

        /**
         * The Method call the when Scrubbing Moving.
         *
         * @param position scrubbing position.
         * @param which Pointer ? The scrubbing interactions on which pointer.
         */
        void onScrubbingMove(int position, int which);

        /**
         * The Method call the when Stop Scrubbing.
         * @param inPosition The current inPosition
         * @param outPosition The current outPosition
         */
        void onScrubbingEnd(int inPosition, int outPosition);

        /**
         * The Method call the when the vacant space is tapped.
         */
        void onTapVacantSpace();

        /**
         * The Method call the when Dual Scrubbing Moving.
         *
         * @param inPosition The new inPosition
         * @param inPointer particular which pointer ? The in scrubbing interaction pointer.
         * @param outPosition The new outPosition
         * @param outPointer particular which pointer ? The out scrubbing interaction pointer.
         */
        void onScrubbingDualMove(int inPosition, int inPointer, int outPosition, int outPointer);
    }

    /**
     * Constructor of SelectionBar.
     * @param context The Context
     * @param attrs The Attributes
     */
    public SelectionBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Resources resource = getResources();
        mLeftPointerBitmap = BitmapFactory.decodeResource(
                resource, R.drawable.cam_editor_trim_sides_icn);
        mRightPointerBitmap = BitmapFactory.decodeResource(
                resource, R.drawable.cam_editor_trim_sides_icn);

        int svgHeight = resource.getDimensionPixelSize(R.dimen.film_roll_image_height);
        Bitmap original = BitmapFactory.decodeResource(resource,
                R.drawable.cam_editor_seek_bar_icn);
        mSelectionBoundaryBitmap = MovieCreatorUtil.resizeBitmap(
                original, original.getWidth(), svgHeight,
                MovieCreatorUtil.ResizeBitmapScaleType.FIT_XY);
        // The decoded original is recycled right after resizing. Only mSelectionBoundaryBitmap is
        // kept.
        original.recycle();

        mSensitivityOutsideMargin =
                resource.getDimensionPixelSize(R.dimen.selectionbar_outside_margin);
        mSelectionThumbOffsetTop = resource.getDimensionPixelOffset(
                R.dimen.selectionbar_thumb_offset_top);
        mSelectionThumbOffsetBottom = resource.getDimensionPixelOffset(
                R.dimen.selectionbar_thumb_offset_bottom);
        mSelectionThumbOffsetInside = resource.getDimensionPixelOffset(
                R.dimen.selectionbar_thumb_offset_inside);
        mSelectionThumbOffsetOutside = resource.getDimensionPixelOffset(
                R.dimen.selectionbar_thumb_offset_outside);
        mSelectionDividerOffsetLeft =
                resource.getDimensionPixelSize(R.dimen.selectionbar_divider_offset_left);
        mSelectionDividerOffsetInside =
                resource.getDimensionPixelSize(R.dimen.selectionbar_divider_offset_inside);
        mExpansionTouchEventCatchArea =
                resource.getDimensionPixelSize(R.dimen.expansion_touch_event_catch_area);
        mMenuAreaMarginTop = resource.getDimensionPixelSize(R.dimen.scroll_area_marginTop);

        Drawable back = LayoutUtil.getDrawable(context, R.drawable.cam_edit_speed_color_bg_icn);
        // The cast needs this resource to be a nine-patch, or construction throws
        // ClassCastException.
        mSelectionIndicatorDrawableBackground = (NinePatchDrawable) back;
        mSelectionIndicatorHeight = resource.getDimensionPixelSize(
                R.dimen.selectionbar_speed_indicator_height);
        mPaintForGrayout.setColor(
                LayoutUtil.getColor(getResources(), R.color.selectionbar_grayout_overlay, null));
        mPaintFixedInternal.setColor(
                LayoutUtil.getColor(getResources(), R.color.selectionbar_selected_interval, null));
    }

    /**
     * The Method setMax.
     *
     * @param max max
     */
    @Override
    public void setMax(final int max) {
        super.setMax(max);
        resetPosition();
        // Runs after resetPosition, so that reset still clamps with the previous offset. Example:
        // max 10000 and a 1080 px bar give ceil(9.26) = 10.
        mMinimumOffset = (int) Math.ceil((double) max / mTimeBarRect.width());
    }

    /**
     * The Method resets in / out position to default.
     * resetPosition.
     */
    public void resetPosition() {
        // Example: max 1000 gives in = 150 and out = 850.
        int in = (int) (getMax() * DEFAULT_POSITION_RATIO);
        int out = getMax() - in;
        // Out is set first so that setInPosition clamps against the new out point, not a stale
        // one.
        setOutPosition(out);
        setInPosition(in);
        invalidate();
    }

    /**
     * Sets the listener.
     * @param listener The SelectionListener
     */
    public void setListener(final SelectionListener listener) {
        // Rejects null because onTouchEvent calls mListener with no null check.
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        mListener = listener;
    }

    /**
     * The Method dispatchDraw.
     *
     * @param canvas canvas
     */
    @Override
    protected synchronized void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.save();
        boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // In RTL the points are mirrored about the bar width. Example: width 1000, in 100 and out
        // 700 draw from 300 to 900.
        final int rightpoint = isRtl ? (mTimeBarRect.width() - mInPoint) : mOutPoint;
        final int leftpoint = isRtl ? (mTimeBarRect.width() - mOutPoint) : mInPoint;
        // Grays the bar left of the in point and right of the out point. This only happens while
        // the interval is visible.
        if (mIntervalMode != IntervalMode.HIDE && mOutsideOverlayMode
                == OutsideOverlayMode.GRAY_OUT) {
            canvas.drawRect(mTimeBarRect.left, mTimeBarRect.top,
                    mTimeBarRect.left + leftpoint, mTimeBarRect.bottom, mPaintForGrayout);
            canvas.drawRect(mTimeBarRect.left + rightpoint, mTimeBarRect.top,
                    mTimeBarRect.right, mTimeBarRect.bottom, mPaintForGrayout);
        }

        // Positions map to pixels as width * pos / max, multiplying before dividing. Example:
        // width 1000, max 60000 and in 15000 give 250.
        for (DrawerInfo info : mDrawerInfo) {
            int left;
            int right;
            if (isRtl) {
                left = mTimeBarRect.left + mTimeBarRect.width()
                        - mTimeBarRect.width() * info.out / getMax();
                right = mTimeBarRect.left + mTimeBarRect.width()
                        - mTimeBarRect.width() * info.in / getMax();
            } else {
                left = mTimeBarRect.left + mTimeBarRect.width() * info.in / getMax();
                right = mTimeBarRect.left + mTimeBarRect.width() * info.out / getMax();
            }
            // Overlays and the indicator share a strip of mSelectionIndicatorHeight directly above
            // the bar.
            int top = mTimeBarRect.top - mSelectionIndicatorHeight;
            int bottom = mTimeBarRect.top;
            info.mDrawable.setBounds(left, top, right, bottom);
            info.mDrawable.draw(canvas);
        }

        // The full-width background is drawn first, and the selected span of the indicator is
        // drawn over it.
        if (mSelectionIndicatorDrawable != null) {
            mSelectionIndicatorDrawableBackground.setBounds(mTimeBarRect.left,
                    mTimeBarRect.top - mSelectionIndicatorHeight,
                    mTimeBarRect.right, mTimeBarRect.top);
            mSelectionIndicatorDrawableBackground.draw(canvas);
            mSelectionIndicatorDrawable.setBounds(mTimeBarRect.left + leftpoint,
                    mTimeBarRect.top - mSelectionIndicatorHeight,
                    mTimeBarRect.left + rightpoint,
                    mTimeBarRect.top);
            mSelectionIndicatorDrawable.draw(canvas);
        }

        // Thumbs and boundaries are drawn last, so they sit above the gray-out and the overlays.
        if (mIntervalMode != IntervalMode.HIDE) {
            if (isRtl) {
                // Right pointer
                canvas.drawBitmap(mRightPointerBitmap,
                        mTimeBarRect.left + rightpoint - mSelectionThumbOffsetInside,
                        mTimeBarRect.top - mSelectionThumbOffsetTop,
                        null);
                // Left pointer
                canvas.drawBitmap(mLeftPointerBitmap,
                        mTimeBarRect.left + leftpoint - mSelectionThumbOffsetOutside,
                        mTimeBarRect.top - mSelectionThumbOffsetTop,
                        null);
            } else {
                // Left pointer
                canvas.drawBitmap(mLeftPointerBitmap,
                        mTimeBarRect.left + leftpoint - mSelectionThumbOffsetOutside,
                        mTimeBarRect.top - mSelectionThumbOffsetTop,
                        null);
                // Right pointer
                canvas.drawBitmap(mRightPointerBitmap,
                        mTimeBarRect.left + rightpoint - mSelectionThumbOffsetInside,
                        mTimeBarRect.top - mSelectionThumbOffsetTop,
                        null);
            }
            // Right boundary
            canvas.drawBitmap(mSelectionBoundaryBitmap,
                    mTimeBarRect.left + rightpoint - mSelectionDividerOffsetInside,
                    mTimeBarRect.top,
                    null);
            // Left boundary
            canvas.drawBitmap(mSelectionBoundaryBitmap,
                    mTimeBarRect.left + leftpoint - mSelectionDividerOffsetLeft, mTimeBarRect.top,
                    null);
        }
        canvas.restore();
    }

    /**
     * The Method determines which pointer.
     *
     * @param x scrubber position
     * @param y scrubber position
     * @return which pointer? <code>POINTER_IN</code> or <code>POINTER_OUT</code>
     *                        or <code>POINTER_BETWEEN_IN_OUT</code>
     *                        or <code>POINTER_VACANT_SPACE</code> or <code>POINTER_NONE</code>
     */
    private int whichPointer(final float x, final float y) {
        boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        final int rightpoint = isRtl ? (mTimeBarRect.width() - mInPoint) : mOutPoint;
        final int leftpoint = isRtl ? (mTimeBarRect.width() - mOutPoint) : mInPoint;

        // Control sensitivity of Left Corner
        int leftPointerLeft =
                mTimeBarRect.left + leftpoint - mSelectionThumbOffsetOutside
                    - mSensitivityOutsideMargin;
        // Keeps the left hit edge from going past the view's left edge.
        if (leftPointerLeft < 0) {
            leftPointerLeft = 0;
        }
        // Hit rectangles reach beyond the thumb bitmaps by the catch area and margins. They are
        // shifted down by mMenuAreaMarginTop.
        final Rect leftPointerRect = new Rect(leftPointerLeft - mExpansionTouchEventCatchArea,
                mTimeBarRect.top - mSelectionThumbOffsetTop + mMenuAreaMarginTop,
                mTimeBarRect.left + leftpoint + mSelectionThumbOffsetInside,
                mTimeBarRect.top + mSelectionThumbOffsetBottom + mMenuAreaMarginTop);
        // Control sensitivity of Right Corner
        int rightPointerRight =
                mTimeBarRect.left + rightpoint + mSelectionThumbOffsetOutside
                    + mSensitivityOutsideMargin;
        if (rightPointerRight > getRight()) {
            rightPointerRight = getRight();
        }
        final Rect rightPointerRect = new Rect(mTimeBarRect.left + rightpoint
                - mSelectionThumbOffsetInside,
                mTimeBarRect.top - mSelectionThumbOffsetTop + mMenuAreaMarginTop,
                rightPointerRight + mExpansionTouchEventCatchArea,
                mTimeBarRect.top + mSelectionThumbOffsetBottom + mMenuAreaMarginTop);
        // The out thumb is tested first, so it wins when the two rectangles overlap on a narrow
        // selection. In RTL the out point is on the left.
        if (isRtl ? inPointer(x, y, leftPointerRect) : inPointer(x, y, rightPointerRect)) {
            return POINTER_OUT;
        } else if (isRtl ? inPointer(x, y, rightPointerRect) : inPointer(x, y, leftPointerRect)) {
            return POINTER_IN;
        }
        // Only checked after both thumbs miss, so a press on a thumb never counts as dragging the
        // interval.
        final Rect betweenInOutRect = new Rect(mTimeBarRect.left + leftpoint, mTimeBarRect.top,
                mTimeBarRect.left + rightpoint, mTimeBarRect.bottom);
        if (inPointer(x, y, betweenInOutRect)) {
            return POINTER_BETWEEN_IN_OUT;
        }

        // Uses the widened thumb edges as limits, so bar area inside a thumb's catch zone is never
        // vacant.
        if (inVacantSpace(x, y, leftPointerLeft, rightPointerRight)) {
            return POINTER_VACANT_SPACE;
        }

        return POINTER_NONE;
    }

    /**
     * The Method determines in or out pointer.
     *
     * @param x position
     * @param y position
     * @param r pointer
     * @return An event was hit by either pointer ?
     */
    private boolean inPointer(final float x, final float y, final Rect r) {
        return r.contains((int) x, (int) y);
    }

    /**
     * The Method determines Vacant space.
     * @param x position x
     * @param y position y
     * @param inLeft	inPointer's left edge value
     * @param outRight  outPointer's right edge value
     * @return TRUE if it is Vacant space.
     */
    private boolean inVacantSpace(final float x, final float y, final int inLeft,
            final int outRight) {
        // Strict comparisons leave the exact bar edges out of the vacant area.
        return (mTimeBarRect.top < y && y < mTimeBarRect.bottom)
                && ((mTimeBarRect.left < x && x < inLeft)
                        || (outRight < x && x < mTimeBarRect.right));
    }

    /**
     * independent single point.
     * @param scrubberLeft   scrubberLeft
     * @param offset The offset by which/to adjust scrubberLeft.
     * @param lowerBound The lowerBound
     * @param upperBound The upperBound
     * @return points
     */
    private int clampPointer(final int scrubberLeft, final int offset,
            final int lowerBound, final int upperBound) {
        // Limits scrubberLeft to [lowerBound - offset, upperBound - offset]. If the bounds cross,
        // the upper one wins because min is applied last. Example: (500, 0, 0, 300) gives 300.
        int maxWithOffset = upperBound - offset;
        int minWithOffset = lowerBound - offset;
        return Math.min(maxWithOffset, Math.max(minWithOffset, scrubberLeft));
    }

    /**
     * Double Point.
     * @param inPoint The inPoint
     * @param inOutInterval inPoint and OutPoint interval
     * @return points
     */
    private int clampDualPointer(final int inPoint, final int inOutInterval) {
        // Keeps the dragged interval inside the bar while its length stays fixed. Example: width
        // 1000, interval 300 and in 800 give 700. Any in <= 0 gives 0.
        int ret = inPoint;
        final int outPointEndLimit = mTimeBarRect.width();
        if (inPoint <= 0) {
            ret = 0;
        } else {
            if ((inPoint + inOutInterval) >= outPointEndLimit) {
                ret = outPointEndLimit - inOutInterval;
            }
        }
        return ret;
    }

    /**
     * pointer move control.
     * @param event The MotionEvent
     * @return true if the event was consumed by scrubbing.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A hidden interval takes no touches. Returning false lets events reach other handlers.
        if (mIntervalMode == IntervalMode.HIDE) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Hit testing uses the raw coordinates, and x is negated for RTL only afterwards.
            mPressedThumb = whichPointer(x, y);
            if (isRtl) {
                x *= -1;
            }
            // Control FIXED mode
            if (mIntervalMode == IntervalMode.FIXED && (mPressedThumb == POINTER_IN
                    || mPressedThumb == POINTER_OUT)) {
                mPressedThumb = POINTER_BETWEEN_IN_OUT;
            }
            switch (mPressedThumb) {
                case POINTER_IN:
                    mScrubbing = true;
                    mPointerCorrection = x - mInPoint;
                    break;
                case POINTER_OUT:
                    mScrubbing = true;
                    mPointerCorrection = x - mOutPoint;
                    break;
                case POINTER_BETWEEN_IN_OUT:
                    mScrubbing = true;
                    mPointerCorrection = x - mInPoint;
                    break;
                case POINTER_VACANT_SPACE:
                    // A vacant tap only notifies the listener. It does not start scrubbing, so the
                    // event is not consumed.
                    mListener.onTapVacantSpace();
                    break;
                case POINTER_NONE:
                default:
                    break;
            }
            if (mScrubbing) {
                mListener.onScrubbingStart(mPressedThumb);
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isRtl) {
                x *= -1;
            }
            if (!mScrubbing) {
                break;
            }
            int previousInPoint = mInPoint;
            int previousOutPoint = mOutPoint;
            // Bounds come from the points before this move. Each thumb stays at least
            // mMinimumOffset from the other.
            final int lowerClamp = mInPoint + mMinimumOffset;
            final int upperClamp = mOutPoint - mMinimumOffset;
            switch (mPressedThumb) {
                case POINTER_IN:
                    // Keeps the in point within [0, out - mMinimumOffset].
                    mInPoint = clampPointer(
                            x - mPointerCorrection, 0, 0, upperClamp);
                    // An unchanged point is consumed without a callback or redraw.
                    if (previousInPoint == mInPoint) {
                        return true;
                    }
                    int position = getPointerPositionInternal(mInPoint);
                    mListener.onScrubbingMove(position, POINTER_IN);
                    break;
                case POINTER_OUT:
                    // Keeps the out point within [in + mMinimumOffset, bar width].
                    mOutPoint = clampPointer(x - mPointerCorrection, 0,
                            lowerClamp, mTimeBarRect.right - mTimeBarRect.left);
                    if (previousOutPoint == mOutPoint) {
                        return true;
                    }
                    // Moves report the out position truncated. getPointerPosition(POINTER_OUT)
                    // rounds it up.
                    position = getPointerPositionInternal(mOutPoint, false);
                    mListener.onScrubbingMove(position, POINTER_OUT);
                    break;
                case POINTER_BETWEEN_IN_OUT:
                    // The interval length is kept at least mMinimumOffset, so both points shift
                    // together.
                    int interval = Math.max(mOutPoint - mInPoint, mMinimumOffset);
                    mInPoint = x - mPointerCorrection;
                    mInPoint = clampDualPointer(mInPoint, interval);
                    mOutPoint = mInPoint + interval;
                    if (previousInPoint == mInPoint && previousOutPoint == mOutPoint) {
                        return true;
                    }

                    position = getPointerPositionInternal(mInPoint);
                    int positionOut = getPointerPositionInternal(mOutPoint, false);
                    mListener.onScrubbingDualMove(position, POINTER_IN, positionOut, POINTER_OUT);
                    break;
                default:
                    break;
            }
            invalidate();
            return true;
        // Cancel ends scrubbing the same way as up and reports the final positions.
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (!mScrubbing) {
                break;
            }
            int inPosition = getPointerPositionInternal(mInPoint);
            int outPosition = getPointerPositionInternal(mOutPoint);
            mListener.onScrubbingEnd(inPosition, outPosition);
            mScrubbing = false;
            mPressedThumb = POINTER_NONE;
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Return the Pointer Position.
     *
     * @param pointer The pointer type
     * @return The pointer position
     */
    public int getPointerPosition(final int pointer) {
        // Returns 0 for any pointer other than in or out.
        int ret = 0;
        switch (pointer) {
            case POINTER_IN:
                ret = getPointerPositionInternal(mInPoint);
                break;
            case POINTER_OUT:
                ret = getPointerPositionInternal(mOutPoint, true);
                break;
            case POINTER_VACANT_SPACE:
            default:
                break;
        }
        return ret;
    }

    /**
     * The Method convert from point to position.
     *
     * @param point point
     * @param roundUp roundUp
     * @return position
     */
    private int getPointerPositionInternal(final int point, final boolean roundUp) {
        // Converts pixels to position units. Example: point 250, width 1000 and max 60000 give
        // 15000. With roundUp, 14999.4 becomes 15000 instead of 14999.
        float ret = (float) point / mTimeBarRect.width() * getMax();
        if (roundUp) {
            ret = (float) Math.ceil(ret);
        }
        return (int) ret;
    }

    /**
     * The Method convert from point to position.
     *
     * @param point point
     * @return The convert to position
     */
    private int getPointerPositionInternal(final int point) {
        return getPointerPositionInternal(point, false);
    }

    /**
     * Change Speed indicator drawable.
     *
     * @param drawable ChangeSpeed indicator
     */
    public synchronized void setSelectionIndicatorDrawable(final Drawable drawable) {
        mSelectionIndicatorDrawable = drawable;
        invalidate();
    }

    /**
     * Add Drawer Info.
     *
     * @param in IN point
     * @param out OUT point
     * @param drawable The Drawer
     */
    public void addOverlayDrawable(final int in, final int out, final Drawable drawable) {
        // Overlays accumulate until removeAllOverlayDrawable. No redraw is requested here.
        mDrawerInfo.add(new DrawerInfo(in, out, drawable));
    }

    /**
     * Remove Overlay Drawable.
     */
    public void removeAllOverlayDrawable() {
        mDrawerInfo.clear();
    }
    /**
     * Set IN point from outside of the Selection Bar.
     *
     * @param position IN point position
     */
    public void setInPosition(final int position) {
        // Clamped below out - mMinimumOffset, then raised to 0. If out is then no longer above in,
        // out is pushed up to in + mMinimumOffset.
        mInPoint = mTimeBarRect.width() * position / getMax();
        int maxWithOffset = mOutPoint - mMinimumOffset;
        if (mInPoint > maxWithOffset) {
            mInPoint = maxWithOffset;
        }
        if (mInPoint < 0) {
            mInPoint = 0;
        }
        if (mOutPoint <= mInPoint) {
            mOutPoint = mInPoint + mMinimumOffset;
        }
        invalidate();
    }

    /**
     * Set OUT point from outside of the Selection Bar.
     *
     * @param position OUT point position
     */
    public void setOutPosition(final int position) {
        // Clamped to at least in + mMinimumOffset and at most the bar width. If in is not below
        // the result, in is pulled down to out - mMinimumOffset.
        mOutPoint = mTimeBarRect.width() * position / getMax();
        int lowerClamp = mInPoint + mMinimumOffset;
        if (mOutPoint < lowerClamp) {
            mOutPoint = lowerClamp;
        }
        final int outPointEndLimit = mTimeBarRect.width();
        if (mOutPoint > outPointEndLimit) {
            mOutPoint = outPointEndLimit;
        }
        if (mInPoint >= mOutPoint) {
            mInPoint = mOutPoint - mMinimumOffset;
        }
        invalidate();
    }

    /**
     * Set boths IN point and OUT point.
     * in < out
     *
     * @param in IN point position
     * @param out OUT point position
     */
    public void setInOutPosition(final int in, final int out) {
        // Equal in and out are accepted. Out is set first, so that a new in beyond the old out
        // is not clamped to it; in is then set against the new out, and out clamped against in.
        if (out < in) {
            throw new IllegalArgumentException();
        }
        setOutPosition(out);
        setInPosition(in);
        setOutPosition(out);
    }

    /**
     * Set the interval mode.
     *
     * @param intervalMode The Interval Mode.
     */
    public void setIntervalMode(final IntervalMode intervalMode) {
        mIntervalMode = intervalMode;
        // Switching to HIDE puts the selection back to its default range.
        if (mIntervalMode == IntervalMode.HIDE) {
            resetPosition();
        }
    }

    /**
     * Set Overlay Gray out mode.
     *
     * @param mode The Overlay mode.
     */
    public synchronized void setOutsideOverlayMode(final OutsideOverlayMode mode) {
        // Takes effect on the next draw, because no redraw is requested here.
        mOutsideOverlayMode = mode;
    }
}
