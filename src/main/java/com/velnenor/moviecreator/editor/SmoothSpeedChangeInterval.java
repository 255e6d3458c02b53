package com.velnenor.moviecreator.editor;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalType;

/**
 * SmoothSpeedChangeInterval can expand or shorten the duration of a bounded interval and
 * let the internal speed connect smoothly with another SpeedChangeInterval.
 * The expanding and compressing attributes are set with a separated parameter slowness.
 * The responsibility of this class is to keep track of all temporal referencing of the
 * duration and the speed including the entering and exiting slowness setting of this
 * interval.
 */
public class SmoothSpeedChangeInterval extends SpeedChangeInterval implements Parcelable {

    /**
     * This constant specifies the length of the boundary sections that will gradually decelerate
     * or accelerate the playback to smoothly integrate with other SpeedChangeInstances.
     */
    private static final float SMOOTH_SLOWNESS_SECTION = 400.0f;

    /**
     * This constant specifies the entering slowness value, which together with the speed set
     * for this clip, will give the period when the playback is not actually a fixed-speed
     * playback. The period before this one is gradually changing from enteringSlowness to
     * _speed_ throughout its duration.
     * This value must be greater than or equal to 0.
     */
    private final float mEnteringSlowness;

    /**
     * This constant specifies the exiting slowness value, which together with the speed set
     * for this clip will give the period when the playback is not actually speeding up with
     * its earlier speed. The period before this one is gradually changing from _speed_ to
     * exitingSlowness throughout its duration.
     * This value must be greater than or equal to 0.
     */
    private final float mExitingSlowness;

    /**
     * The period in original time throughout which the speed value is gradually increasing
     * from the enteringSlowness to the actual speed.
     * This value must be greater than or equal to 0 and less then or equal to the duration
     * of this interval's original duration.
     */
    private long mEnteringSectionOriginalLength;

    /**
     * The period in original time throughout which the speed value is gradually decreasing
     * from the true speed to the exitingSlowness value.
     * This value must be greater than or equal to 0 and less then or equal to the duration
     * of this interval's original duration.
     */
    private long mExitingSectionOriginalLength;

    /**
     * Constructor.
     * @param in The in boundary to be applied to the source media
     * @param inSeekMode The seek mode to use when seeking to the in-point of the clip
     * @param out The out boundary to be applied to the source media
     * @param outSeekMode The out boundary to use when seeking to the out-point of the clip
     * @param speed The speed coefficient for the modification of speed.
     */
    public SmoothSpeedChangeInterval(
            long in, IntervalBoundary.Type inSeekMode, long out, IntervalBoundary.Type outSeekMode, float speed) {
        // Slowness is 1.0 at both edges.
        this(in, inSeekMode, 1.0f, out, outSeekMode, 1.0f, speed);
    }

    /**
     * Constructor.
     * @param in The in boundary to be applied to the source media
     * @param inSeekMode The seek mode to use when seeking to the in-point of the clip
     * @param enteringSlowness The speed value that the playback speed is approaching over
     *                         time from the start of the interval.
     * @param out The out boundary to be applied to the source media
     * @param outSeekMode The out boundary to use when seeking to the out-point of the clip
     * @param exitingSlowness The speed value that the playback speed is leaving towards the
     *                        end of the interval.
     * @param speed The speed coefficient for the modification of speed.
     */
    public SmoothSpeedChangeInterval(long in, IntervalBoundary.Type inSeekMode,
            float enteringSlowness, long out, IntervalBoundary.Type outSeekMode, float exitingSlowness,
            float speed) {
        super(in, inSeekMode, out, outSeekMode, speed);

        mEnteringSlowness = enteringSlowness;
        mExitingSlowness = exitingSlowness;
        // Ramp length in original time is 2 * 400 / (slowness + speed), truncated, then times
        // 1000. Speed changes linearly across the ramp, so its presentation length is length *
        // (slowness + speed) / 2, about 400000 whatever the values. E.g. slowness 1, speed 2: 800
        // / 3 = 266.67 -> 266 -> 266000, presented as 399000.
        mEnteringSectionOriginalLength
                = (long) (2 * SMOOTH_SLOWNESS_SECTION / (mEnteringSlowness + speed)) * 1000L;
        mExitingSectionOriginalLength
                = (long) (2 * SMOOTH_SLOWNESS_SECTION / (mExitingSlowness + speed)) * 1000L;
        // If both ramps do not fit, each gets half the original duration, even when one alone
        // would fit. E.g. duration 500000 with 400000 + 400000 gives 250000 each.
        if (getOriginalDuration() < mEnteringSectionOriginalLength + mExitingSectionOriginalLength) {
            mEnteringSectionOriginalLength = getOriginalDuration() / 2;
            mExitingSectionOriginalLength = getOriginalDuration() / 2;
        }
    }

    /**
     * Accessor for enteringSlowness
     * @returns enteringSlowness field
     */
    float getEnteringSlowness() {
        return mEnteringSlowness;
    }

    /**
     * Accessor for exitingSlowness
     * @returns exitingSlowness field
     */
    float getExitingSlowness() {
        return mExitingSlowness;
    }

    @Override
    public long getPresentationDuration() {
        // The whole interval's presentation length is the mapping below evaluated at its end.
        return getPresentationTimeInterpolation(getOriginalDuration());
    }

    @Override
    public long getPresentationTimeInterpolation(long originalTime) {
        float presentSpeed = getSpeed();
        long presentTime;
        long originalDuration = getOriginalDuration();
        // Presentation time integrates a speed factor. It rises linearly from the entering
        // slowness to speed over the entering ramp, holds at speed, then moves linearly to the
        // exiting slowness over the exiting ramp. Here: e*t + (speed - e)*t*t / (2*L). Each term
        // is truncated to long separately, so results can be a few units off.
        if (originalTime <= mEnteringSectionOriginalLength) {
            presentTime
                    = (long) (mEnteringSlowness * originalTime)
                    + (long) (originalTime * ((presentSpeed - mEnteringSlowness)
                    * ((float) originalTime / mEnteringSectionOriginalLength)) / 2.0f);
        } else if (mEnteringSectionOriginalLength < originalTime
                && originalTime <= (originalDuration - mExitingSectionOriginalLength)) {
            // The full entering ramp, L * (e + speed) / 2, plus constant speed after it.
            presentTime = (long) (mEnteringSectionOriginalLength * mEnteringSlowness)
                    + (long) (mEnteringSectionOriginalLength
                    * (presentSpeed - mEnteringSlowness) / 2.0f);
            presentTime += (long) ((originalTime - mEnteringSectionOriginalLength) * presentSpeed);
        } else {
            presentTime = (long) (mEnteringSectionOriginalLength * mEnteringSlowness)
                    + (long) (mEnteringSectionOriginalLength
                    * (presentSpeed - mEnteringSlowness) / 2.0f);
            // Entering ramp and the whole middle, then the exiting ramp up to originalTime:
            // speed*u - (speed - x)*u*u / (2*L), with u measured from the ramp start.
            presentTime += (long) (presentSpeed * (originalDuration
                    - mEnteringSectionOriginalLength - mExitingSectionOriginalLength));
            presentTime += (long) (presentSpeed * (originalTime - originalDuration
                    + mExitingSectionOriginalLength));
            presentTime -= (long) ((originalTime - originalDuration + mExitingSectionOriginalLength)
                    * ((presentSpeed - mExitingSlowness) * ((float) (originalTime
                    - originalDuration + mExitingSectionOriginalLength)
                    / mExitingSectionOriginalLength) / 2.0f));
        }
        return presentTime;
    }

    @Override
    public long getOriginalTimeInterpolation(long presentTime) {
        long originalTime;
        float presentSpeed = getSpeed();
        long originalDuration = getOriginalDuration();
        // Inverse of getPresentationTimeInterpolation, starting from the entering ramp's
        // presentation length as computed there.
        long firstIntervalPresentTime = (long) (mEnteringSectionOriginalLength
                * mEnteringSlowness)
                + (long) (mEnteringSectionOriginalLength
                * (presentSpeed - mEnteringSlowness) / 2.0f);
        if (presentTime <= firstIntervalPresentTime) {
            // Solves e*t + (speed - e)*t*t / (2*L) = presentTime for t. When speed equals the
            // slowness the mapping is linear, and this branch avoids dividing by zero.
            if (presentSpeed != mEnteringSlowness) {
                originalTime = (long) ((Math.sqrt((mEnteringSlowness * mEnteringSlowness)
                        + (2 * presentTime * (presentSpeed - mEnteringSlowness)
                        / mEnteringSectionOriginalLength))
                        - mEnteringSlowness) / ((presentSpeed - mEnteringSlowness)
                        / mEnteringSectionOriginalLength));
            } else {
                originalTime = (long) (presentTime / presentSpeed);
            }
        } else {
            // Presentation length of the constant-speed middle.
            long middleIntervalPresentTime
                    = (long) (presentSpeed * (originalDuration
                    - mEnteringSectionOriginalLength - mExitingSectionOriginalLength));
            if (presentTime <= firstIntervalPresentTime + middleIntervalPresentTime) {
                originalTime = (long) (((presentTime
                        - firstIntervalPresentTime) / presentSpeed
                        + mEnteringSectionOriginalLength));
            } else {
                // Solves the exiting ramp's quadratic for u and adds the ramp start. The minus
                // root is the one giving u = 0 at the ramp's start. Equal speed and slowness take
                // the linear branch to avoid dividing by zero.
                if (presentSpeed != mExitingSlowness) {
                    originalTime = (long) ((-Math.sqrt(presentSpeed * presentSpeed - 2.0f
                            * (presentSpeed - mExitingSlowness) * (presentTime
                            - firstIntervalPresentTime - middleIntervalPresentTime)
                             / mExitingSectionOriginalLength) + presentSpeed)
                             / ((presentSpeed - mExitingSlowness)
                             / mExitingSectionOriginalLength)
                             + originalDuration
                             - mExitingSectionOriginalLength);
                } else {
                    originalTime = (long) (getOriginalDuration()
                            - mExitingSectionOriginalLength + (presentTime - firstIntervalPresentTime
                            - middleIntervalPresentTime) / presentSpeed);
                }
            }
        }
        return originalTime;
    }

    @Override
    public IntervalType getType() {
        return IntervalType.SmoothSpeedChangeInterval;
    }

    /**
     * Reads in the order writeToParcel writes: superclass data, entering slowness, exiting
     * slowness. Ramp lengths are not stored; they are recomputed with the constructor's formula
     * and clamp, so both places must change together.
     */
    protected SmoothSpeedChangeInterval(Parcel in) {
        super(in);
        mEnteringSlowness = in.readFloat();
        mExitingSlowness = in.readFloat();
        mEnteringSectionOriginalLength
                = (long) (2 * SMOOTH_SLOWNESS_SECTION / (getSpeed() + mEnteringSlowness)) * 1000L;
        mExitingSectionOriginalLength
                = (long) (2 * SMOOTH_SLOWNESS_SECTION / (mExitingSlowness + getSpeed())) * 1000L;
        if (getOriginalDuration() < mEnteringSectionOriginalLength + mExitingSectionOriginalLength) {
            mEnteringSectionOriginalLength = getOriginalDuration() / 2;
            mExitingSectionOriginalLength = getOriginalDuration() / 2;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Order must match SmoothSpeedChangeInterval(Parcel).
        dest.writeFloat(mEnteringSlowness);
        dest.writeFloat(mExitingSlowness);
    }

    public static final Parcelable.Creator<SmoothSpeedChangeInterval> CREATOR
            = new Parcelable.Creator<SmoothSpeedChangeInterval>() {
        public SmoothSpeedChangeInterval createFromParcel(Parcel in) {
            return new SmoothSpeedChangeInterval(in);
        }

        public SmoothSpeedChangeInterval[] newArray(int size) {
            return new SmoothSpeedChangeInterval[size];
        }
    };
}
