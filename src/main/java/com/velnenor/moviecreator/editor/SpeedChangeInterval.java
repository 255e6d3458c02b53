/*
 * Models a section of the timeline played at a changed rate, mapping between source (original)
 * time and output (presentation) time through a TimeInterpolator. The float constructor and the
 * parcel constructor build a linear interpolator from the stored factor, while the other
 * constructor accepts any interpolator. Duration and both interpolation overrides delegate to that
 * interpolator, and parceling adds only the factor after the base interval's data.
 */
package com.velnenor.moviecreator.editor;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.moviecreator.interval.Interval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalType;

/**
 * Defines an interval for speed change
 *
 */

public class SpeedChangeInterval extends Interval implements Parcelable {
    /**
     * Multiplier from original to presentation time; the custom-interpolator constructor leaves it
     * at 1.0, so getSpeed and writeToParcel then report 1.0.
     */
    private float mSlowness = 1.0f;
    private final TimeInterpolator mInterpolator;

    /**
     * Converts between original time and presentation time
     */
    public interface TimeInterpolator {
        /**
         * calculates the original time, based on the presentation time
         * @param presentationTimeUs presentation time in microseconds
         * @return corresponding original time
         */
        long getOriginalTimeInterpolation(long presentationTimeUs);

        /**
         * calculates the presentation time based in the original time
         * @param originalTimeUs original time in microseconds
         * @return corresponding presentation time
         */
        long getPresentationTimeInterpolation(long originalTimeUs);
    }

    /**
     * Linear mapping: with a factor of 2.0, 1000 µs of original time becomes 2000 µs of
     * presentation time and back again; the long casts truncate toward zero, so presentation time
     * 3 maps back to original time 1.
     */
    static class TimeInterpolatorImpl implements TimeInterpolator {
        private final float mSlowness;

        public TimeInterpolatorImpl(float slowness) {
            mSlowness = slowness;
        }

        @Override
        public long getOriginalTimeInterpolation(long presentationTimeUs) {
            return (long)(presentationTimeUs/mSlowness);
        }

        @Override
        public long getPresentationTimeInterpolation(long originalTimeUs) {
            return (long)(originalTimeUs*mSlowness);
        }
    }

    public SpeedChangeInterval(long inTimeUs, IntervalBoundary.Type inBoundaryType, long outTimeUs,
            IntervalBoundary.Type outBoundaryType, float slowness) {
        super(inTimeUs, inBoundaryType, outTimeUs, outBoundaryType);
        mSlowness = slowness;
        mInterpolator = new TimeInterpolatorImpl(mSlowness);
    }

    /**
     * Allows construction with a custom interpolation
     */
    public SpeedChangeInterval(long inTimeUs, IntervalBoundary.Type inBoundaryType, long outTimeUs,
            IntervalBoundary.Type outBoundaryType, TimeInterpolator interpolator) {
        super(inTimeUs, inBoundaryType, outTimeUs, outBoundaryType);
        mInterpolator = interpolator;
    }

    /**
     * Reads fields in the order writeToParcel writes them, base interval data first and then the
     * factor, from which a linear interpolator is rebuilt.
     */
    protected SpeedChangeInterval(Parcel in) {
        super(in);
        mSlowness = in.readFloat();
        mInterpolator = new TimeInterpolatorImpl(mSlowness);
    }

    public float getSpeed() {
        return mSlowness;
    }

    @Override
    public long getPresentationDuration() {
        // Presentation length is the original length passed through the interpolator, so a factor
        // of 0.5 halves it.
        return mInterpolator.getPresentationTimeInterpolation(getOriginalDuration());
    }

    @Override
    public long getPresentationTimeInterpolation(long originalTimeUs) {
        return mInterpolator.getPresentationTimeInterpolation(originalTimeUs);
    }

    @Override
    public long getOriginalTimeInterpolation(long presentationTimeUs) {
        return mInterpolator.getOriginalTimeInterpolation(presentationTimeUs);
    }

    @Override
    public IntervalType getType() {
        return IntervalType.SpeedChangeInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the superclass data to match the read order in the parcel constructor.
        dest.writeFloat(mSlowness);
    }

    public static final Parcelable.Creator<SpeedChangeInterval> CREATOR = new Parcelable.Creator<SpeedChangeInterval>() {
        @Override
        public SpeedChangeInterval createFromParcel(Parcel in) {
            return new SpeedChangeInterval(in);
        }

        @Override
        public SpeedChangeInterval[] newArray(int size) {
            return new SpeedChangeInterval[size];
        }
    };

}
