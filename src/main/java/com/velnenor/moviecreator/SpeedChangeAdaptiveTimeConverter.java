/*
 * Makes the adaptive converter build its in-between intervals as smooth speed changes, each with
 * the single speed fixed at construction.
 */
package com.velnenor.moviecreator;

import com.velnenor.moviecreator.editor.Editor;
import com.velnenor.moviecreator.editor.SmoothSpeedChangeInterval;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;

/**
 * Proxy instance for computing time interpolation with the speed change that is currently considered.
 */
class SpeedChangeAdaptiveTimeConverter extends AdaptiveTimeConverter {
    final Float mSpeed;

    SpeedChangeAdaptiveTimeConverter(Editor editor,
            TimeConverter.IntervalBoundaryCreator creator, Float speed) {
        super(editor, creator);
        mSpeed = speed;
    }

    /**
     * Both boundaries' times and types go straight into the new interval together with mSpeed.
     */
    @Override
    protected IInterval createDifferentialInterval(IntervalBoundary in, IntervalBoundary out) {
        return new SmoothSpeedChangeInterval(in.timeUs, in.type, out.timeUs, out.type, mSpeed);
    }
}
