/*
 * Answers "what if these in/out points were applied" queries about the editor's timeline without
 * keeping the change. Each query calls cancel() on a shared edit session, adds one interval per
 * in/out pair (the subclass decides its shape), builds a temporary TimeConverter over the
 * resulting interval list, reads one value, then calls cancel() again. The inherited converter
 * keeps working on the intervals the editor held at construction.
 */
package com.velnenor.moviecreator;

import com.velnenor.moviecreator.editor.Editor;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;

import java.util.List;

abstract class AdaptiveTimeConverter extends TimeConverter {
    /**
     * Obtained once in the constructor and reused by all four query methods, so they share its
     * pending state between the two cancel() calls.
     */
    private Editor.EditorEditor mEditorEditor;
    private IntervalBoundaryCreator mIntervalBoundaryCreator;

    /**
     * Holds original in/out boundaries.
     */
    static class OriginalTimeInOut {
        IntervalBoundary in;
        IntervalBoundary out;

        OriginalTimeInOut(IntervalBoundary in, IntervalBoundary out) {
            this.in = in;
            this.out = out;
        }
    }

    /**
     * The superclass is given editor.getIntervals() as read at construction time, not the trial
     * intervals added later through mEditorEditor.
     */
    AdaptiveTimeConverter(Editor editor, IntervalBoundaryCreator intervalBoundaryCreator) {
        super(editor.getIntervals(), intervalBoundaryCreator);
        mEditorEditor = editor.edit();
        mIntervalBoundaryCreator = intervalBoundaryCreator;
    }

    long getOriginalDurationIfApplyInOut(List<OriginalTimeInOut> originalTimeInOut) {
        // Calling cancel() first means intervals left by an earlier query are not counted in this
        // one.
        mEditorEditor.cancel();
        for (OriginalTimeInOut oti : originalTimeInOut) {
            mEditorEditor.addInterval(createDifferentialInterval(oti.in, oti.out));
        }
        // Read before the closing cancel(), because the temporary converter is built from the list
        // that includes the added intervals.
        List<IntervalContainer> interlacedIntervals = mEditorEditor.getIntervals();
        long originalDuration = (new TimeConverter(interlacedIntervals, mIntervalBoundaryCreator))
                .getOriginalDuration();
        // Calling cancel() again leaves the edit session with no trial intervals once the result
        // has been read.
        mEditorEditor.cancel();
        return originalDuration;
    }

    long getPresentationDurationIfApplyInOut(List<OriginalTimeInOut> originalTimeInOut) {
        mEditorEditor.cancel();
        for (OriginalTimeInOut oti : originalTimeInOut) {
            mEditorEditor.addInterval(createDifferentialInterval(oti.in, oti.out));
        }
        List<IntervalContainer> interlacedIntervals = mEditorEditor.getIntervals();
        long presentationDuration = (new TimeConverter(interlacedIntervals, mIntervalBoundaryCreator))
                .getPresentationDuration();
        mEditorEditor.cancel();
        return presentationDuration;
    }

    /**
     * Same pattern as the duration queries, but maps one original-time boundary through the trial
     * intervals to a presentation time.
     */
    long convertToPresentationIfApplyInOut(IntervalBoundary originalTime,
            List<OriginalTimeInOut> originalTimeInOut) {
        mEditorEditor.cancel();
        for (OriginalTimeInOut oti : originalTimeInOut) {
            mEditorEditor.addInterval(createDifferentialInterval(oti.in, oti.out));
        }
        List<IntervalContainer> interlacedIntervals = mEditorEditor.getIntervals();
        long presentationTime = new TimeConverter(interlacedIntervals, mIntervalBoundaryCreator)
                .convertToPresentation(originalTime);
        mEditorEditor.cancel();
        return presentationTime;
    }

    /**
     * boundaryType is passed unchanged to convertToOriginal to decide which original boundary a
     * presentation time maps to.
     */
    IntervalBoundary convertToOriginalIfApplyInOut(long presentationTime,
            List<OriginalTimeInOut> originalTimeInOut, BoundaryType boundaryType) {
        mEditorEditor.cancel();
        for (OriginalTimeInOut oti : originalTimeInOut) {
            mEditorEditor.addInterval(createDifferentialInterval(oti.in, oti.out));
        }
        List<IntervalContainer> interlacedIntervals = mEditorEditor.getIntervals();
        IntervalBoundary originalTime = new TimeConverter(interlacedIntervals, mIntervalBoundaryCreator)
                .convertToOriginal(presentationTime, boundaryType);
        mEditorEditor.cancel();
        return originalTime;
    }

    /**
     * Creates the {@code IInterval} that is added to the editor for the given in/out points.
     *
     * @param in the in point to add
     * @param out the out point to add
     * @return the differential {@code IInterval}
     */
    abstract IInterval createDifferentialInterval(IntervalBoundary in, IntervalBoundary out);

}
