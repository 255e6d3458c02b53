/*
 * Keeps a sorted list of top-level interval containers and places each new interval either into
 * that list or inside the container that wholly holds it. addInterval sends containers to
 * addContainerInterval and other intervals to addLeafInterval, and both use
 * findContainerIncludesThis to locate the enclosing container. A SmoothSpeedChangeInterval placed
 * in a container is reconciled with any smooth intervals it overlaps there. Those intervals are
 * split or trimmed so the stored pieces do not overlap, and their slowness values are chosen so
 * the speed joins up at each cut. Leaf intervals need a container to be added first.
 */
package com.velnenor.moviecreator.editor;

import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class manages Interval instances.
 */
class IntervalManager {

    /**
     * Top-level containers; addContainerInterval re-sorts this list after each insert into a
     * non-empty list.
     */
    ArrayList<IntervalContainer> mIntervalContainers;

    IntervalManager() {
        mIntervalContainers = new ArrayList<IntervalContainer>();
    }

    /**
     * Dispatch is by runtime type, so a container passed as IInterval still goes down the
     * container path.
     */
    void addInterval(IInterval interval) {
        if (interval instanceof IntervalContainer) {
            addContainerInterval((IntervalContainer) interval);
        } else {
            addLeafInterval(interval);
        }
    }

    private void addContainerInterval(IntervalContainer interval) {
        // The first container needs no enclosure or overlap checks and no sort.
        if (mIntervalContainers.isEmpty()) {
            mIntervalContainers.add(interval);
        } else {
            // Non-null only when the new container lies entirely within an existing one.
            IntervalContainer existing = findContainerIncludesThis(interval);
            // TODO: If interval contains existing intervals completely,
            //      remove included smaller intervals.
            // TODO: If interval is included already, don't add it.
            if (existing == null) {
                // A new container that only partly overlaps any existing one is not added, and the
                // early return also skips the sort below.
                for (IntervalContainer ic : mIntervalContainers) {
                    if (ic.getOverlappingInterval(interval) != null) {
                        // TODO: If there is any overlapping interval, do something.
                        return;
                    }
                }
                mIntervalContainers.add(interval);
            } else {
                // The new container takes over the child intervals of the one it lies within
                // before replacing it, so those children are kept.
                interval.copyIntervalsFrom(existing);
                mIntervalContainers.remove(existing);
                mIntervalContainers.add(interval);
            }
            // Relies on IntervalContainer being Comparable; this keeps the list ordered after an
            // append.
            Collections.sort(mIntervalContainers);
        }
    }

    /**
     * Precondition: a leaf interval can only be stored inside a container.
     */
    private void addLeafInterval(IInterval interval) {
        if (mIntervalContainers.isEmpty()) {
            throw new IllegalStateException("At least one IntervalContainer must be added first");
        }
        // Interval is different thing from IntervalContainer!!
        // Add it to existing container
        IntervalContainer into = findContainerIncludesThis(interval);
        // A leaf that is not wholly inside one container is not added anywhere.
        if (into != null) {

            // Implementation if Interval is SmoothSpeedChange
            if (interval instanceof SmoothSpeedChangeInterval) {
                // toBeInterval may be rebuilt once per overlapping smooth interval, and only its
                // last version is added. The loop walks a copy of the child list because children
                // are removed and added inside it.
                SmoothSpeedChangeInterval toBeInterval = (SmoothSpeedChangeInterval) interval;

                // Iterate SpeedChangeInterval instances in an IntervalContainer
                for (IInterval smooth : new ArrayList<IInterval>(into.getInternalIntervals())) {

                    // Other SmoothSpeedChangeInterval
                    if (smooth instanceof SmoothSpeedChangeInterval) {
                        IInterval overlap = null;
                        if ((overlap = smooth.getOverlappingInterval(interval)) != null) {

                            // The existing range [start1, end1) is compared below with the shared
                            // range [start2, end2).
                            SmoothSpeedChangeInterval existingInterval = (SmoothSpeedChangeInterval) smooth;
                           
                            // Get ranges in original time
                            long start1 = smooth.getInBoundary().timeUs;
                            long end1 = smooth.getOutBoundary().timeUs;
                            long start2 = overlap.getInBoundary().timeUs;
                            long end2 = overlap.getOutBoundary().timeUs;

                            // The overlapped interval is always removed first, and only its
                            // leftover parts are added back. When the overlap covers all of it,
                            // nothing is added back and the new interval replaces it.
                            into.removeInternalInterval(smooth);
                           
                            // CASE 1 : Divide existing interval into 2 parts.
                            if (start1 < start2 && end2 < end1) {
                                // Create smooth interval containing [start1, start2)
                                SmoothSpeedChangeInterval prevInterval = new SmoothSpeedChangeInterval(
                                        
                                        start1,
                                        IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,
                                        
                                        // Entering slowness is copied from previous one.
                                        existingInterval.getEnteringSlowness(),
                                        
                                        start2,
                                        IntervalBoundary.Type.AUDIO_TIME,
                                        
                                        // Exiting slowness is same as speed
                                        existingInterval.getSpeed(),
                                        existingInterval.getSpeed());

                                // Create smooth interval containing [end2, end1)
                                SmoothSpeedChangeInterval nextInterval = new SmoothSpeedChangeInterval(
                                        end2,
                                        IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,
                                        
                                        // Entering slowness is same as speed
                                        existingInterval.getSpeed(),
                                        
                                        end1,
                                        IntervalBoundary.Type.AUDIO_TIME,
                                        
                                        // Exiting slowness is copied from previous one.
                                        existingInterval.getExitingSlowness(),
                                        existingInterval.getSpeed());
                                
                                // Create smooth interval containing [start2, end2)
                               
                                IntervalBoundary inClip = toBeInterval.getInBoundary();
                                // The new interval is rebuilt with both slownesses set to the
                                // existing speed, so its ramps start and end at the speed of the
                                // pieces around it.
                                IntervalBoundary outClip = toBeInterval.getOutBoundary();

                                toBeInterval = new SmoothSpeedChangeInterval(
                                        inClip.timeUs,
                                        inClip.type,
                                        existingInterval.getSpeed(),
                                        outClip.timeUs,
                                        outClip.type,
                                        existingInterval.getSpeed(),
                                        toBeInterval.getSpeed());

                                // Add them into the into.
                                into.addInternalInterval(prevInterval);
                                into.addInternalInterval(nextInterval);
                            }
                            // CASE 2 : Remove left or right half
                            else if (start2 == start1 && end2 == end1) {
                                // Nothing to do.
                            }
                            else if (end2 == end1 || start1 == start2) {

                                // Case 2-2
                                long start3 = (start2 == start1 ? end2 : start1);
                                // Leftover range after cutting the shared part from one side. With
                                // existing [0, 10) and overlap [0, 4), it is [4, 10). With overlap
                                // [6, 10), it is [0, 6).
                                long end3 = (end2 == end1 ? start2 : end1);

                                // The leftover's cut side takes the existing speed, and its
                                // untouched side keeps the existing slowness.
                                float entering = (start2 == start1) ? 
                                        existingInterval.getSpeed() : existingInterval.getEnteringSlowness();
                                float exiting = (start2 == start1) ?
                                        existingInterval.getExitingSlowness() : existingInterval.getSpeed();

                                // Create new residual smooth interval
                                SmoothSpeedChangeInterval sci1 = new SmoothSpeedChangeInterval(
                                        start3,
                                        IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,
                                        entering,
                                        end3,
                                        IntervalBoundary.Type.AUDIO_TIME,
                                        exiting,
                                        existingInterval.getSpeed());

                                // Create smooth interval containing overlapped regions
                                float entering1 = (start2 == start1) ? 
                                        toBeInterval.getEnteringSlowness() : 
                                            existingInterval.getSpeed();
                                // The new interval's side that touches the leftover uses the
                                // existing speed, and its other side keeps its own slowness.
                                float exiting1 = (start2 == start1) ? 
                                        existingInterval.getSpeed() : toBeInterval.getExitingSlowness();

                                IntervalBoundary inClip = toBeInterval.getInBoundary();
                                IntervalBoundary outClip = toBeInterval.getOutBoundary();
                                toBeInterval = new SmoothSpeedChangeInterval(
                                        inClip.timeUs,
                                        inClip.type,
                                        entering1,
                                        outClip.timeUs,
                                        outClip.type,
                                        exiting1,
                                        toBeInterval.getSpeed());
                                
                                // Only the leftover is stored here; toBeInterval is added once
                                // after the loop.
                                into.addInternalInterval(sci1);
                            }
                        }
                    }
                }
                // Until here, there is NO ACTUALLY OVERLAPPED INTERVAL.
                // Now, there are 2 ranges. ([InClip, OutClip), [In, Out) )

                // Finally, consider boundary between Container and Subclip.
                
                // 1st step. Enter slowly or not ?
                boolean enterSlowly = false;
                // An interval starting exactly at the container's in time gets entering slowness
                // equal to its own speed, so it has no ramp from another speed.
                if (toBeInterval.getInBoundary().timeUs
                        == into.getInBoundary().timeUs) {
                    enterSlowly = true;
                }
                else {
                    enterSlowly = false;
                }
                
                // 2nd step. Exit slowly or not ?
                boolean exitSlowly = false;
                // The same rule applies at the container's out time for the exiting slowness.
                if (toBeInterval.getOutBoundary().timeUs
                        == into.getOutBoundary().timeUs) {
                    exitSlowly = true;
                }
                else {
                    exitSlowly = false;
                }

                // The interval is rebuilt only when at least one edge lines up with the container,
                // because otherwise the earlier slowness values stand.
                if (enterSlowly || exitSlowly) {
                    IntervalBoundary start = toBeInterval.getInBoundary();
                    IntervalBoundary end = toBeInterval.getOutBoundary();
                    
                    // At an aligned edge the slowness becomes the interval's speed. Elsewhere it
                    // keeps the value chosen while resolving overlaps.
                    float entering = enterSlowly ? toBeInterval.getSpeed() : toBeInterval.getEnteringSlowness();
                    float exiting = exitSlowly ? toBeInterval.getSpeed() : toBeInterval.getExitingSlowness();
                    toBeInterval = new SmoothSpeedChangeInterval(
                            start.timeUs,
                            start.type,
                            entering,
                            end.timeUs,
                            end.type,
                            exiting,
                            toBeInterval.getSpeed());
                }
                
                // Don't forget to add it after all.
                into.addInternalInterval(toBeInterval);
            }
        }
    }

    /**
     * Returns the first container whose overlap with the interval has the interval's own in and
     * out times, meaning it lies wholly inside. Returns null when no container qualifies or the
     * list is empty.
     */
    private IntervalContainer findContainerIncludesThis(IInterval interval) {
        for (IntervalContainer iContainer : mIntervalContainers) {
            // Comparing the overlap's boundaries with the interval's own boundaries is how full
            // containment is tested.
            IInterval overlap = iContainer.getOverlappingInterval(interval);
            if (overlap != null
                    && overlap.getInBoundary().timeUs == interval.getInBoundary().timeUs
                    && overlap.getOutBoundary().timeUs == interval.getOutBoundary().timeUs) {
                return iContainer;
            }
        }
        return null;
    }

    /**
     * Appends in the given order without the enclosure, overlap or sort steps that addInterval
     * uses.
     */
    void addIntervals(List<IntervalContainer> intervals) {
        mIntervalContainers.addAll(intervals);
    }

    void removeInterval(IInterval interval) {

    }

    void removeAllIntervals() {
        mIntervalContainers.clear();
    }

    /**
     * Returns a shallow copy, so changing the returned list leaves this manager's list alone, but
     * the containers themselves are shared.
     */
    List<IntervalContainer> getIntervals() {
        return new ArrayList<IntervalContainer>(mIntervalContainers);
    }

}
