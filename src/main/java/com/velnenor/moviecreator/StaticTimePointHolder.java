/*
 * Tracks a seek point against in and out points that are set once, in the constructor, and then
 * kept. Every update method notifies the listeners, but only updateSeekPoint changes anything; the
 * in/out and section updates just trigger the notification, so listeners re-read the same points.
 */
package com.velnenor.moviecreator;

import com.velnenor.moviecreator.interval.IntervalBoundary;

/**
 * A time point holder whose in and out points are not changed by updates; only the seek point moves.
 */
class StaticTimePointHolder extends TimePointHolder {
    private TimeConverter mTimeConverter;

    StaticTimePointHolder(TimeConverter timeConverter) {
        super(timeConverter);
        mTimeConverter = timeConverter;
    }

    StaticTimePointHolder(TimeConverter timeConverter,
            IntervalBoundary in, IntervalBoundary out) {
        super(timeConverter);
        mTimeConverter = timeConverter;
        // The given points are stored here, since the updates below never change them.
        long inPresentationTime = mTimeConverter.convertToPresentation(in);
        long outPresentationTime = mTimeConverter.convertToPresentation(out);
        mIn = updateTimePoint(mIn, in, inPresentationTime, inPresentationTime);
        mOut = updateTimePoint(mOut, out, outPresentationTime, outPresentationTime);
        // Calls this class's override, which ignores its arguments and only notifies listeners.
        updateInOutPoint(in, out, true);
    }

    @Override
    void updateSeekPoint(IntervalBoundary seek, boolean keepSeekPointInsideInOut) {
        updateSeekTime(seek, keepSeekPointInsideInOut);
        notifyToListeners();
    }

    /**
     * Arguments are ignored; the in and out points keep the values set in the constructor.
     */
    @Override
    void updateInOutPoint(IntervalBoundary in, IntervalBoundary out,
            boolean keepSeekPointInsideInOut) {
        notifyToListeners();
    }

    @Override
    void updateInOutPoint(long sectionId, IntervalBoundary in, IntervalBoundary out,
            boolean keepSeekPointInsideInOut) {
        notifyToListeners();
    }

    @Override
    void updateInOutSeekPoint(IntervalBoundary in, IntervalBoundary out, IntervalBoundary seek,
            boolean keepSeekPointInsideInOut) {
        notifyToListeners();
    }

    @Override
    void updateInPointKeepingPresentationDuration(IntervalBoundary in,
            long presentationDurationUs, boolean keepSeekPointInsideInOut) {
        notifyToListeners();
    }

    @Override
    void updateInPointKeepingPresentationDuration(long sectionId, IntervalBoundary in,
            long presentationDurationUs, boolean keepSeekPointInsideInOut) {
        notifyToListeners();
    }

    @Override
    void mergeOverwrappedSection(long sectionIdToSurvive) {
        notifyToListeners();
    }

    /**
     * When keepSeekPointInsideInOut is set and the seek time is outside the in/out range, the
     * point goes to clip instead of being stored directly; otherwise its presentation time is
     * computed and the seek point updated.
     */
    private void updateSeekTime(IntervalBoundary seekTime, boolean keepSeekPointInsideInOut) {
        if (keepSeekPointInsideInOut && !insideInOut(seekTime)) {
            clip(seekTime);
        } else {
            long presentationTime = mTimeConverter.convertToPresentation(seekTime);
            mSeeked = updateTimePoint(mSeeked, seekTime, presentationTime, presentationTime);
        }
    }
}
