package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.LayoutUtil;

/**
 * Custom AdapterView for Timebar.
 */
public class TimeBar extends AdapterView<Adapter> {
    private final Paint mTimeBarPaint;
    private Adapter mAdapter;
    private ViewGroup.LayoutParams mLayoutParams;
    private int mMax;

    /**
     * The TimeBar Rect
     */
    protected final Rect mTimeBarRect;

    /**
     * Resizes children to an equal share of the bar width whenever the adapter data changes, then
     * relays out. An empty adapter counts as one share, so there is no division by zero.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mAdapter != null) {
                int adapterCount = mAdapter.getCount();
                mLayoutParams = new ViewGroup.LayoutParams(
                        mTimeBarRect.width() / Math.max(1, adapterCount), mTimeBarRect.height());
                requestLayout();
            }
        }

        @Override
        public void onInvalidated() {
        }
    };

    /**
     * Constructor of TimeBar.
     * @param context The Context
     * @param attrs The Attributes.
     */
    public TimeBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        int selectionBarTop = resources.getDimensionPixelSize(R.dimen.selectionbar_top);
        int selectionBarWidth = LayoutUtil.getDisplayWidth(context);
        int selectionBarHeight =
                resources.getDimensionPixelSize(R.dimen.selectionbar_height);
        int selectionBarBottom = selectionBarTop + selectionBarHeight;

        // The bar spans the full display width from x = 0, not the measured view width. It is
        // fixed at construction.
        mTimeBarRect = new Rect(0, selectionBarTop, selectionBarWidth, selectionBarBottom);
        mTimeBarPaint = new Paint();
        mTimeBarPaint.setColor(LayoutUtil.getColor(resources, R.color.selectionbar, null));
        invalidate();
    }

    /**
     * The Method shouldDelayChildPressedState.
     *
     * @return false
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * The Method onLayout.
     *
     * @param changed changed
     * @param l l
     * @param t t
     * @param r r
     * @param b b
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t,
            final int r, final int b) {
        if (mAdapter != null) {
            final int adapterCount = mAdapter.getCount();
            // All children are removed and rebuilt on every layout. getView receives null, so no
            // view is reused.
            removeAllViewsInLayout();
            boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            for (int i = 0; i < adapterCount; i++) {
                View view = mAdapter.getView(i, null, TimeBar.this);
                addViewInLayout(view, -1, mLayoutParams);
                // Children get equal slices, and RTL reverses their order. Example: width 1000
                // with 4 items puts item 0 at 0 in LTR and at 750 in RTL.
                int left = mTimeBarRect.left
                        + (isRtl ? (adapterCount - 1 - i) : i) * mTimeBarRect.width() / adapterCount;
                view.layout(left,
                        mTimeBarRect.top, left + mTimeBarRect.width() / adapterCount,
                        mTimeBarRect.bottom);
            }
        }
    }

    /**
     * The Method dispatchDraw.
     *
     * @param canvas canvas
     */
    @Override
    protected void dispatchDraw(final Canvas canvas) {

        // The bar background is drawn before the children, so the children cover it.
        canvas.drawRect(mTimeBarRect, mTimeBarPaint);

        super.dispatchDraw(canvas);
    }

    /**
     * The Method setMax.
     *
     * @param max max
     */
    public void setMax(final int max) {
        // Only stored here. SelectionBar divides by this value when converting positions.
        mMax = max;
    }

    /**
     * The Method getMax.
     *
     * @return max
     */
    public int getMax() {
        return mMax;
    }

    /**
     * The Method getAdapter.
     *
     * @return adapter
     */
    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * The Method setAdapter.
     *
     * @param adapter adapter
     */
    @Override
    public void setAdapter(final Adapter adapter) {
        // The old adapter is detached and its views removed before a new one is set, so stale data
        // changes cannot trigger layouts.
        if (mAdapter != null) {
            removeAllViewsInLayout();
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mAdapter = null;
        }

        if (adapter != null) {
            mAdapter = adapter;
            int adapterCount = adapter.getCount();
            mLayoutParams = new ViewGroup.LayoutParams(
                    mTimeBarRect.width() / Math.max(1, adapterCount), mTimeBarRect.height());
            adapter.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * The Method getSelectedView.
     *
     * @return null
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * The Method setSelection.
     *
     * @param position position
     */
    @Override
    public void setSelection(final int position) {
    }
}
