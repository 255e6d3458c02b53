/*
 * Draws selectable sections as arcs of a circle whose centre lies just past the right edge in
 * landscape or the bottom edge in portrait, and lets the user create, resize or shift sections by
 * touch. Sections live in mDrawerInfoMap as in/out angles in degrees; position values from 0 to
 * getMax() map linearly onto the arc between the start and end angle attributes.
 * mDrawerInfoEntries is a list snapshot of that map, rebuilt after changes and sorted before use.
 * A touch-down picks a handle or starts a new section, and each move updates the
 * mDrawStartAngle/mDrawMoveAngle pair, writes it back under mDrawid and reports it to the listener
 * in position units. Touches are ignored until the first dispatchDraw has built mRect and
 * mArcCalc.
 */
package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.ArcCalculation;
import com.velnenor.moviecreator.util.LayoutUtil;
import com.velnenor.moviecreator.util.LogUtil;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides arc shaped time bar form of the rectangle time bar.
 */
public class ArcTimeBar extends ViewGroup implements MultipleSectionSelector {
    /**
     * Values of mPressedThumb naming what the current gesture drags. IN and OUT move one handle
     * and BETWEEN_IN_OUT shifts the whole section. The ADD values mean a new section is being
     * drawn: ADD_IN when the finger is below the touch-down angle, ADD_OUT otherwise.
     */
    public static final int POINTER_NONE = 0;
    public static final int POINTER_IN = 1;
    public static final int POINTER_OUT = 2;
    public static final int POINTER_BETWEEN_IN_OUT = 3;
    public static final int POINTER_ADD_IN = 4;
    public static final int POINTER_ADD_OUT = 5;

    /**
     * Dot spacing in degrees: 3.0 inside sections and 1.5 on the rest of the arc.
     * SELECTION_AREA_DOT_OFFSET is also the span over which end dots grow from the small size to
     * the large one.
     */
    private static final float SELECTION_AREA_DOT_OFFSET = 3.0f;
    private static final float NORMAL_AREA_DOT_OFFSET = 1.5f;
    private static final String TAG = "[TimeShiftVideo][" + ArcTimeBar.class.getSimpleName()
            + "]";

    /**
     * Entries share the map's DrawerInfo objects, so sorting this list leaves the map's order
     * unchanged while values stay in step.
     */
    private List<Map.Entry<Long, DrawerInfo>> mDrawerInfoEntries;
    /**
     * Bounds in degrees read from attributes. mArcTotalAngle is end minus start, and
     * mArcHitAngleOffset is the tolerance in degrees for hitting a handle.
     */
    private float mArcStartAngle = 0.0f; // angle
    private float mArcEndAngle = 0.0f; // angle
    private float mArcTotalAngle = 0.0f;
    private float mArcHitAngleOffset = 0.0f;
    private Bitmap mSectionPointerActive;
    private Bitmap mSectionPointerNormal;
    private ArcCalculation mArcCalc = null;
    /**
     * Bounding box of the bar's circle, built on the first draw and kept afterwards. mActiveRect
     * is the same circle grown by the active offset and holds the arc of the section being edited.
     */
    private RectF mRect = null;
    private RectF mActiveRect = null;
    /**
     * Edited section: mDrawStartAngle is the fixed or in side and mDrawMoveAngle the side under
     * the finger, so during POINTER_ADD_IN the move angle is below the start angle.
     * mDrawBetweenStartAngle is the last touch angle while a whole section is shifted.
     */
    private float mDrawStartAngle = 0.0f;
    private float mDrawMoveAngle = 0.0f;
    /**
     * Id of the section being edited, -1 before the first touch; it keeps its value after the
     * gesture ends.
     */
    private Long mDrawid = -1L;
    private float mDrawBetweenStartAngle = 0.0f;
    private int mPressedThumb = 0;
    private int mPositionMax;
    private int mTimeBarOffset;
    /**
     * True from an accepted touch-down until up or cancel. It lets moves through and switches
     * drawing and layout to the editing branch.
     */
    private boolean mUpdateDraw = false;

    /**
     * Sections by id as angles in degrees. During and after a gesture this map also holds the
     * edited section under mDrawid.
     */
    private LongSparseArray<DrawerInfo> mDrawerInfoMap
            = new LongSparseArray<DrawerInfo>();
    private Paint mArcTimeBarPaint = new Paint();
    private Paint mDotPaint = new Paint();

    private DrawerInfoAscendingOder mDrawerInfoAscendingOder = new DrawerInfoAscendingOder();
    private DrawerInfoDescendingOder mDrawerInfoDescendingOder = new DrawerInfoDescendingOder();
    private UserOperationListener mListener = null;
    private int mSectionPointerRadius = 0;
    private int mOrientation;
    private View mSlowIcon = null;
    private ViewGroup.LayoutParams mSlowIconParams = null;
    private PointF mSlowIconRightPosition = null;
    private int mSlowIconTopBottomBoundary;
    private int mSlowIconRadiusOffset;
    /**
     * -1 means not yet computed. Once the clamped slow icon first meets a boundary, these cache
     * its right or bottom edge.
     */
    private int mSlowIconBoundaryRightPosition = -1;
    private int mSlowIconBoundaryBottomPosition = -1;
    /**
     * Last measure specs, kept so onLayout can derive the slow icon's child specs.
     */
    private int mWidthMeasureSpec = 0;
    private int mHeightMeasureSpec = 0;

    // Atomic long sequential class that maintains a long value.
    private final AtomicLong mAtomicLong = new AtomicLong(0);

    /**
     * Bounds of one section as angles in degrees on the arc, not position values.
     */
    private static class DrawerInfo {
        private float in;
        private float out;

        public DrawerInfo(float in, float out) {
            this.in = in;
            this.out = out;
        }
    }

    /**
     * Constructs an ArcTimeBar.
     *
     * @param context A context.
     */
    public ArcTimeBar(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructs an ArcTimeBar.
     *
     * @param context A context.
     * @param attrs A collection of attributes.
     */
    public ArcTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Constructs an ArcTimeBar.
     *
     * @param context A context.
     * @param attrs A collection of attributes.
     * @param defStyle A style resource identifier.
     */
    public ArcTimeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public void setMax(int max) {
        mPositionMax = max;
    }

    @Override
    public int getMax() {
        return mPositionMax;
    }

    @Override
    public void setUserOperationListener(UserOperationListener l) {
        mListener = l;
    }

    @Override
    public void updateSection(long id, int start, int end) {
        // Linear mapping: with start angle 150, end 210 (total 60) and max 1000, start 250 gives
        // in = 60*250/1000 + 150 = 165. The division is in float, so a max of 0 yields infinite or
        // NaN angles.
        float in = (mArcTotalAngle * start) / getMax() + mArcStartAngle;
        float out = (mArcTotalAngle * end) / getMax() + mArcStartAngle;
        // An update for the section being dragged goes into the drag state, so the running gesture
        // continues from the new bounds. Any other id is put straight into the map and is added if
        // absent.
        if (mDrawid.longValue() == id) {
            if (mPressedThumb == POINTER_BETWEEN_IN_OUT) {
                // Moves the reference touch angle by the same amount the in side moved. This keeps
                // the gap between that reference and the in side unchanged for the next move's
                // difference.
                mDrawBetweenStartAngle = mDrawBetweenStartAngle + (in - mDrawStartAngle);
            }
            // In POINTER_ADD_IN the moving side is the lower one, so in and out are stored swapped
            // to keep that orientation.
            if (mPressedThumb == POINTER_ADD_IN) {
                mDrawMoveAngle = in;
                mDrawStartAngle = out;
            } else {
                mDrawStartAngle = in;
                mDrawMoveAngle = out;
            }
            // setDrawInfo writes the min and max back, so the map entry is ordered in either
            // orientation.
            setDrawInfo();
        } else {
            mDrawerInfoMap.put(id, new DrawerInfo(in, out));
        }
        mDrawerInfoEntries = createDrawerInfoList(mDrawerInfoMap);
        invalidate();
        requestLayout();
    }

    @Override
    public void deleteSection(long id) {
        // Unknown ids are ignored and cause no redraw.
        if (mDrawerInfoMap.get(id) != null) {
            mDrawerInfoMap.remove(id);
            mDrawerInfoEntries = createDrawerInfoList(mDrawerInfoMap);
            invalidate();
            requestLayout();
        }
    }

    /**
     * Add a new section to the time line.
     * @param start start range of a new section.
     * @param end end range of a new section.
     * @return an added section ID.
     */
    @Override
    public Long addSection(int start, int end) {
        // Same position-to-angle mapping as updateSection.
        float in = (mArcTotalAngle * start) / getMax() + mArcStartAngle;
        float out = (mArcTotalAngle * end) / getMax() + mArcStartAngle;

        // The counter is shared with sections started by touch in setDrawAngle, so each call gets
        // a larger id than any issued before.
        Long newSectionId = mAtomicLong.incrementAndGet();
        mDrawerInfoMap.put(newSectionId, new DrawerInfo(in, out));
        mDrawerInfoEntries = createDrawerInfoList(mDrawerInfoMap);
        invalidate();
        return newSectionId;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (isEnabled()) {
            // mArcCalc is created by the first dispatchDraw, so touches before then are not
            // handled and return false.
            if (mArcCalc != null) {
                switch (event.getAction()) {
                    // A down outside mArcCalc's range returns false, so the rest of that gesture
                    // is not delivered to this view.
                    case MotionEvent.ACTION_DOWN:
                        // check valid area
                        if (mArcCalc.isInRange(getContext(),
                                                event.getX(), event.getY(), 0)) {
                            // The clamped angle is read here so the slow icon is placed at the
                            // finger, not at a snapped handle.
                            float workAngle = getAngle(event.getX(), event.getY());
                            mUpdateDraw = true;
                            // setDrawAngle takes the hit section out of the map. setDrawInfo then
                            // puts it back under mDrawid, or adds a zero-length section for a new
                            // one, before the list is rebuilt.
                            mPressedThumb = setDrawAngle(event.getX(), event.getY());
                            setDrawInfo();
                            mDrawerInfoEntries = createDrawerInfoList(mDrawerInfoMap);
                            setSlowIconPosition(workAngle);
                            userOperationNotifyCallback(MotionEvent.ACTION_DOWN);
                            invalidate();
                            requestLayout();
                            ret = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mUpdateDraw) {
                            // Moves that fail mArcCalc's angle test leave the state untouched and
                            // return false.
                            if (mArcCalc.isInAngle(event.getX(), event.getY())) {
                                float workAngle = getAngle(event.getX(), event.getY());
                                switch (mPressedThumb) {
                                    case POINTER_IN:
                                        // The in side follows the finger but cannot pass the out
                                        // side: with out at 180, a finger at 185 leaves in at 180.
                                        mDrawStartAngle = workAngle;
                                        // in > out
                                        if (mDrawMoveAngle < mDrawStartAngle) {
                                            mDrawStartAngle = mDrawMoveAngle;
                                        }
                                        break;
                                    case POINTER_OUT:
                                        // The out side follows the finger but cannot drop below
                                        // the in side.
                                        mDrawMoveAngle = workAngle;
                                        // out < in
                                        if (mDrawMoveAngle < mDrawStartAngle) {
                                            mDrawMoveAngle = mDrawStartAngle;
                                        }
                                        break;
                                    case POINTER_BETWEEN_IN_OUT:
                                        // Shifts both sides by the finger's change since the last
                                        // event, then slides the section back inside the arc
                                        // without changing its length. With an arc from 150 to 210
                                        // and a section from 200 to 208, a +5 step gives 205 to
                                        // 213, 3 past the end, so it becomes 202 to 210.
                                        float diffAngle = workAngle - mDrawBetweenStartAngle;
                                        mDrawBetweenStartAngle = workAngle;
                                        mDrawStartAngle = mDrawStartAngle + diffAngle;
                                        mDrawMoveAngle = mDrawMoveAngle + diffAngle;
                                        //out of range under range.
                                        if (mDrawStartAngle < mArcStartAngle) {
                                            mDrawMoveAngle = mDrawMoveAngle
                                                                   + (mArcStartAngle
                                                                           - mDrawStartAngle);
                                            mDrawStartAngle = mArcStartAngle;
                                        } else if (mArcEndAngle < mDrawMoveAngle) {
                                            mDrawStartAngle = mDrawStartAngle
                                                                   - (mDrawMoveAngle
                                                                           - mArcEndAngle);
                                            mDrawMoveAngle = mArcEndAngle;
                                        }
                                        break;
                                    default:
                                        // ADD_OUT and ADD_IN land here. The start stays at the
                                        // touch-down angle and the move side follows the finger.
                                        // The mode is chosen again on every move, so dragging back
                                        // past the start switches between ADD_OUT and ADD_IN.
                                        mDrawMoveAngle = workAngle;
                                        if (mDrawMoveAngle < mDrawStartAngle) {
                                            mPressedThumb = POINTER_ADD_IN;
                                        } else {
                                            mPressedThumb = POINTER_ADD_OUT;
                                        }
                                        break;
                                }
                                setDrawInfo();
                                // updateNowMap
                                mDrawerInfoEntries = createDrawerInfoList(mDrawerInfoMap);
                                setSlowIconPosition(workAngle);
                                userOperationNotifyCallback(MotionEvent.ACTION_MOVE);
                                invalidate();
                                requestLayout();
                                ret = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // A parent taking the gesture ends the edit as a lift of the finger does.
                    case MotionEvent.ACTION_CANCEL:
                        // Only a gesture that began with an accepted down is finished. Cancel is
                        // also reported as ACTION_UP, so the listener gets onFinishSelection in
                        // both cases.
                        if (mUpdateDraw) {
                            mUpdateDraw = false;
                            // Reset before the callback, so the move type computed for the finish
                            // call is IN_ONLY; notifyCallback does not pass it on for ACTION_UP.
                            mPressedThumb = POINTER_NONE;
                            // The section is written back only when it has non-zero length.
                            if (mDrawStartAngle - mDrawMoveAngle != 0) {
                                setDrawInfo();
                            }
                            mDrawerInfoEntries = createDrawerInfoList(mDrawerInfoMap);
                            userOperationNotifyCallback(MotionEvent.ACTION_UP);
                            invalidate();
                            requestLayout();
                            ret = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return ret;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Kept for onLayout, which measures the slow icon against these specs.
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mSlowIcon != null) {
            // All children are removed on each layout. The slow icon is added back only while a
            // new section is being drawn, so it disappears on the first layout after that ends.
            removeAllViewsInLayout();
            if (mUpdateDraw
                    && (mPressedThumb == POINTER_ADD_IN
                            || mPressedThumb == POINTER_ADD_OUT)) {
                addViewInLayout(mSlowIcon, -1, mSlowIconParams);
                int w = getChildMeasureSpec(mWidthMeasureSpec, 0, mSlowIconParams.width);
                int h = getChildMeasureSpec(mHeightMeasureSpec, 0, mSlowIconParams.height);
                mSlowIcon.measure(w, h);
                boolean onBoundary = false;
                // Landscape: the icon's right edge sits at the computed point and is centred
                // vertically on it. It is clamped to stay mSlowIconTopBottomBoundary pixels from
                // the top and bottom edges.
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    l = (int) mSlowIconRightPosition.x - mSlowIcon.getMeasuredWidth();
                    t = (int) mSlowIconRightPosition.y - mSlowIcon.getMeasuredHeight() / 2;
                    r = (int) mSlowIconRightPosition.x;
                    b = (int) mSlowIconRightPosition.y + mSlowIcon.getMeasuredHeight() / 2;
                    if (t <= mSlowIconTopBottomBoundary) {
                        onBoundary = true;
                        t = mSlowIconTopBottomBoundary;
                        b = t + mSlowIcon.getMeasuredHeight();
                    } else if (getHeight() - mSlowIconTopBottomBoundary <= b) {
                        onBoundary = true;
                        b = getHeight() - mSlowIconTopBottomBoundary;
                        t = b - mSlowIcon.getMeasuredHeight();
                    }
                    // When clamped, the horizontal place comes from mArcCalc at the clamped icon's
                    // centre height relative to the circle centre. It is cached, so later layouts
                    // reuse it.
                    if (onBoundary) {
                        if (mSlowIconBoundaryRightPosition == -1) {
                            double x = mArcCalc.getCoordinatesOnCircumference(
                                    (mSlowIconTopBottomBoundary
                                        + mSlowIcon.getMeasuredHeight() / 2 - mRect.centerY()),
                                        mSlowIconRadiusOffset);
                            mSlowIconBoundaryRightPosition = (int) (mRect.centerX() - x);
                        }
                        r = mSlowIconBoundaryRightPosition;
                        l = r - mSlowIcon.getMeasuredWidth();
                    }
                } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait mirrors landscape: the icon's bottom edge sits at the point,
                    // centred horizontally, and is clamped against the left and right edges. On
                    // clamping, its bottom comes from the circle at the clamped horizontal centre.
                    l = (int) mSlowIconRightPosition.x - mSlowIcon.getMeasuredWidth() / 2;
                    t = (int) mSlowIconRightPosition.y - mSlowIcon.getMeasuredHeight();
                    r = (int) mSlowIconRightPosition.x + mSlowIcon.getMeasuredWidth() / 2;
                    b = (int) mSlowIconRightPosition.y;
                    if (l <= mSlowIconTopBottomBoundary) {
                        onBoundary = true;
                        l = mSlowIconTopBottomBoundary;
                        r = l + mSlowIcon.getMeasuredWidth();
                    } else if (getWidth() - mSlowIconTopBottomBoundary <= r) {
                        onBoundary = true;
                        r = getWidth() - mSlowIconTopBottomBoundary;
                        l = r - mSlowIcon.getMeasuredWidth();
                    }
                    if (onBoundary) {
                        if (mSlowIconBoundaryBottomPosition == -1) {
                            double y = mArcCalc.getCoordinatesOnCircumference(
                                    (mSlowIconTopBottomBoundary
                                        + mSlowIcon.getMeasuredWidth() / 2 - mRect.centerX()),
                                        mSlowIconRadiusOffset);
                            mSlowIconBoundaryBottomPosition = (int) (mRect.centerY() - y);
                        }
                        b = mSlowIconBoundaryBottomPosition;
                        t = b - mSlowIcon.getMeasuredHeight();
                    }
                }
                mSlowIcon.layout(l, t, r, b);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Cursor for the unselected arcs, advanced along the sorted sections.
        float normalStartAngle = mArcStartAngle;
        Resources resource = getResources();

        // Set paint attributes
        mArcTimeBarPaint.setColor(LayoutUtil.getColor(resource,
                R.color.timeshift_timebar_normal_color, null));
        mArcTimeBarPaint.setStyle(Paint.Style.STROKE);
        mArcTimeBarPaint.setStrokeWidth(
                resource.getDimensionPixelSize(R.dimen.arcTimebar_normal_stroke_width));
        mArcTimeBarPaint.setAntiAlias(true);
        int circleRadius = resource.getDimensionPixelSize(R.dimen.arcTimebar_circle_radius);
        mTimeBarOffset = resource.getDimensionPixelSize(R.dimen.arcTimebar_normal_circle_offset);
        int activeOffset = 0;
        // The centre is placed mTimeBarOffset beyond the long side, at the middle of the short
        // side: landscape (maxSide + offset, minSide / 2), portrait (minSide / 2, maxSide +
        // offset). mRect is built once, so later size changes do not move it.
        if (mRect == null) {
            int minSide = Math.min(getWidth(), getHeight());
            int maxSide = Math.max(getWidth(), getHeight());
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mRect = new RectF(maxSide + mTimeBarOffset - circleRadius,
                        minSide / 2 - circleRadius,
                        maxSide + mTimeBarOffset + circleRadius,
                        minSide / 2 + circleRadius);
            } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                mRect = new RectF(minSide / 2 - circleRadius,
                        maxSide + mTimeBarOffset - circleRadius,
                        minSide / 2 + circleRadius,
                        maxSide + mTimeBarOffset + circleRadius);
            } else {
                // For any other orientation nothing is drawn, children included, and mRect stays
                // null, so the next draw tries again.
                LogUtil.logW(TAG, "unexpected orientation :" + mOrientation);
                return;
            }
        }
        // Creating mArcCalc here is what enables touch handling. It and the pointer radius are
        // computed once and reused.
        if (mArcCalc == null) {
            mArcCalc = new ArcCalculation(mRect, mArcStartAngle,
                                        mArcTotalAngle, circleRadius);
        }
        if (mSectionPointerRadius == 0) {
            mSectionPointerRadius = getResources().getDimensionPixelSize(
                    R.dimen.arcTimebar_section_pointer_position);
        }

        // The drawing passes below rely on this order. The comparator never returns 0, so entries
        // with equal in angles may come in either order.
        Collections.sort(mDrawerInfoEntries, mDrawerInfoAscendingOder);

        if (mUpdateDraw) {
            mArcTimeBarPaint.setColor(LayoutUtil.getColor(resource,
                    R.color.timeshift_timebar_active_color, null));
            mArcTimeBarPaint.setStrokeWidth(
                    resource.getDimensionPixelSize(R.dimen.arcTimebar_active_stroke_width));
            // Same centre as mRect but built from the current width and height, with a radius
            // larger by the active offset, so the edited range is drawn outside the normal arc. It
            // is built once.
            if (mActiveRect == null) {
                activeOffset = resource.getDimensionPixelSize(R.dimen.arcTimebar_active_offset);
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mActiveRect = new RectF(getWidth()
                            + mTimeBarOffset - circleRadius - activeOffset,
                            getHeight() / 2 - circleRadius - activeOffset,
                            getWidth()
                            + mTimeBarOffset + circleRadius + activeOffset,
                            getHeight() / 2 + circleRadius + activeOffset);
                } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    mActiveRect = new RectF(
                            getWidth() / 2 - circleRadius - activeOffset,
                            getHeight()
                            + mTimeBarOffset - circleRadius - activeOffset,
                            getWidth() / 2 + circleRadius + activeOffset,
                            getHeight()
                            + mTimeBarOffset + circleRadius + activeOffset);
                }
            }
            if (mDrawMoveAngle != mDrawStartAngle) {
                // The sweep is move minus start, which is negative during ADD_IN.
                canvas.drawArc(mActiveRect, mDrawStartAngle,
                        mDrawMoveAngle - mDrawStartAngle, false, mArcTimeBarPaint);
            }

            mArcTimeBarPaint.setColor(LayoutUtil.getColor(resource,
                    R.color.timeshift_timebar_normal_color, null));
            mArcTimeBarPaint.setStrokeWidth(
                    resource.getDimensionPixelSize(R.dimen.arcTimebar_normal_stroke_width));
            // Unselected gaps in the normal colour. The cursor moves to the furthest out seen so
            // far, so overlapping sections leave no gap: sections 160 to 170 and 165 to 180,
            // starting from 150, draw only 150 to 160 and then from 180 on.
            for (Map.Entry<Long, DrawerInfo> drawerInfoEntry : mDrawerInfoEntries) {
                float drawerInfoIn = drawerInfoEntry.getValue().in;
                float drawerInfoOut = drawerInfoEntry.getValue().out;
                if (normalStartAngle < drawerInfoIn) {
                    canvas.drawArc(mRect, normalStartAngle,
                            drawerInfoIn - normalStartAngle, false,
                            mArcTimeBarPaint);
                }
                normalStartAngle = Math.max(drawerInfoOut, normalStartAngle);
            }
            if (mArcEndAngle != normalStartAngle) {
                canvas.drawArc(mRect, normalStartAngle,
                        mArcEndAngle - normalStartAngle, false, mArcTimeBarPaint);
            }

            float drawEdgeStart = Math.min(mDrawStartAngle, mDrawMoveAngle);
            float drawEdgeEnd = Math.max(mDrawStartAngle, mDrawMoveAngle);
            mArcTimeBarPaint.setColor(LayoutUtil.getColor(resource,
                    R.color.timeshift_timebar_active_color, null));
            mArcTimeBarPaint.setStrokeWidth(
                    resource.getDimensionPixelSize(R.dimen.arcTimebar_normal_stroke_width));
            float in;
            float out;
            boolean canDrawPointer;
            // Each section in the active colour, minus the part inside the edited range, which
            // already has its own arc on mActiveRect. The entry equal to that range is the edited
            // section itself, so it gets neither an arc nor a pointer here; its pointer is drawn
            // after the loop with the pressed state. Partial overlaps draw only the side outside
            // the range.
            for (Map.Entry<Long, DrawerInfo> drawerInfoEntry : mDrawerInfoEntries) {
                canDrawPointer = true;
                in = drawerInfoEntry.getValue().in;
                out = drawerInfoEntry.getValue().out;
                if (drawEdgeStart - in == 0 && drawEdgeEnd - out == 0) {
                    canDrawPointer = false;
                } else if (drawEdgeStart <= in && out <= drawEdgeEnd) {
                    // section is covered by the active range; nothing to draw.
                } else if (in <= drawEdgeStart && drawEdgeEnd <= out) {
                    if (drawEdgeStart != in) {
                        canvas.drawArc(mRect, in, drawEdgeStart - in, false, mArcTimeBarPaint);
                    }
                    if (out != drawEdgeEnd) {
                        canvas.drawArc(mRect, drawEdgeEnd, out - drawEdgeEnd, false,
                                mArcTimeBarPaint);
                    }
                } else if (in < drawEdgeStart && drawEdgeStart < out && out < drawEdgeEnd) {
                    canvas.drawArc(mRect, in, drawEdgeStart - in, false, mArcTimeBarPaint);
                } else if (drawEdgeStart < in && in < drawEdgeEnd && drawEdgeEnd < out) {
                    canvas.drawArc(mRect, drawEdgeEnd, out - drawEdgeEnd, false, mArcTimeBarPaint);
                } else if (in != out) {
                    canvas.drawArc(mRect, in, out - in, false, mArcTimeBarPaint);
                }
                if (canDrawPointer) {
                    drawPointer(canvas, in, out, POINTER_NONE);
                }
            }
            // Normal dots are drawn first, then section dots over them.
            drawPointer(canvas, mDrawStartAngle, mDrawMoveAngle, mPressedThumb);
            drawDot(canvas, mDrawerInfoEntries, false);
            drawDot(canvas, mDrawerInfoEntries, true);
        } else {
            // Idle drawing. The gap cursor jumps to each out here, unlike the max used while
            // editing, and the tail runs from the last sorted entry's out.
            if (mDrawerInfoEntries.size() > 0) {
                mArcTimeBarPaint.setColor(LayoutUtil.getColor(resource,
                        R.color.timeshift_timebar_normal_color, null));
                mArcTimeBarPaint.setStrokeWidth(
                        resource.getDimensionPixelSize(R.dimen.arcTimebar_normal_stroke_width));

                for (Map.Entry<Long, DrawerInfo> drawerInfoEntry : mDrawerInfoEntries) {
                    float drawerInfoIn = drawerInfoEntry.getValue().in;
                    if (drawerInfoIn != normalStartAngle) {
                        canvas.drawArc(mRect, normalStartAngle,
                                drawerInfoIn - normalStartAngle, false,
                                mArcTimeBarPaint);
                    }
                    normalStartAngle = drawerInfoEntry.getValue().out;
                }
                float endout = mDrawerInfoEntries.get(mDrawerInfoEntries.size()
                        - 1).getValue().out;
                if (endout < mArcEndAngle) {
                    canvas.drawArc(mRect, endout, mArcEndAngle - endout, false,
                            mArcTimeBarPaint);
                }
                mArcTimeBarPaint.setColor(LayoutUtil.getColor(resource,
                        R.color.timeshift_timebar_active_color, null));
                mArcTimeBarPaint.setStrokeWidth(
                        resource.getDimensionPixelSize(R.dimen.arcTimebar_normal_stroke_width));
                // Every section gets its active arc and two unpressed pointers.
                for (Map.Entry<Long, DrawerInfo> drawerInfoEntry : mDrawerInfoEntries) {
                    float drawerInfoIn = drawerInfoEntry.getValue().in;
                    float drawerInfoOut = drawerInfoEntry.getValue().out;
                    if (drawerInfoOut != drawerInfoIn) {
                        canvas.drawArc(mRect, drawerInfoIn,
                                drawerInfoOut - drawerInfoIn, false, mArcTimeBarPaint);
                    }
                    drawPointer(canvas, drawerInfoIn, drawerInfoOut, POINTER_NONE);
                }
                drawDot(canvas, mDrawerInfoEntries, true);
            } else {
                // With no sections the whole arc is drawn in the normal colour.
                canvas.drawArc(mRect, mArcStartAngle, mArcTotalAngle, false, mArcTimeBarPaint);
            }
            drawDot(canvas, mDrawerInfoEntries, false);
        }
        // Children, that is the slow icon, are drawn last, above the bar.
        super.dispatchDraw(canvas);
    }

    private void userOperationNotifyCallback(int touchEvent) {
        // Converts angles back to positions, truncating toward zero. With start 150, total 60 and
        // max 1000, angles 165 and 180 give 250 and 500. During ADD_IN the start is above the end,
        // so the values are swapped to report start <= end.
        int startPoint = (int) (((mDrawStartAngle - mArcStartAngle)
                / mArcTotalAngle) * getMax());
        int endPoint = (int) (((mDrawMoveAngle - mArcStartAngle)
                / mArcTotalAngle) * getMax());
        MoveType moveType = MoveType.IN_ONLY;
        switch (mPressedThumb) {
            case POINTER_IN:
                break;
            case POINTER_OUT:
            case POINTER_ADD_OUT:
                moveType = MoveType.OUT_ONLY;
                break;
            case POINTER_BETWEEN_IN_OUT:
                moveType = MoveType.IN_OUT_BOTH;
                break;
            case POINTER_ADD_IN:
                int tmpswap = startPoint;
                startPoint = endPoint;
                endPoint = tmpswap;
                break;
            default:
                break;
        }
        notifyCallback(touchEvent, mDrawid, startPoint, endPoint, moveType);
    }

    private void nonUserOperationNotifyCallback(Long targetKey, int touchEvent) {
        // Same conversion for a stored section, always reported as OUT_ONLY. An id not in the map
        // produces no callback.
        DrawerInfo info = mDrawerInfoMap.get(targetKey);
        if (info != null) {
            int startPoint = (int) (((info.in - mArcStartAngle)
                    / mArcTotalAngle) * getMax());
            int endPoint = (int) (((info.out - mArcStartAngle)
                    / mArcTotalAngle) * getMax());
            notifyCallback(touchEvent, targetKey, startPoint, endPoint, MoveType.OUT_ONLY);
        }
    }

    private void notifyCallback(int touchEvent, Long drawer,
            int startPoint, int endPoint, MoveType moveType) {
        // Routes by event type. ACTION_UP passes only the id; other types, or no listener, are
        // dropped.
        if (mListener != null) {
            switch (touchEvent) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onStartSelection(drawer, startPoint, endPoint, moveType);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mListener.onMoveSelection(drawer, startPoint, endPoint, moveType);
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.onFinishSelection(drawer);
                    break;
                default:
                    break;
            }
        }
    }

    private void setSlowIconPosition(float workAngle) {
        // mArcCalc's result is treated as an offset from the circle centre. The branches add that
        // centre back: landscape (width + offset, height / 2), portrait (width / 2, height +
        // offset). Other orientations keep the raw offset.
        mSlowIconRightPosition = mArcCalc.coordinatesFromAngle(workAngle, mSlowIconRadiusOffset);
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSlowIconRightPosition.x = (float) getWidth() + mTimeBarOffset + mSlowIconRightPosition.x;
            mSlowIconRightPosition.y = getHeight() / 2.0f + mSlowIconRightPosition.y;
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mSlowIconRightPosition.x = getWidth() / 2.0f + mSlowIconRightPosition.x;
            mSlowIconRightPosition.y = (float) getHeight() + mTimeBarOffset + mSlowIconRightPosition.y;
        }
    }

    /**
     * With drawEdge false, draws small dots every 1.5 degrees except strictly inside a section.
     * With drawEdge true, draws dots every 3 degrees inside each section, merged with the edited
     * range where they overlap. Inner dots are large, and the first and last grow from small to
     * large with distance from the section ends.
     */
    private void drawDot(
            Canvas canvas, List<Map.Entry<Long, DrawerInfo>> timebarInfoList, boolean drawEdge) {
        Resources resource = getResources();
        // circle radius
        int smalldot = resource.getDimensionPixelSize(R.dimen.arcTimebar_small_dot);
        int largedot = resource.getDimensionPixelSize(R.dimen.arcTimebar_large_dot);
        int dotRadius = resource.getDimensionPixelSize(R.dimen.arcTimebar_circle_radius_dot_offset);

        mDotPaint.setColor(LayoutUtil.getColor(resource, R.color.timeshift_timebar_dot_color, null));
        mDotPaint.setAntiAlias(true);
        float angle = mArcStartAngle;
        if (drawEdge) {
            // Read even when idle, where they still hold the last gesture's range.
            float drawEdgeInAngle = Math.min(mDrawStartAngle, mDrawMoveAngle);
            float drawEdgeOutAngle = Math.max(mDrawStartAngle, mDrawMoveAngle);
            float endAngle = mArcEndAngle;
            // The first dot sits (3 minus total mod 3) after the start. Total 60 gives 60 mod 3 =
            // 0, so dots at start + 3, + 6 and on below the end; total 61 gives 1, so start + 2, +
            // 5 and so on.
            float arcAngle = mArcTotalAngle % SELECTION_AREA_DOT_OFFSET;
            float perDotAngle = SELECTION_AREA_DOT_OFFSET - arcAngle;
            float workStartAngle = mArcStartAngle + perDotAngle;
            for (Map.Entry<Long, DrawerInfo> timebarInfo : timebarInfoList) {
                angle = workStartAngle;
                int dotCount = 0;
                float in = timebarInfo.getValue().in;
                float out = timebarInfo.getValue().out;
                // draw range out of selection range.
                if (drawEdgeInAngle < in && out <= drawEdgeOutAngle) {
                    // draw range is over the selection range.
                    continue;
                } else if (in <= drawEdgeInAngle && drawEdgeOutAngle <= out) {
                    // draw range lies inside this section; keep its bounds.
                } else if (in <= drawEdgeInAngle && drawEdgeInAngle <= out
                        && out < drawEdgeOutAngle) {
                    // A section that starts at or before the edited range and ends inside it gets
                    // dots up to the range's end. The next case extends a section that starts
                    // inside the range back to the range's start.
                    out = drawEdgeOutAngle;
                } else if (in <= drawEdgeOutAngle && drawEdgeOutAngle <= out) {
                    in = drawEdgeInAngle;
                }
                // The first pass counts grid angles strictly inside the bounds, so the second pass
                // knows which dot is last.
                while (angle < endAngle) {
                    if (in < angle && angle < out) {
                        dotCount++;
                    }
                    angle = angle + SELECTION_AREA_DOT_OFFSET;
                }

                if (dotCount > 0) {
                    angle = workStartAngle;
                    int pastCount = 0;
                    while (angle < endAngle) {
                        if (dotCount <= pastCount) {
                            break;
                        }
                        if (in < angle && angle < out) {
                            float dotSize = 0;
                            // With a single dot inside, it takes this first-dot branch and is
                            // sized by its distance from in.
                            if (pastCount == 0) {
                                if (angle <= in + SELECTION_AREA_DOT_OFFSET) {
                                    // Only dots within 3 degrees of in are drawn, so the offset
                                    // passed lies in (0, 3].
                                    dotSize = dotInterpolation(angle - in);
                                    PointF drawPoint = mArcCalc.coordinatesFromAngle(
                                            angle, dotRadius);
                                    canvas.drawCircle(
                                            mRect.centerX()
                                            + drawPoint.x, mRect.centerY()
                                            + drawPoint.y, dotSize / 2.0f, mDotPaint);
                                }
                            } else if (pastCount == dotCount - 1) {
                                if (out - SELECTION_AREA_DOT_OFFSET <= angle) {
                                    dotSize = dotInterpolation(out - angle);
                                    PointF drawPoint = mArcCalc.coordinatesFromAngle(
                                            angle, dotRadius);
                                    canvas.drawCircle(
                                            mRect.centerX()
                                            + drawPoint.x, mRect.centerY()
                                            + drawPoint.y, dotSize / 2.0f, mDotPaint);
                                }
                            } else {
                                // Middle dots use the full large size.
                                PointF drawPoint = mArcCalc.coordinatesFromAngle(angle, dotRadius);
                                canvas.drawCircle(mRect.centerX()
                                        + drawPoint.x, mRect.centerY()
                                        + drawPoint.y, largedot / 2.0f,
                                        mDotPaint);
                            }
                            pastCount++;
                        }
                        angle = angle + SELECTION_AREA_DOT_OFFSET;
                    }
                }
            }
        } else {
            // Same alignment rule on the 1.5-degree grid: a total of 60 gives 60 mod 1.5 = 0, so
            // the first dot is at start + 1.5.
            float arcAngle = mArcTotalAngle % NORMAL_AREA_DOT_OFFSET;
            float perDotAngle = NORMAL_AREA_DOT_OFFSET - arcAngle;
            float workStartAngle = mArcStartAngle + perDotAngle;
            angle = workStartAngle;
            while (angle < mArcEndAngle) {
                boolean drawDot = true;
                for (Map.Entry<Long, DrawerInfo> timebarInfo : timebarInfoList) {
                    // Strict comparisons, so grid points exactly on a section's ends still get
                    // normal dots.
                    if (timebarInfo.getValue().in < angle && angle < timebarInfo.getValue().out) {
                        drawDot = false;
                        break;
                    }
                }
                if (drawDot) {
                    PointF drawPoint = mArcCalc.coordinatesFromAngle(angle, dotRadius);
                    canvas.drawCircle(mRect.centerX()
                            + drawPoint.x, mRect.centerY()
                            + drawPoint.y, smalldot / 2.0f, mDotPaint);
                }
                angle = angle + NORMAL_AREA_DOT_OFFSET;
            }
        }
    }

    /**
     * Linear from the small size at 0 degrees to the large size at 3. With sizes of 4 and 10 px,
     * an offset of 1.5 gives 4 + (6 / 3) * 1.5 = 7 px diameter; callers halve it for the radius.
     * Callers pass offsets up to 3 only.
     */
    private float dotInterpolation(float offsetAngle) {
        float dotSize = 0.0f;
        float startAngle = 0.0f;
        float endAngle = SELECTION_AREA_DOT_OFFSET;
        float startSize = 0.0f;
        float endSize = 0.0f;
        Resources resource = getResources();
        int smalldot = resource.getDimensionPixelSize(R.dimen.arcTimebar_small_dot);
        int largedot = resource.getDimensionPixelSize(R.dimen.arcTimebar_large_dot);
        startSize = smalldot;
        endSize = largedot;
        dotSize = startSize
                + ((endSize - startSize) / (endAngle - startAngle))
                * (offsetAngle - startAngle);
        return dotSize;
    }

    /**
     * Arc angles come only from attributes. The list, bitmaps, slow icon and dimensions are set up
     * on every path, and orientation is read only here, so later drawing and layout keep using
     * this value.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.TimeShiftArc);
            // The angles are in degrees. Without attributes all three stay 0, so the total angle
            // is 0.
            mArcStartAngle = a.getInt(R.styleable.TimeShiftArc_arc_start_angle, 0);
            mArcEndAngle = a.getInt(R.styleable.TimeShiftArc_arc_end_angle, 0);
            mArcTotalAngle = mArcEndAngle - mArcStartAngle;
            mArcHitAngleOffset = a.getInt(R.styleable.TimeShiftArc_arc_hit_angle_offset, 0);
            a.recycle();
        }
        // Display select region.
        mDrawerInfoEntries = createDrawerInfoList(mDrawerInfoMap);
        getTextureBitmap();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The temporary FrameLayout only lets the inflater resolve the layout without attaching
        // the view. Layout later uses mSlowIconParams instead.
        FrameLayout parent = new FrameLayout(getContext());
        mSlowIcon = inflater.inflate(R.layout.timeshift_slow_icon, parent, false);
        mSlowIconParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSlowIconTopBottomBoundary = getResources().getDimensionPixelSize(
                R.dimen.arcTimebar_slow_icon_top_bottom_boundary);
        mSlowIconRadiusOffset = getResources().getDimensionPixelSize(
                R.dimen.arcTimebar_slow_icon_right_position_offset);
        Configuration config = getResources().getConfiguration();
        mOrientation = config.orientation;
    }

    /**
     * Writes the edited range under mDrawid as (min, max), replacing any entry with that id, so
     * the stored section keeps in <= out even while move is below start.
     */
    private void setDrawInfo() {
        float drawEdgeIn = Math.min(mDrawStartAngle, mDrawMoveAngle);
        float drawEdgeOut = Math.max(mDrawStartAngle, mDrawMoveAngle);
        mDrawerInfoMap.put(mDrawid, new DrawerInfo(drawEdgeIn, drawEdgeOut));
    }

    /**
     * Hit test for touch-down. Sections are tried from highest in angle down, and for each the out
     * handle within the hit offset comes first, then the in handle, then the interior. With offset
     * 2 and a touch at 170, section 160 to 171 hits its out handle (171 is within 168 to 172),
     * giving start 160 and move 170, snapped to the finger. With no hit, a zero-length section at
     * the touch angle gets a new id and POINTER_ADD_OUT.
     */
    private int setDrawAngle(float pressedX, float pressedY) {
        int setFlag = POINTER_ADD_OUT;
        float angle = getAngle(pressedX, pressedY);

        float in = 0.0f;
        float out = 0.0f;
        Long id = 0L;
        // Size is taken before the list is rebuilt and re-sorted. The loop stops at the first hit,
        // so the removal inside it does not disturb iteration.
        int drawerinfomapsize = mDrawerInfoEntries.size();
        mDrawerInfoEntries = createDrawerInfoList(mDrawerInfoMap);
        Collections.sort(mDrawerInfoEntries, mDrawerInfoDescendingOder);
        for (int i = 0; i >= 0 && i < drawerinfomapsize; i++) {
            in = mDrawerInfoEntries.get(i).getValue().in;
            out = mDrawerInfoEntries.get(i).getValue().out;
            id = mDrawerInfoEntries.get(i).getKey();
            if ((angle - mArcHitAngleOffset) <= out
                    && out <= (mArcHitAngleOffset + angle)) {
                mDrawStartAngle = in;
                mDrawMoveAngle = angle;
                // out < in
                if (mDrawMoveAngle < mDrawStartAngle) {
                    mDrawMoveAngle = mDrawStartAngle;
                }
                mDrawid = id;
                mDrawerInfoEntries.remove(i);
                mDrawerInfoMap.remove(id);
                setFlag = POINTER_OUT;
                break;
            } else if ((angle - mArcHitAngleOffset) <= in
                    && in <= (mArcHitAngleOffset + angle)) {
                // The in handle snaps to the finger with no clamp against out here.
                mDrawStartAngle = angle;
                mDrawMoveAngle = out;
                mDrawid = id;
                mDrawerInfoEntries.remove(i);
                mDrawerInfoMap.remove(id);
                setFlag = POINTER_IN;
                break;
            } else if (in < angle && angle < out) {
                mDrawStartAngle = in;
                mDrawMoveAngle = out;
                // The interior keeps its bounds; the touch angle becomes the reference for
                // shifting.
                mDrawBetweenStartAngle = angle;
                mDrawid = id;
                mDrawerInfoEntries.remove(i);
                mDrawerInfoMap.remove(id);
                setFlag = POINTER_BETWEEN_IN_OUT;
                break;
            }
        }
        if (setFlag == POINTER_ADD_OUT) {
            mDrawStartAngle = angle;
            mDrawMoveAngle = mDrawStartAngle;
            mDrawid = Long.valueOf(mAtomicLong.incrementAndGet());
        }
        return setFlag;
    }

    /**
     * Draws a handle bitmap at each end. The matrix turns the bitmap 90 degrees about its bottom
     * centre, puts that point mSectionPointerRadius right of the circle centre, then rotates it
     * about the centre by the angle, the same degree convention drawArc uses. The pressed bitmap
     * marks the start for POINTER_IN and the end for OUT and both ADD modes; in ADD_IN the end is
     * the lower, dragged side.
     */
    private void drawPointer(Canvas canvas, float startAngle,
                             float endAngle, int state) {
        //draw Section Pointer
        Matrix matrixStart = new Matrix();
        matrixStart.postTranslate(-mSectionPointerNormal.getWidth() / 2.0f,
                -mSectionPointerNormal.getHeight());
        matrixStart.postRotate(90);
        matrixStart.postTranslate(mSectionPointerNormal.getWidth() / 2.0f,
                mSectionPointerNormal.getHeight());
        matrixStart.postTranslate(-mSectionPointerNormal.getWidth() / 2.0f,
                -mSectionPointerNormal.getHeight());
        matrixStart.postTranslate(mRect.centerX() + mSectionPointerRadius,
                                                        mRect.centerY());
        matrixStart.postRotate(startAngle, mRect.centerX(), mRect.centerY());
        if (state == POINTER_IN) {
            canvas.drawBitmap(mSectionPointerActive, matrixStart, null);
        } else {
            canvas.drawBitmap(mSectionPointerNormal, matrixStart, null);
        }

        Matrix matrixEnd = new Matrix();
        matrixEnd.postTranslate(-mSectionPointerNormal.getWidth() / 2.0f,
                -mSectionPointerNormal.getHeight());
        matrixEnd.postRotate(90);
        matrixEnd.postTranslate(mSectionPointerNormal.getWidth() / 2.0f,
                mSectionPointerNormal.getHeight());
        matrixEnd.postTranslate(-mSectionPointerNormal.getWidth() / 2.0f,
                -mSectionPointerNormal.getHeight());
        matrixEnd.postTranslate(mRect.centerX() + mSectionPointerRadius,
                                                            mRect.centerY());
        matrixEnd.postRotate(endAngle, mRect.centerX(), mRect.centerY());
        if (state == POINTER_OUT
                || state == POINTER_ADD_OUT
                || state == POINTER_ADD_IN) {
            canvas.drawBitmap(mSectionPointerActive, matrixEnd, null);
        } else {
            canvas.drawBitmap(mSectionPointerNormal, matrixEnd, null);
        }
    }

    private void getTextureBitmap() {
        mSectionPointerNormal = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.timeshift_video_slow_seek_icn);
        mSectionPointerActive = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.timeshift_video_slow_seek_pressed_icn);
    }

    /**
     * Clamps mArcCalc's angle into the arc, so a touch past either end maps to that end.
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

    /**
     * Orders by in angle. Ties and null entries count as greater, so the result is never 0.
     */
    private static class DrawerInfoAscendingOder
                            implements Comparator<Map.Entry<Long, DrawerInfo>>, Serializable {
        @Override
        public int compare(Map.Entry<Long, DrawerInfo> drawer1, Map.Entry<Long, DrawerInfo> drawer2) {
            int ret = 1;
            if (drawer1 != null && drawer2 != null) {
               float in1 = drawer1.getValue().in;
               float in2 = drawer2.getValue().in;
               if (in1 < in2) {
                   ret = -1;
               } else {
                   ret = 1;
               }
            }
            return ret;
        }
    }

    /**
     * Reverse of the ascending comparator by in angle, with the same never-0 tie rule.
     */
    private static class DrawerInfoDescendingOder
                            implements Comparator<Map.Entry<Long, DrawerInfo>>, Serializable {
        @Override
        public int compare(Map.Entry<Long, DrawerInfo> drawer1, Map.Entry<Long, DrawerInfo> drawer2) {
            int ret = 1;
            if (drawer1 != null && drawer2 != null) {
                float in1 = drawer1.getValue().in;
                float in2 = drawer2.getValue().in;
                if (in2 < in1) {
                    ret = -1;
                } else {
                    ret = 1;
                }
            }
            return ret;
        }
    }

    /**
     * Builds entries in the sparse array's key order, ascending id. Callers sort afterwards when
     * they need angle order.
     */
    private List<Map.Entry<Long, DrawerInfo>> createDrawerInfoList(
            LongSparseArray<DrawerInfo> drawerInfoMap) {
        List<Map.Entry<Long, DrawerInfo>> drawerInfos =
                new ArrayList<Map.Entry<Long, DrawerInfo>>();
        final int size = drawerInfoMap.size();
        for (int i = 0; i < size; ++i) {
            long key = drawerInfoMap.keyAt(i);
            DrawerInfo value = drawerInfoMap.valueAt(i);
            drawerInfos.add(new AbstractMap.SimpleEntry<Long, ArcTimeBar.DrawerInfo>(key, value));
        }
        return drawerInfos;
    }
}
