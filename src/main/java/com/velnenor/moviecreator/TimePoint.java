/*
 * Holds one immutable moment in three forms (an original-time boundary, a presentation time and an
 * editing presentation time, all in microseconds) and compares them by value so unchanged points
 * can be reused.
 */
package com.velnenor.moviecreator;

import com.velnenor.moviecreator.interval.IntervalBoundary;

class TimePoint {
    public final long presentationTimeUs;
    public final IntervalBoundary originalTime;
    public final long editingPresentationTimeUs;

    TimePoint(IntervalBoundary originalTime, long presentationTimeUs, long editingPresentationTimeUs) {
        this.originalTime = originalTime;
        this.presentationTimeUs = presentationTimeUs;
        this.editingPresentationTimeUs = editingPresentationTimeUs;
    }
    /**
     * Only the boundary's timeUs is compared, not its type, so two boundaries that differ only in
     * type count as the same value.
     */
    boolean hasSameValue(IntervalBoundary originalTime, long presentationTimeUs, long editingPresentationTimeUs) {
        return this.originalTime.timeUs == originalTime.timeUs &&
                this.presentationTimeUs == presentationTimeUs &&
                this.editingPresentationTimeUs == editingPresentationTimeUs;
    }
}
