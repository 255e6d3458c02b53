package com.velnenor.moviecreator;

import android.util.LongSparseArray;

import com.velnenor.moviecreator.AdaptiveTimeConverter.OriginalTimeInOut;
import com.velnenor.moviecreator.interval.IntervalBoundary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class to hold seek, in, out points of a section.
 */
class AdaptiveTimePointHolder extends TimePointHolder {
    /**
     * Key under which the overloads without a section id store their single in/out in mInOutMap.
     * Those overloads replace or leave out any entry already stored under this key.
     */
    private static final long DUMMY_SECTION_ID = 999;
    /**
     * Kept apart from the converter passed to super so the adaptive conversion methods can be
     * called directly.
     */
    private AdaptiveTimeConverter mAdaptiveTimeConverter;

    /**
     * Constructor with a converter from original time to presentation time.
     *
     * @param converter The converter used to convert IntervalBoundary.
     */
    AdaptiveTimePointHolder(AdaptiveTimeConverter converter) {
        super(converter);
        mAdaptiveTimeConverter = converter;
    }

    /**
     * Constructor with a seek point.
     *
     * @param converter The converter used to convert IntervalBoundary.
     * @param seeked    The seeked point in original time.
     */
    AdaptiveTimePointHolder(AdaptiveTimeConverter converter, IntervalBoundary seeked) {
        super(converter);
        mAdaptiveTimeConverter = converter;
        // The seek point is stored as given, with no clipping, because no in/out exists yet to
        // clip against.
        updateSeekPoint(seeked, false);
    }

    /**
     * Constructor with a in, out, seek point.
     *
     * @param converter The converter used to convert IntervalBoundary.
     * @param in        The in point in original time.
     * @param out       The out point in original time.
     * @param seeked    The seeked point in original time.
     */
    AdaptiveTimePointHolder(AdaptiveTimeConverter converter, IntervalBoundary in,
            IntervalBoundary out, IntervalBoundary seeked) {
        super(converter);
        mAdaptiveTimeConverter = converter;
        updateInOutPoint(in, out, false);
        // In/out go first so the seek point's presentation time is computed against the new range.
        updateSeekPoint(seeked, false);
    }

    /**
     * Updates the seek point.
     *
     * @param seeked                   The seeked point to set.
     * @param keepSeekPointInsideInOut If true, the seeked point is fitted in the in-out area.
     */
    @Override
    void updateSeekPoint(IntervalBoundary seeked, boolean keepSeekPointInsideInOut) {
        updateSeekTimePoint(seeked, keepSeekPointInsideInOut);
        notifyToListeners();
    }

    /**
     * Updates in out.
     *
     * @param in                       the in point to set.
     * @param out                      the out point to set.
     * @param keepSeekPointInsideInOut If true, the seeked point is fitted in the in-out area.
     */
    @Override
    void updateInOutPoint(IntervalBoundary in, IntervalBoundary out,
            boolean keepSeekPointInsideInOut) {
        if (in == null) {
            return;
        }

        // Only in is fitted to a boundary. Out is used as passed.
        IntervalBoundary workIn = mAdaptiveTimeConverter
                .fitToBoundary(in, TimeConverter.BoundaryType.IN);

        // Both presentation times are computed against a list where the dummy section's stored
        // range is replaced by the candidate in/out. Without this they would reflect the old
        // range.
        long inPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                workIn, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                        workIn, out));
        long outPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                out, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                        workIn, out));

        // Checks the validity of in and out; invalid values are not applied.
        if (workIn.timeUs <= mOut.originalTime.timeUs && inPresentationTime <= outPresentationTime) {
            mIn = updateTimePoint(mIn, workIn, inPresentationTime);
            mOut = updateTimePoint(mOut, out, outPresentationTime);
            mInOutMap.put(DUMMY_SECTION_ID, new InOut(mIn, mOut));
        }
        // The seek point is reconverted because its presentation time depends on the in/out list,
        // even if that list did not change.
        updateSeekTimePoint(mSeeked.originalTime,
                keepSeekPointInsideInOut);
        updateEndTimePoint();
        notifyToListeners();
    }

    /**
     * Update in, out and seek point.
     *
     * @param in                       the new in point to set.
     * @param out                      the new out point to set.
     * @param seeked                   the new seeked point to set.
     * @param keepSeekPointInsideInOut If true, seeked point is fitted in the in-out area.
     */
    @Override
    void updateInOutSeekPoint(IntervalBoundary in,
            IntervalBoundary out, IntervalBoundary seeked,
            boolean keepSeekPointInsideInOut) {
        // Order matters here: seek is clipped against the in/out just applied, and end is
        // converted last against the final map.
        updateInOutTimePoint(in, out, keepSeekPointInsideInOut);
        updateSeekTimePoint(seeked, keepSeekPointInsideInOut);
        updateEndTimePoint();
        notifyToListeners();
    }

    /*
     * Updates in keeping the presentation duration between in and out.
     * If the resulting out would exceed the section's end, the end is used as out
     * and in is moved back to keep the duration.
     */
    @Override
    void updateInPointKeepingPresentationDuration(IntervalBoundary in,
            long presentationDurationUs, boolean keepSeekPointInsideInOut) {
        if (in == null) {
            return;
        }
        IntervalBoundary workIn = mAdaptiveTimeConverter
                .fitToBoundary(in, TimeConverter.BoundaryType.IN);
        long inPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                workIn, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                        workIn, mEnd.originalTime));
        long endPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                mEnd.originalTime, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                        workIn, mEnd.originalTime));
        // If in plus the duration fits before the end, out is searched forward from in. Otherwise
        // the range is anchored at the section's end.
        long summedOutPresentationTime = inPresentationTime + presentationDurationUs;
        if (summedOutPresentationTime <= endPresentationTime) {
            // Converting back may snap to a boundary. The presentation time is then recomputed for
            // the snapped out and may differ from the summed value.
            IntervalBoundary newOut = mAdaptiveTimeConverter.convertToOriginalIfApplyInOut(
                    summedOutPresentationTime,
                    createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                            workIn, mEnd.originalTime),
                    TimeConverter.BoundaryType.OUT);
            long newOutPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                    newOut, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                            workIn, newOut));
            mOut = updateTimePoint(mOut, newOut, newOutPresentationTime);
            mIn = updateTimePoint(mIn, workIn, inPresentationTime);
        } else {
            // sets biggest duration whose out point is section's end.
            long longestPresentationDuration = mAdaptiveTimeConverter
                    .convertToPresentationIfApplyInOut(mEnd.originalTime,
                            createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                                    mStart.originalTime, mEnd.originalTime));
            // Counts back from the end of the whole start-to-end range. For example, a longest
            // presentation of 10000 and a duration of 3000 give an in at presentation 7000.
            long targetInPresentationTime = longestPresentationDuration - presentationDurationUs;
            IntervalBoundary newIn = mAdaptiveTimeConverter.convertToOriginalIfApplyInOut(
                    targetInPresentationTime,
                    createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                            mStart.originalTime, mEnd.originalTime),
                    TimeConverter.BoundaryType.IN);
            long newInPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                    newIn, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                            newIn, mEnd.originalTime));

            long newOutPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                    mEnd.originalTime, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                            newIn, mEnd.originalTime));
            mOut = updateTimePoint(mOut, mEnd.originalTime, newOutPresentationTime);
            mIn = updateTimePoint(mIn, newIn, newInPresentationTime);
        }
        // Both branches store the result under the dummy id.
        mInOutMap.put(DUMMY_SECTION_ID, new InOut(mIn, mOut));
        updateSeekTimePoint(mSeeked.originalTime, keepSeekPointInsideInOut);
        updateEndTimePoint();
        notifyToListeners();
    }

    /*
     * Updates in and out.
     * If the new in is not before out, out is moved just after in.
     */
    private void updateInOutTimePoint(IntervalBoundary in, IntervalBoundary out,
            boolean keepSeekPointInsideInOut) {
        if (in == null) {
            return;
        }

        IntervalBoundary workIn = mAdaptiveTimeConverter
                .fitToBoundary(in, TimeConverter.BoundaryType.IN);
        IntervalBoundary workOut = out;
        // Out must be non-null here. An out not after in becomes in + 1 µs, keeping its own type.
        // For example, in 5000 and out 4000 give out 5001.
        if (workIn.timeUs >= workOut.timeUs) {
            workOut = new IntervalBoundary((workIn.timeUs + 1), workOut.type);
        }
        long inPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                workIn, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                        workIn, workOut));
        long outPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                workOut, createOriginalInOutListWithAdditionalSection(DUMMY_SECTION_ID,
                        workIn, workOut));

        // Checks the validity of in and out; invalid values are not applied.
        if (workIn.timeUs <= mOut.originalTime.timeUs && inPresentationTime <= outPresentationTime) {
            mIn = updateTimePoint(mIn, workIn, inPresentationTime);
            mOut = updateTimePoint(mOut, workOut, outPresentationTime);
            mInOutMap.put(DUMMY_SECTION_ID, new InOut(mIn, mOut));
        }
    }

    /**
     * The end's original time never changes. Only its presentation time is refreshed against all
     * stored sections.
     */
    private void updateEndTimePoint() {
        long endPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                mEnd.originalTime, convertToOriginalInOutList(mInOutMap));
        mEnd = updateTimePoint(mEnd, mEnd.originalTime, endPresentationTime);
    }

    /**
     * Without clipping, the seek point keeps its original time, even outside in/out.
     */
    private void updateSeekTimePoint(IntervalBoundary seeked, boolean keepSeekPointInsideInOut) {
        if (keepSeekPointInsideInOut && !insideInOut(seeked)) {
            clip(seeked);
        } else {
            long presentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                    seeked, convertToOriginalInOutList(mInOutMap));
            mSeeked = updateTimePoint(mSeeked, seeked, presentationTime);
        }
    }

    /**
     * Inside/outside is judged against the given section only, but the presentation time still
     * uses every stored section.
     */
    private void updateSeekTimePoint(IntervalBoundary seeked, boolean keepSeekPointInsideInOut,
            long sectionId) {
        if (keepSeekPointInsideInOut && !insideInOut(sectionId, seeked)) {
            clip(sectionId, seeked);
        } else {
            long presentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                    seeked, convertToOriginalInOutList(mInOutMap));
            mSeeked = updateTimePoint(mSeeked, seeked, presentationTime);
        }
    }

    /**
     * Updates where original time point is specified, using presentation time point.
     *
     * @param current                    the TimePoint to update
     * @param newOriginalTime            the new original time
     * @param newEditingPresentationTime the new presentation time in the edited timeline
     */
    private TimePoint updateTimePoint(TimePoint current, IntervalBoundary newOriginalTime,
            long newEditingPresentationTime) {
        // Each TimePoint carries two presentation times: one converted without any in/out, and one
        // for the edited timeline.
        return updateTimePoint(current, newOriginalTime,
                mAdaptiveTimeConverter.convertToPresentation(newOriginalTime),
                newEditingPresentationTime);
    }

    /*
     * Makes List<OriginalTimeInOut> from the current map without the specified
     * section, then adds the specified in/out to it.
     * Presentation times of the sections are not used.
     */
    private List<OriginalTimeInOut> createOriginalInOutListWithAdditionalSection(long sectionId,
            IntervalBoundary newIn, IntervalBoundary newOut) {
        // Works on a copy so mInOutMap is not changed. The given section's stored range is dropped
        // and the candidate range is appended last, after the other sections in ascending key
        // order. An id not yet stored just adds one entry.
        LongSparseArray<InOut> workMap = new LongSparseArray<InOut>();
        int size = mInOutMap.size();
        for (int i = 0; i < size; i++) {
            long key = mInOutMap.keyAt(i);
            if (sectionId != key) {
                InOut value = mInOutMap.valueAt(i);
                workMap.put(key, value);
            }
        }
        List<OriginalTimeInOut> originalInOutList = convertToOriginalInOutList(workMap);
        OriginalTimeInOut newInOut = new OriginalTimeInOut(newIn, newOut);
        originalInOutList.add(newInOut);
        return originalInOutList;
    }

    /*
     * This update method keeps presentation duration and new out found by adaptive method.
     *
     * NOTE: in case the new out would exceed the section's end, in and out are calculated
     * again from the end.
     */
    @Override
    void updateInPointKeepingPresentationDuration(long sectionId, IntervalBoundary in,
            long presentationDurationUs, boolean keepSeekPointInsideInOut) {
        if (in == null) {
            return;
        }
        IntervalBoundary workIn = mAdaptiveTimeConverter
                .fitToBoundary(in, TimeConverter.BoundaryType.IN);
        long inPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(workIn,
                createOriginalInOutListWithAdditionalSection(sectionId, workIn,
                        mEnd.originalTime));

        long endPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                mEnd.originalTime, createOriginalInOutListWithAdditionalSection(sectionId,
                        workIn, mEnd.originalTime));
        // Same two-branch scheme as the overload without an id, but applied to the given section
        // via updateInOutMap.
        long summedOutPresentationTime = inPresentationTime + presentationDurationUs;
        if (summedOutPresentationTime <= endPresentationTime) {
            IntervalBoundary newOut = mAdaptiveTimeConverter.convertToOriginalIfApplyInOut(
                    summedOutPresentationTime, createOriginalInOutListWithAdditionalSection(
                            sectionId, workIn, mEnd.originalTime),
                    TimeConverter.BoundaryType.OUT);
            long newOutPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                    newOut, createOriginalInOutListWithAdditionalSection(sectionId, workIn,
                            newOut));
            // updateInOutMap also refreshes every other section, because changing one range shifts
            // the edited presentation times of the rest.
            updateInOutMap(sectionId, workIn, inPresentationTime,
                    newOut, newOutPresentationTime);


        } else {
            // sets biggest duration whose out point is section's end.
            long longestPresentationDuration = mAdaptiveTimeConverter
                    .convertToPresentationIfApplyInOut(mEnd.originalTime,
                            createOriginalInOutListWithAdditionalSection(sectionId, mStart.originalTime,
                                    mEnd.originalTime));
            // The result can be negative if the duration exceeds the longest presentation
            // duration.
            long targetInPresentationTime = longestPresentationDuration - presentationDurationUs;
            IntervalBoundary newIn = mAdaptiveTimeConverter.convertToOriginalIfApplyInOut(
                    targetInPresentationTime, createOriginalInOutListWithAdditionalSection(sectionId,
                            mStart.originalTime, mEnd.originalTime), TimeConverter.BoundaryType.IN);
            long newInPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                    newIn, createOriginalInOutListWithAdditionalSection(sectionId,
                            newIn,  mEnd.originalTime));
            long newOutPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                    mEnd.originalTime, createOriginalInOutListWithAdditionalSection(sectionId,
                            newIn, mEnd.originalTime));
            updateInOutMap(sectionId, newIn, newInPresentationTime, mEnd.originalTime,
                    newOutPresentationTime);
        }
        updateSeekTimePoint(mSeeked.originalTime, keepSeekPointInsideInOut, sectionId);
        updateEndTimePoint();
        notifyToListeners();
    }

    /**
     * Update the in point and out point.
     *
     * @param sectionId                the target section id.
     * @param in                       the in point to set.
     * @param out                      the out point to set.
     * @param keepSeekPointInsideInOut If true, the seeked point is fitted in the in-out area.
     */
    @Override
    void updateInOutPoint(long sectionId, IntervalBoundary in, IntervalBoundary out,
            boolean keepSeekPointInsideInOut) {
        if (in == null) {
            return;
        }
        IntervalBoundary workIn = mAdaptiveTimeConverter
                .fitToBoundary(in, TimeConverter.BoundaryType.IN);
        long newInEditingPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                workIn, createOriginalInOutListWithAdditionalSection(sectionId, workIn, out));
        long newOutEditingPresentationTime = mAdaptiveTimeConverter.convertToPresentationIfApplyInOut(
                out, createOriginalInOutListWithAdditionalSection(sectionId, workIn, out));

        // A section not yet stored is created without any validity check. For a stored one, the
        // new pair is applied only if the new in does not pass the current out. Otherwise the old
        // pair is put back unchanged.
        InOut target = mInOutMap.get(sectionId);
        TimePoint inPoint;
        TimePoint outPoint;

        if (target == null) {
            long newInPresentationTime = mAdaptiveTimeConverter.convertToPresentation(workIn);
            long newOutPresentationTime = mAdaptiveTimeConverter.convertToPresentation(out);
            inPoint = new TimePoint(workIn, newInPresentationTime, newInEditingPresentationTime);
            outPoint = new TimePoint(out, newOutPresentationTime, newOutEditingPresentationTime);
        } else if (workIn.timeUs <= target.out.originalTime.timeUs) {
            // The new in is not after the current out, so in and out are applied.
            inPoint = updateTimePoint(target.in, workIn, newInEditingPresentationTime);
            outPoint = updateTimePoint(target.out, out, newOutEditingPresentationTime);
        } else {
            inPoint = target.in;
            outPoint = target.out;
        }

        mInOutMap.put(sectionId, new InOut(inPoint, outPoint));
        // Changing one range shifts the edited presentation times of the other sections.
        updatePresentationTimeAboutAllInOut();
        updateSeekTimePoint(mSeeked.originalTime, keepSeekPointInsideInOut, sectionId);
        updateEndTimePoint();
        notifyToListeners();
    }

    /**
     * Merges the sections overlapping the specified section into it.
     * DO NOT use this function in mInOutMap iteration.
     *
     * @param sectionIdToSurvive mean a section to survive after merging.
     */
    @Override
    void mergeOverwrappedSection(long sectionIdToSurvive) {
        // The loop tests against the survivor's original bounds, not against bounds widened during
        // the loop. So chains are not merged in one call. For example, with survivor [10,20], A
        // [5,12] and B [0,6], A is merged, giving [5,20], while B stays.
        InOut sectionToSurvive = mInOutMap.get(sectionIdToSurvive);
        if (sectionToSurvive == null) {
            return;
        }

        long inTimeToSurvive = sectionToSurvive.in.originalTime.timeUs;
        long outTimeToSurvive = sectionToSurvive.out.originalTime.timeUs;
        long inTime;
        long outTime;
        long sectionId;
        TimePoint inTimePointToSurvive = sectionToSurvive.in;
        TimePoint outTimePointToSurvive = sectionToSurvive.out;
        boolean modified = false;
        Set<Long> sectionIdToDelete = new HashSet<>();
        // A zero-length survivor is deleted. It is put back below only if it touched another
        // section.
        if (inTimeToSurvive == outTimeToSurvive) {
            sectionIdToDelete.add(sectionIdToSurvive);
        }
        for (int i = 0, size = mInOutMap.size(); i < size; i++) {
            sectionId = mInOutMap.keyAt(i);
            InOut inout = mInOutMap.valueAt(i);
            inTime = inout.in.originalTime.timeUs;
            outTime = inout.out.originalTime.timeUs;
            if (sectionId == sectionIdToSurvive) {
                continue;
            }
            // Touching ends count as overlap. For example, survivor [10,20] and [20,30] merge into
            // [10,30], and a contained [12,18] is just removed.
            if (inTimeToSurvive <= inTime && outTime <= outTimeToSurvive) {
                // The section is overwrapped by sectionToSurvive.
                sectionIdToDelete.add(sectionId);
            } else {
                // The section overlaps an end of sectionToSurvive.
                if (inTime <= inTimeToSurvive && inTimeToSurvive <= outTime) {
                    inTimePointToSurvive = inout.in;
                    modified = true;
                    sectionIdToDelete.add(sectionId);
                }
                if (inTime <= outTimeToSurvive && outTimeToSurvive <= outTime) {
                    outTimePointToSurvive = inout.out;
                    modified = true;
                    sectionIdToDelete.add(sectionId);
                }
            }
        }

        // Removal is deferred because removing from the sparse array shifts the indices the loop
        // above uses.
        for (long idToDelete : sectionIdToDelete) {
            mInOutMap.remove(idToDelete);
        }
        // Presentation times of the merged section are taken as stored in the absorbed sections
        // and are not recomputed here.
        if (modified) {
            InOut updatedSection = new InOut(inTimePointToSurvive, outTimePointToSurvive);
            mInOutMap.put(sectionIdToSurvive, updatedSection);
        }

        // Listeners are notified even when nothing was merged.
        notifyToListeners();
    }

    private void updateInOutMap(long sectionIdToUpdate, IntervalBoundary newIn,
            long newInEditingPresentationTime, IntervalBoundary newOut,
            long newOutEditingPresentationTime) {
        InOut sectionToUpdate = mInOutMap.get(sectionIdToUpdate);
        TimePoint inPoint;
        TimePoint outPoint;
        // An unknown id creates a new section with fresh TimePoints. A known id updates the
        // existing ones.
        if (sectionToUpdate == null) {
            long newInPresentationTime = mAdaptiveTimeConverter.convertToPresentation(newIn);
            long newOutPresentationTime = mAdaptiveTimeConverter.convertToPresentation(newOut);
            inPoint = new TimePoint(newIn, newInPresentationTime, newInEditingPresentationTime);
            outPoint = new TimePoint(newOut, newOutPresentationTime, newOutEditingPresentationTime);
        } else {
            inPoint = updateTimePoint(sectionToUpdate.in, newIn, newInEditingPresentationTime);
            outPoint = updateTimePoint(sectionToUpdate.out, newOut, newOutEditingPresentationTime);
        }
        mInOutMap.put(sectionIdToUpdate, new InOut(inPoint, outPoint));
        updatePresentationTimeAboutAllInOut();
    }

    /**
     * List order follows the ascending section ids of the sparse array, not time order.
     */
    private static List<OriginalTimeInOut> convertToOriginalInOutList(
            LongSparseArray<InOut> inOutMap) {
        List<OriginalTimeInOut> originalInOutList = new ArrayList<OriginalTimeInOut>();
        int size = inOutMap.size();
        for (int i = 0; i < size; i++) {
            InOut inOut = inOutMap.valueAt(i);

            originalInOutList.add(new OriginalTimeInOut(inOut.in.originalTime,
                    inOut.out.originalTime));
        }
        return originalInOutList;
    }

    /*
     * Call this method when inOutMap has been changed.
     * We don't update end point, so it should be called
     * only when it did not change.
     */
    private void updatePresentationTimeAboutAllInOut() {
        // The converter list is built once, so every section is converted against the same
        // snapshot taken before any write-back.
        List<OriginalTimeInOut> inOutListForConverter = convertToOriginalInOutList(mInOutMap);
        LongSparseArray<InOut> mapToUpdate = new LongSparseArray<InOut>();

        int size = mInOutMap.size();
        for (int i = 0; i < size; i++) {
            InOut inOut = mInOutMap.valueAt(i);
            long sectionId = mInOutMap.keyAt(i);
            IntervalBoundary in = inOut.in.originalTime;
            IntervalBoundary out = inOut.out.originalTime;
            long newInEditingPresentationTime = mAdaptiveTimeConverter.
                    convertToPresentationIfApplyInOut(in, inOutListForConverter);
            long newOutEditingPresentationTime = mAdaptiveTimeConverter.
                    convertToPresentationIfApplyInOut(out, inOutListForConverter);
            TimePoint updatedInTimePoint = updateTimePoint(inOut.in, in,
                    newInEditingPresentationTime);
            TimePoint updatedOutTimePoint = updateTimePoint(inOut.out, out,
                    newOutEditingPresentationTime);
            // Only entries for which updateTimePoint returned a different instance are written
            // back.
            if (updatedInTimePoint != inOut.in || updatedOutTimePoint != inOut.out) {
                mapToUpdate.put(sectionId, new InOut(updatedInTimePoint, updatedOutTimePoint));
            }
        }

        for (int i = 0, endSize = mapToUpdate.size(); i < endSize; i++) {
            long sectionId = mapToUpdate.keyAt(i);
            InOut inOut = mapToUpdate.valueAt(i);
            mInOutMap.put(sectionId, inOut);
        }
    }
}
