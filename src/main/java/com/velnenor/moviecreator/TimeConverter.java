/*
 * Converts times between the original (source) timeline and the presentation timeline made by
 * laying the given intervals end to end. Both conversions walk the list in order, summing the
 * presentation durations of earlier intervals and letting the matching interval interpolate the
 * local part; subclasses change only those per-interval hooks. The total durations are computed
 * once in the constructor, so later changes to the list aren't reflected in them.
 */
package com.velnenor.moviecreator;

import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;

import java.util.List;

/* package */ class TimeConverter {
    enum BoundaryType {
        IN,
        OUT,
        OTHER
    }

    interface IntervalBoundaryCreator {
        public IntervalBoundary createBoundary(long t, BoundaryType type);
    }

    private List<IntervalContainer> mIntervals;
    private IntervalBoundaryCreator mIntervalBoundaryCreator;
    private final long mOriginalDuration;
    private final long mPresentationDuration;

    @SuppressWarnings("unused")
    private TimeConverter() {
        // original duration and presentation duration are zero.
        mOriginalDuration = 0L;
        mPresentationDuration = 0L;
    }

    TimeConverter(List<IntervalContainer> intervals, IntervalBoundaryCreator creator) {
        mIntervals = intervals;
        mIntervalBoundaryCreator = creator;
        mOriginalDuration = computeOriginalDuration(intervals);
        mPresentationDuration = computePresentationDuration(intervals);
    }

    long getOriginalDuration() {
        return mOriginalDuration;
    }

    long getPresentationDuration() {
        return mPresentationDuration;
    }

    /**
     * Returns -1 for null or for a time in no interval. Ends are inclusive, so a time on a shared
     * boundary belongs to the earlier interval. With intervals 0–1000 (presentation 500) and
     * 2000–3000, original 2500 gives 500 plus the second interval's local presentation time for
     * 500, and 1500 gives -1.
     */
    long convertToPresentation(IntervalBoundary original) {
        long accumulatedPresentationTime = 0;
        if (null == original) {
            return -1;
        }
        for (IntervalContainer interval : mIntervals) {
            long inTimeUs = interval.getInBoundary().timeUs;
            long outTimeUs = interval.getOutBoundary().timeUs;
            if (inTimeUs <= original.timeUs && original.timeUs <= outTimeUs) {
                // |.............................#.....
                long originalTimeLocal = original.timeUs - inTimeUs;
                long presentationTimeLocal = getLocalPresentationTime(interval,
                        originalTimeLocal);
                return accumulatedPresentationTime + presentationTimeLocal;
            }
            accumulatedPresentationTime += getPresentationDurationOfThis(interval);
        }
        // not found
        return -1;
    }

    /**
     * Picks the first interval whose end in presentation time is at or after the given time, so a
     * time at a junction maps to the end of the earlier interval. With presentation durations 500
     * and 1000, 700 falls in the second interval with local time 200, and the result is that
     * interval's in time plus its interpolated original offset. Past the total duration it throws
     * IllegalArgumentException.
     */
    IntervalBoundary convertToOriginal(long presentationTimeUs, BoundaryType in) {
        long accumulatedPresentationTime = 0;
        for (IntervalContainer interval : mIntervals) {
            long presentationDuration = getPresentationDurationOfThis(interval);
            if (presentationTimeUs <= accumulatedPresentationTime + presentationDuration) {
                // |............#................|.............................
                long presentationTimeLocal = presentationTimeUs - accumulatedPresentationTime;
                long originalTimeLocal = getLocalOriginalTime(interval, presentationTimeLocal);
                long originalTime = interval.getInBoundary().timeUs + originalTimeLocal;
                return mIntervalBoundaryCreator.createBoundary(originalTime, in);
            }
            accumulatedPresentationTime += presentationDuration;
        }
        // not found
        throw new IllegalArgumentException("Specified invalid presentation time.");
    }

    /**
     * Keeps the time and only re-creates the boundary with the given type.
     */
    IntervalBoundary fitToBoundary(IntervalBoundary original, BoundaryType position) {
        return mIntervalBoundaryCreator.createBoundary(original.timeUs, position);
    }

    private long computeOriginalDuration(List<IntervalContainer> intervals) {
        long originalDuration = 0;
        for (IntervalContainer interval : intervals) {
            originalDuration += getOriginalDurationOfThis(interval);
        }
        return originalDuration;
    }

    private long computePresentationDuration(List<IntervalContainer> intervals) {
        long presentationDuration = 0;
        for (IntervalContainer interval : intervals) {
            presentationDuration += getPresentationDurationOfThis(interval);
        }
        return presentationDuration;
    }

    /**
     * Hook for subclasses; by default the container does the interpolation.
     */
    protected long getLocalOriginalTime(IntervalContainer interval, long presentationTimeLocal) {
        return interval.getOriginalTimeInterpolation(presentationTimeLocal);
    }

    protected long getLocalPresentationTime(IntervalContainer interval, long originalTimeLocal) {
        return interval.getPresentationTimeInterpolation(originalTimeLocal);
    }

    private long getOriginalDurationOfThis(IntervalContainer interval) {
        return interval.getOriginalDuration();
    }

    protected long getPresentationDurationOfThis(IntervalContainer interval) {
        return interval.getPresentationDuration();
    }
}
