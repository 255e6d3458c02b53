/*
 * Interval holds two immutable boundaries and supplies the behaviour every interval shares:
 * duration as out minus in, ordering by in time, overlap computation and parceling. Subclasses
 * supply the speed-dependent presentation duration and the two time interpolations. The parcel
 * constructor reads the in boundary, then the out boundary, matching the order writeToParcel
 * writes them.
 */
package com.velnenor.moviecreator.interval;

import android.os.Parcel;

/**
 * Implements basic functionality that are common for
 * all interval types.
 */
public abstract class Interval implements IInterval {

    private final IntervalBoundary mIn;
    private final IntervalBoundary mOut;

    protected Interval(long in, IntervalBoundary.Type inSeekMode, long out, IntervalBoundary.Type outSeekMode) {

        mIn = new IntervalBoundary(in, inSeekMode);
        mOut = new IntervalBoundary(out, outSeekMode);
    }

    protected Interval(IntervalBoundary in, IntervalBoundary out) {
        mIn = in;
        mOut = out;
    }

    @Override
    public IntervalBoundary getInBoundary() {
        return mIn;
    }

    @Override
    public IntervalBoundary getOutBoundary() {
        return mOut;
    }

    @Override
    public IInterval getOverlappingInterval(IInterval other) {
        // The overlap runs from the later in time to the earlier out time, e.g. 0–5000 and
        // 3000–9000 give 3000–5000; touching intervals still yield a zero-length result rather
        // than null.
        long in = Math.max(this.getInBoundary().timeUs, other.getInBoundary().timeUs);
        long out = Math.min(this.getOutBoundary().timeUs, other.getOutBoundary().timeUs);
        if (in <= out) {
            // The overlap carries no speed change, so its presentation duration equals its
            // original duration and both interpolations return the input time unchanged.
            return new Interval(in, IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,
                    out, IntervalBoundary.Type.AUDIO_TIME) {
                @Override
                public long getPresentationDuration() {
                    return this.getOriginalDuration();
                }

                @Override
                public long getOriginalTimeInterpolation(long timeUs) {
                    return timeUs;
                }

                @Override
                public long getPresentationTimeInterpolation(long timeUs) {
                    return timeUs;
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public IntervalType getType() {
        return IntervalType.Interval;
    }

    @Override
    public boolean equals(Object another) {
        // Equality and hashing stay identity-based, so two intervals with identical boundaries are
        // not equal.
        return super.equals(another);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public long getValueForComparison() {
        return mIn.timeUs;
    }

    @Override
    public int compareTo(IInterval another) {
        long diff = getValueForComparison() - another.getValueForComparison();
        // The long difference is reduced to its sign instead of cast to int, so large microsecond
        // gaps cannot truncate to a wrong sign.
        return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
    }

    @Override
    public long getOriginalDuration() {
        return mOut.timeUs - mIn.timeUs;
    }

    protected Interval(Parcel in) {
        mIn = IntervalBoundary.CREATOR.createFromParcel(in);
        mOut = IntervalBoundary.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        mIn.writeToParcel(out, flags);
        mOut.writeToParcel(out, flags);
    }
}
