package com.velnenor.moviecreator.interval;

/**
 * Specifies which different types
 * of intervals are supported.
 */
public enum IntervalType {
    /**
     * The base Interval class reports Interval from getType.
     */
    Interval, TrimInterval, SpeedChangeInterval, SmoothSpeedChangeInterval
};
