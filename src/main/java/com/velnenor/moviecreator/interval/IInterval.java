package com.velnenor.moviecreator.interval;

import android.annotation.SuppressLint;
import android.os.Parcelable;

/**
 * Simple interface to wrap the function of
 * the different interval types.
 * Provides also functions to calculate the
 * top and bottom boundaries.
 */
@SuppressLint("ParcelCreator")
public interface IInterval extends Comparable<IInterval>, Parcelable {

    /**
     * Returns the boundaries for the in boundary.
     *
     * @return An IntervalBoundary that contains the in time and seekmode.
     */
    IntervalBoundary getInBoundary();
    /**
     * Returns the boundaries for the out boundary.
     *
     * @return An IntervalBoundary that contains the out time and seekmode.
     */
    IntervalBoundary getOutBoundary();
    /**
     * Returns the type of this IInterval.
     *
     * @return The interval type.
     */
    IntervalType getType();
    /**
     * Returns the time in microseconds after any speed changes (does not care about nested IntervalContainers).
     *
     * @return The time after applying speed change to duration of this time interval.
     */
    long getPresentationDuration();
    /**
     * Returns the time in microseconds without any speed changes (does not care about nested IntervalContainers).
     *
     * @return The time duration of this time interval without speed change.
     */
    long getOriginalDuration();
    /**
     * Returns the time in microseconds to be used in comparisons.
     *
     * @return The time to be compared.
     */
    long getValueForComparison();
    /**
     * Calculates the presentation time from a position in microseconds in the fully trimmed, sorted, segments track.
     *
     * @param timeUs The sample time in microseconds from the sequential trimmed segment track.
     * @return The presentation time in microseconds.
     */
    long getPresentationTimeInterpolation(long timeUs);
    /**
     * Calculates the original time from a position in microseconds in the fully unmodified source.
     *
     * @param timeUs The presentation time in microseconds from the presentation video with all modifications.
     * @return The source time in microseconds with no modifications.
     */
    long getOriginalTimeInterpolation(long timeUs);
    /**
     * Returns the overlapping interval between the current interval and the other interval.
     *
     * @param other Another fully initialized interval to check overlap for.
     * @return An interval for the overlapping section of the two input ones, or null if they do not overlap.
     */
    IInterval getOverlappingInterval(IInterval other);
}
