/*
 * Keeps a copy of the latest in point, out point and per-section in/out pairs reported by a
 * TimePointHolder, and turns them into editor intervals on demand. onUpdate must run before any
 * create method, since the boundaries are null until then. Every interval is built from original
 * (source) times, not presentation times.
 */
package com.velnenor.moviecreator;

import android.util.LongSparseArray;

import com.velnenor.moviecreator.editor.SmoothSpeedChangeInterval;
import com.velnenor.moviecreator.editor.TrimInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code IntervalFactory} creates several kinds (Trim, SmoothSpeedChange)
 * of time intervals based on received time values.
 */
class IntervalFactory implements TimePointHolder.UpdateListener {
    private IntervalBoundary mIn;
    private IntervalBoundary mOut;
    private LongSparseArray<TimePointHolder.InOut> mInOutMap = new LongSparseArray<>();

    @Override
    public void onUpdate(TimePointHolder holder) {
        TimePointHolder.TimePointBundle bundle = holder.getCurrentTimePoints();
        mIn = bundle.in.originalTime;
        mOut = bundle.out.originalTime;
        // Cleared first so sections dropped from the holder since the last update don't linger;
        // the loop then copies the current entries.
        mInOutMap.clear();
        for (int i = 0, size = bundle.inOutMap.size(); i < size; i++) {
            long key = bundle.inOutMap.keyAt(i);
            TimePointHolder.InOut value = bundle.inOutMap.valueAt(i);
            mInOutMap.put(key, value);
        }
    }

    TrimInterval createTrimInterval() {
        return new TrimInterval(mIn.timeUs, mIn.type, mOut.timeUs, mOut.type);
    }

    SmoothSpeedChangeInterval createSmoothSpeedChangeInterval(Float speed) {
        return new SmoothSpeedChangeInterval(
                mIn.timeUs, mIn.type, mOut.timeUs, mOut.type, speed);
    }

    /**
     * Builds one interval per stored section, in ascending key order of the map, all with the same
     * speed; with no sections the list is empty.
     */
    List<SmoothSpeedChangeInterval> createSmoothSpeedChangeIntervals(Float speed) {
        List<SmoothSpeedChangeInterval> intervalList = new ArrayList<>();
        for (int i = 0, size = mInOutMap.size(); i < size; i++) {
            TimePointHolder.InOut inout = mInOutMap.valueAt(i);
            SmoothSpeedChangeInterval interval = new SmoothSpeedChangeInterval(
                    inout.in.originalTime.timeUs, inout.in.originalTime.type,
                    inout.out.originalTime.timeUs, inout.out.originalTime.type,
                    speed);
            intervalList.add(interval);
        }
        return intervalList;
    }
}
