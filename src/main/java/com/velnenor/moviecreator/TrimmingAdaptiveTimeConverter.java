package com.velnenor.moviecreator;

import com.velnenor.moviecreator.editor.Editor;
import com.velnenor.moviecreator.editor.TrimInterval;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;

/**
 * This class extends the AdaptiveTimeConverter for use in trimming.
 * The in point is refitted through the boundary creator, the out point is used as given.
 */

class TrimmingAdaptiveTimeConverter extends AdaptiveTimeConverter {
   /**
    * The same creator given to the superclass, kept here to refit the in point.
    */
   TimeConverter.IntervalBoundaryCreator mCreator;
   TrimmingAdaptiveTimeConverter(Editor editor, TimeConverter.IntervalBoundaryCreator creator) {
       super(editor, creator);
       mCreator = creator;
   }

   /**
    * Only the in point is refitted as an IN boundary through the creator. The out point's time and
    * type pass through unchanged.
    */
   @Override
    protected IInterval createDifferentialInterval(IntervalBoundary in, IntervalBoundary out) {
       IntervalBoundary fitIn = mCreator.createBoundary(in.timeUs, TimeConverter.BoundaryType.IN);
       return new TrimInterval(fitIn.timeUs, fitIn.type, out.timeUs, out.type);
   }
}
