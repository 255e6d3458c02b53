/*
 * Maps times one to one inside each interval, so an interval's presentation duration is just its
 * out time minus its in time; in 2000 and out 5000 give 3000.
 */
package com.velnenor.moviecreator;

import com.velnenor.moviecreator.interval.IntervalContainer;

import java.util.List;

/**
 * Time converter that treats presentation time as equal to original time.
 */
class OriginalTimeConverter extends TimeConverter {
    OriginalTimeConverter(List<IntervalContainer> intervals, IntervalBoundaryCreator creator) {
        super(intervals, creator);
    }

    @Override
    protected long getLocalOriginalTime(IntervalContainer interval, long localPresentationTime) {
        return localPresentationTime;
    }

    @Override
    protected long getLocalPresentationTime(IntervalContainer interval, long localOriginalTime) {
        return localOriginalTime;
    }

    /**
     * TimeConverter's constructor calls this, so it must use only the interval, never fields of
     * this subclass.
     */
    @Override
    protected long getPresentationDurationOfThis(IntervalContainer interval) {
        return interval.getOutBoundary().timeUs - interval.getInBoundary().timeUs;
    }
}
