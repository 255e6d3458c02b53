package com.velnenor.moviecreator.interval;

import java.util.List;

/**
 * Container classes can handle more than one interval
 * and can point to either container type or
 * atomic interval types.
 *
 * This interface exposes the possibility to add and
 * remove nested intervals.
 */
public interface IntervalContainer extends IInterval {

    /**
     * Can add nested intervals to this container.
     *
     * @param internal The interval to be added.
     */
    public void addInternalInterval(IInterval internal);

    /**
     * Can add a whole list of intervals to this container.
     *
     * @param internals The list of intervals to be added.
     */
    public void addInternalIntervals(List<IInterval> internals);

    /**
     * Removes a nested interval.
     *
     * @param internal The interval to be removed.
     */
    public void removeInternalInterval(IInterval internal);

    /**
     * Removes all nested intervals.
     */
    public void removeAllInternalIntervals();

    /**
     * Returns a list with all nested intervals.
     *
     * @return The list with the nested intervals.
     */
    public List<IInterval> getInternalIntervals();

    /**
     * Creates a deep copy of this container's internals.
     *
     * @return A copy of it's internals.
     */
    public IntervalContainer createDeepCopy();

    /**
     * Copies the nested structure from another IntervalContainer.
     *
     * @param other The other container to copy from.
     */
    public void copyIntervalsFrom(IntervalContainer other);
}
