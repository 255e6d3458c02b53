/*
 * Keeps a seek bar and either a single in/out SelectionBar or a MultipleSectionSelector in step
 * with a TimePointHolder, mapping bar positions to original media times by way of presentation
 * time. Drags on the bars are turned into original-time boundaries and written into the holder.
 * The holder's update callback copies the current in, out and seek times back into this controller
 * and redraws whichever bar is present. A reset method must run first, because it installs the
 * holder, builds the time converter and caches the presentation duration, and the seek and
 * selection-bar callbacks use them unchecked. A presentation-duration lock, where -1 means
 * unlocked, lets a whole selection be dragged while its length is kept, and each user action is
 * reported to a UserOperationListener.
 */
package com.velnenor.moviecreator;

import android.util.LongSparseArray;
import android.widget.SeekBar;

import com.velnenor.moviecreator.TimeConverter.BoundaryType;
import com.velnenor.moviecreator.TimeConverter.IntervalBoundaryCreator;
import com.velnenor.moviecreator.TimePointHolder.InOut;
import com.velnenor.moviecreator.TimePointHolder.TimePointBundle;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;
import com.velnenor.moviecreator.ui.MultipleSectionSelector;
import com.velnenor.moviecreator.ui.MultipleSectionSelector.MoveType;
import com.velnenor.moviecreator.ui.SelectionBar;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class maps the point and range to the time bar's position.
 */
class TimeBarPointerController {
    /**
     * Step in original time, in microseconds, for moveFrameBySlideAction; the result is then
     * clamped to the current in/out range.
     */
    private final static long SLIDE_TIME_US = 100_000L; // frame += 100ms

    /**
     * Shared maximum of the seek bar and the selection widget; both constructors reject widgets
     * whose maxima differ, so one position means the same time on both.
     */
    private final int mBarPositionMax;
    /**
     * Cached copies of the holder's single-selection in and out times, refreshed by the reset
     * paths and by the holder's update callback.
     */
    private IntervalBoundary mInOriginalTime;
    private IntervalBoundary mOutOriginalTime;

    private TimePointHolder mTimePointHolder;
    private boolean mKeepSeekPointInsideInOut;
    /**
     * Built in resetObjects; all conversions between presentation time and original time go
     * through it.
     */
    private TimeConverter mOriginalTimeConverter;

    private SeekBar mSeekBar;
    private SelectionBar mSelectionBar; // may be null
    private MultipleSectionSelector mSelector; // either null or selectionBar must be not null
    /**
     * Total presentation length in microseconds, cached at reset; it is the divisor when a time is
     * turned into a bar position, so it must be non-zero.
     */
    private long mPresentationDuration;
    /**
     * Section id to the in/out original times last pushed to the selector, used to tell which
     * sections must be added, updated or deleted on the next holder update.
     */
    private LongSparseArray<Section> mSectionMap;
    /**
     * Cached seek time, refreshed with in and out; the slide action steps from it and the seek bar
     * is redrawn from it.
     */
    private IntervalBoundary mSeekedOriginalTime;
    /**
     * Negative (reset to -1) means unlocked; a value of zero or more is the presentation length
     * that in/out moves must keep.
     */
    private long mLockedInOutPresentationDurationUs;
    /**
     * Never null: a NullListener stands in whenever no listener is set, so callbacks are invoked
     * without checks.
     */
    private UserOperationListener mListener;

    /**
     * Single-selection mode; mSelector stays null here, which is how the update callback and
     * resetWithInOutPositionPercent tell the modes apart.
     */
    TimeBarPointerController(SeekBar seekBar, SelectionBar selectionBar) {
        if (seekBar.getMax() != selectionBar.getMax()) {
            throw new IllegalArgumentException("bar max is not same !!");
        }
        mSeekBar = seekBar;
        // The listeners are field initializers, so they already exist when the constructor body
        // runs and can be registered here.
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mSelectionBar = selectionBar;
        mSelectionBar.setListener(mSelectionListener);
        mBarPositionMax = seekBar.getMax();
        mSectionMap = new LongSparseArray<Section>();
        // A fresh NullListener per controller; setUserOperationListener replaces it.
        mListener = new NullListener();
    }

    /**
     * Multi-section mode; mSelectionBar stays null, so the update callback skips the SelectionBar
     * redraw.
     */
    TimeBarPointerController(SeekBar seekBar, MultipleSectionSelector selector) {
        if (seekBar.getMax() != selector.getMax()) {
            throw new IllegalArgumentException("bar max is not same !!");
        }
        mSeekBar = seekBar;
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mSelector = selector;
        // The listener object holds this controller and reads its fields directly when the
        // selector reports a drag.
        mSelector.setUserOperationListener(new MultipleSectionSelectorListener(this));
        mBarPositionMax = seekBar.getMax();
        mSectionMap = new LongSparseArray<Section>();
        mListener = new NullListener();
    }

    /**
     * set initial time point and initialize objects while SelectionBar is enabled.
     */
    void reset(
            TimePointHolder timePntHolder,
            List<IntervalContainer> intervalContainers,
            boolean keepSeekPointInsideInOut,
            IntervalBoundaryCreator intervalBoundaryCreator) {

        // Installs the holder and converter first; resetTimeObjects then reads the holder's
        // current points, which requires the holder to be in place.
        resetObjects(timePntHolder, intervalContainers,
                keepSeekPointInsideInOut,
                intervalBoundaryCreator);

        resetTimeObjects();

        // Writes the points just read back into the holder together with the new keep-inside flag.
        mTimePointHolder.updateInOutSeekPoint(mInOriginalTime, mOutOriginalTime,
                mSeekedOriginalTime, mKeepSeekPointInsideInOut);
    }

    /**
     * set initial time points and initialize objects while MultipleSectionSelector is enabled.
     */
    void resetWithInOutList(
            TimePointHolder timePntHolder,
            List<IntervalContainer> intervalContainers,
            boolean keepSeekPointInsideInOut,
            IntervalBoundaryCreator intervalBoundaryCreator,
            Collection<TimePointHolder.InOut> inOutList) {

        // Same setup as reset, which also empties mSectionMap, so every section in the next holder
        // update is pushed to the selector through updateSection.
        resetObjects(timePntHolder, intervalContainers,
                keepSeekPointInsideInOut,
                intervalBoundaryCreator);

        resetTimeObjects();

        // Needs the MultipleSectionSelector constructor, since mSelector is used without a null
        // check. Each pair gets a selector section first, and the id it returns keys the same pair
        // in the holder.
        for (TimePointHolder.InOut inOut : inOutList) {
            IntervalBoundary inTime = inOut.in.originalTime;
            IntervalBoundary outTime = inOut.out.originalTime;
            int inPos = convertOriginalTimeUsToPosition(inTime);
            int outPos = convertOriginalTimeUsToPosition(outTime);
            Long sectionId = mSelector.addSection(inPos, outPos);
            timePntHolder.updateInOutPoint(sectionId, inTime, outTime, keepSeekPointInsideInOut);
            // Runs per section right after it is added, so the holder can combine it with sections
            // added earlier in this loop.
            mTimePointHolder.mergeOverwrappedSection(sectionId);
        }
    }

    /**
     * set initial in/out time points from bar position percentages.
     * A new section is added while MultipleSectionSelector is enabled,
     * otherwise in/out/seek points are set for SelectionBar.
     */
    void resetWithInOutPositionPercent(
            TimePointHolder timePntHolder,
            List<IntervalContainer> intervalContainers,
            boolean keepSeekPointInsideInOut,
            IntervalBoundaryCreator intervalBoundaryCreator,
            int positionIn,
            int positionOut) {

        // Unlike the other resets, this one does not call resetTimeObjects, so mSectionMap and the
        // cached seek time keep their earlier contents.
        resetObjects(timePntHolder, intervalContainers,
                keepSeekPointInsideInOut,
                intervalBoundaryCreator);

        if (mSelector != null) {
            // Percent to position by integer division: with a max of 1000 and positionIn 25, the
            // position is 1000 * 25 / 100 = 250.
            int sectionInPosition = mBarPositionMax * positionIn / 100;
            int sectionOutPosition = mBarPositionMax * positionOut / 100;
            IntervalBoundary sectionInTime = convertPositionToOriginalTime(sectionInPosition,
                    BoundaryType.IN);
            IntervalBoundary sectionOutTime = convertPositionToOriginalTime(sectionOutPosition,
                    BoundaryType.OUT);
            // Converting the returned times back to positions makes the drawn section match the
            // times actually stored, which can differ from the requested positions after the
            // converter and integer truncation.
            int adjustedInPosition = convertOriginalTimeUsToPosition(sectionInTime);
            int adjustedOutPosition = convertOriginalTimeUsToPosition(sectionOutTime);
            Long sectionId = mSelector.addSection(adjustedInPosition, adjustedOutPosition);
            timePntHolder.updateInOutPoint(sectionId, sectionInTime, sectionOutTime,
                    keepSeekPointInsideInOut);
        } else {
            // Only in and out come from the percentages; the seek time passed to the holder below
            // is whatever was cached by an earlier reset or update.
            resetTimeObjectsWithPositionPercent(positionIn, positionOut);

            mTimePointHolder.updateInOutSeekPoint(mInOriginalTime, mOutOriginalTime,
                    mSeekedOriginalTime, mKeepSeekPointInsideInOut);
        }
    }

    /**
     * Shared setup for every reset: the holder and converter are replaced, the duration is cached
     * and any duration lock is dropped.
     */
    private void resetObjects(
            TimePointHolder timePntHolder,
            List<IntervalContainer> intervalContainers,
            boolean keepSeekPointInsideInOut,
            IntervalBoundaryCreator intervalBoundaryCreator) {
        mTimePointHolder = timePntHolder;
        mTimePointHolder.registerUpdateListener(mTimePointUpdateListener);
        mOriginalTimeConverter = new OriginalTimeConverter(
                intervalContainers, intervalBoundaryCreator);
        mPresentationDuration = mOriginalTimeConverter.getPresentationDuration();
        mKeepSeekPointInsideInOut = keepSeekPointInsideInOut;
        // A lock from a previous selection would not fit the new time line, so it is cleared
        // without touching the holder.
        unlockInOutPresentationDurationByMySelf();
    }

    /**
     * Copies the holder's current in, out and seek times into the cached fields and forgets which
     * sections were pushed to the selector.
     */
    private void resetTimeObjects() {
        TimePointBundle timePointBundle = mTimePointHolder.getCurrentTimePoints();
        mInOriginalTime = timePointBundle.in.originalTime;
        mOutOriginalTime = timePointBundle.out.originalTime;
        mSectionMap.clear();
        mSeekedOriginalTime = timePointBundle.seek.originalTime;
    }

    /**
     * With a max of 1000 and percentages 10 and 90, the positions are 100 and 900, which are then
     * turned into IN and OUT boundaries.
     */
    private void resetTimeObjectsWithPositionPercent(int positionIn, int positionOut) {
        int inPosition = mBarPositionMax * positionIn / 100;
        int outPosition = mBarPositionMax * positionOut / 100;

        mInOriginalTime = convertPositionToOriginalTime(inPosition, BoundaryType.IN);
        mOutOriginalTime = convertPositionToOriginalTime(outPosition, BoundaryType.OUT);
    }

    /**
     * Passing null detaches the caller by reinstating the no-op listener.
     */
    void setUserOperationListener(UserOperationListener listener) {
        if (listener == null) {
            mListener = new NullListener();
        } else {
            mListener = listener;
        }
    }

    /**
     * Requires a prior reset for the holder. The holder keeps the current in time and sets out
     * from the locked length; a negative argument leaves isInOutPresentationDurationLocked
     * reporting false.
     */
    void lockInOutPresentationDuration(long lockDurationUs) {
        mLockedInOutPresentationDurationUs = lockDurationUs;
        mTimePointHolder.updateInPointKeepingPresentationDuration(
                mInOriginalTime,
                mLockedInOutPresentationDurationUs,
                mKeepSeekPointInsideInOut);
        notifySelectionTimeChangedBoth(); // In (and out) were changed
    }

    /**
     * Does nothing when unlocked. Otherwise the old length is saved before the field is cleared
     * and applied once more, so in and out are re-set with it and both are reported.
     */
    void unlockInOutPresentationDuration() {
        if (isInOutPresentationDurationLocked()) {
            long lockDurationUsedToBe = mLockedInOutPresentationDurationUs;
            mLockedInOutPresentationDurationUs = -1;
            mTimePointHolder.updateInPointKeepingPresentationDuration(
                    mInOriginalTime,
                    lockDurationUsedToBe,
                    mKeepSeekPointInsideInOut);
            notifySelectionTimeChangedBoth(); // In (and out) were changed
        }
    }

    /**
     * Clears the lock only; unlike unlockInOutPresentationDuration it neither updates the holder
     * nor notifies the listener.
     */
    private void unlockInOutPresentationDurationByMySelf() {
        mLockedInOutPresentationDurationUs = -1;
    }

    /**
     * Locks to the current editing length: in at 2,000,000 and out at 5,000,000 microseconds give
     * a lock of 3,000,000.
     */
    private void lockInOutPresentationDurationByMySelf() {
        TimePointBundle timePoints = mTimePointHolder.getCurrentTimePoints();
        long inPresentationTimeUs = timePoints.in.editingPresentationTimeUs;
        long outPresentationTimeUs = timePoints.out.editingPresentationTimeUs;
        mLockedInOutPresentationDurationUs = outPresentationTimeUs - inPresentationTimeUs;
    }

    /**
     * Same as the single-selection lock, but measured on the holder's entry for sectionId.
     */
    private void lockSectionInOutPresentationDurationByMySelf(long sectionId) {
        TimePointBundle timePoints = mTimePointHolder.getCurrentTimePoints();
        InOut inOut = timePoints.inOutMap.get(sectionId);
        // If the holder has no entry for the id, the lock field keeps its previous value.
        if (inOut != null) {
            long inPresentationTimeUs = inOut.in.editingPresentationTimeUs;
            long outPresentationTimeUs = inOut.out.editingPresentationTimeUs;
            mLockedInOutPresentationDurationUs = outPresentationTimeUs - inPresentationTimeUs;
        }

    }

    boolean isInOutPresentationDurationLocked() {
        return mLockedInOutPresentationDurationUs >= 0;
    }

    /**
     * Moves the seek point one step back or forward in original time and keeps it within the
     * cached in/out range.
     */
    void moveFrameBySlideAction(SlideType slideType) {
        long adjustedSlideTimeUs;
        if (slideType == SlideType.PREVIOUS) {
            // Clamped at the in point: seek 50,000 with in 0 gives -50,000, which becomes 0.
            adjustedSlideTimeUs = mSeekedOriginalTime.timeUs - SLIDE_TIME_US;
            if (adjustedSlideTimeUs < mInOriginalTime.timeUs) {
                adjustedSlideTimeUs = mInOriginalTime.timeUs;
            }
        } else {
            adjustedSlideTimeUs = mSeekedOriginalTime.timeUs + SLIDE_TIME_US;
            if (mOutOriginalTime.timeUs < adjustedSlideTimeUs) {
                adjustedSlideTimeUs = mOutOriginalTime.timeUs;
            }
        }
        // The new seek boundary keeps the boundary type of the current seek time.
        IntervalBoundary seekedTime =
                new IntervalBoundary(adjustedSlideTimeUs, mSeekedOriginalTime.type);

        mTimePointHolder.updateSeekPoint(seekedTime, mKeepSeekPointInsideInOut);

        // The listener gets the seek time read back from the holder after the update, not the
        // value computed above.
        TimePointBundle timePnts = mTimePointHolder.getCurrentTimePoints();
        mListener.onChangeSeekTime(mSeekBar, timePnts.seek.originalTime);
    }

    /**
     * Diffs the holder's sections against mSectionMap and pushes only the changes. With the cache
     * holding ids 1 and 2 and the holder ids 1 and 3, with 1 unchanged, section 2 is deleted, 3 is
     * updated and 1 is left alone.
     */
    private void updateMultipleSectionSelector(LongSparseArray<InOut> inOutMap) {
        Set<Long> currentSectionIds = new HashSet<Long>();
        int sectionMapSize = mSectionMap.size();
        for (int i = 0; i < sectionMapSize; ++i) {
            currentSectionIds.add(mSectionMap.keyAt(i));
        }

        // Starts as every cached id; ids still present in the holder are removed in the loop,
        // leaving those to delete.
        Set<Long> sectionIdToDelete = new HashSet<Long>(currentSectionIds);
        Set<Long> sectionIdToUpdate = new HashSet<Long>();

        int inOutMapSize = inOutMap.size();
        for (int i = 0; i < inOutMapSize; ++i) {
            InOut newInOut = inOutMap.valueAt(i);
            long newSectionId = inOutMap.keyAt(i);
            sectionIdToDelete.remove(newSectionId);

            Section currentSection = mSectionMap.get(newSectionId);
            long newInTimeUs = newInOut.in.originalTime.timeUs;
            long newOutTimeUs = newInOut.out.originalTime.timeUs;
            Section newSection = new Section(newInTimeUs, newOutTimeUs);
            // A section counts as changed when either its in or its out original time differs from
            // what was last pushed.
            if (currentSection == null // add or
                    || !currentSection.sameAs(newSection)) { // update
                sectionIdToUpdate.add(newSectionId);
            }
        }

        // Deletions run before updates, and each drops both the cache entry and the selector
        // section.
        for (long sectionIdToDel : sectionIdToDelete) {
            mSectionMap.remove(sectionIdToDel);
            mSelector.deleteSection(sectionIdToDel);
        }

        // The cache entry is written before the selector call, so the next diff compares against
        // what was just drawn.
        for (long sectionId : sectionIdToUpdate) {
            InOut inOutOfThisSection = inOutMap.get(sectionId);
            if (inOutOfThisSection == null) {
                continue;
            }
            long thisInTimeUs = inOutOfThisSection.in.originalTime.timeUs;
            long thisOutTimeUs = inOutOfThisSection.out.originalTime.timeUs;
            mSectionMap.put(sectionId, new Section(thisInTimeUs, thisOutTimeUs));
            int inPosition = convertOriginalTimeUsToPosition(inOutOfThisSection.in.originalTime);
            int outPosition = convertOriginalTimeUsToPosition(inOutOfThisSection.out.originalTime);
            mSelector.updateSection(sectionId, inPosition, outPosition);
        }

        // The seek bar is redrawn on every holder update, even when no section changed.
        int positionSeeked = convertOriginalTimeUsToPosition(mSeekedOriginalTime);
        mSeekBar.setProgress(positionSeeked);
    }

    /**
     * Position to time through long arithmetic: with a 10,000,000 microsecond duration, a max of
     * 1000 and a position of 250, the presentation time is 2,500,000, which the converter maps to
     * an original boundary of the given type.
     */
    private IntervalBoundary convertPositionToOriginalTime(int ratio, BoundaryType type) {
        long presentationTimeUs = mPresentationDuration * ratio / mBarPositionMax;
        return mOriginalTimeConverter.convertToOriginal(presentationTimeUs, type);
    }

    /**
     * The inverse mapping: 2,500,000 presentation microseconds give (int)(1000 * 2,500,000 /
     * 10,000,000) = 250. Because the product is a long, large durations do not overflow before the
     * division.
     */
    private int convertOriginalTimeUsToPosition(IntervalBoundary originalTime) {
        long presentationTimeUs = mOriginalTimeConverter.convertToPresentation(originalTime);
        return (int) (mBarPositionMax * presentationTimeUs / mPresentationDuration);
    }

    /**
     * Single-selection redraw from the cached times, used only when a SelectionBar is present.
     */
    private void updateSeekBarAndSelectionBar() {
        int positionIn = convertOriginalTimeUsToPosition(mInOriginalTime);
        int positionOut = convertOriginalTimeUsToPosition(mOutOriginalTime);
        int positionSeeked = convertOriginalTimeUsToPosition(mSeekedOriginalTime);

        mSelectionBar.setInOutPosition(positionIn, positionOut);
        // setProgress reaches onProgressChanged with fromUser false, which that callback ignores,
        // so the redraw does not feed back into the holder.
        mSeekBar.setProgress(positionSeeked);
    }

    /**
     * Only drags by the user move the seek point; programmatic progress changes, such as redraws,
     * are ignored.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener
    = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int ratio, boolean fromUser) {
            // The user's position becomes an OTHER-type boundary, is stored in the holder, and the
            // holder's resulting seek time is reported.
            if (fromUser) {
                IntervalBoundary seekedTime =
                        convertPositionToOriginalTime(ratio, BoundaryType.OTHER);
                mTimePointHolder.updateSeekPoint(seekedTime, mKeepSeekPointInsideInOut);
                TimePointBundle timePoints = mTimePointHolder.getCurrentTimePoints();
                mListener.onChangeSeekTime(seekBar, timePoints.seek.originalTime);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mListener.onStartSeek(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mListener.onFinishSeek(seekBar);
        }
    };

    private SelectionBar.SelectionListener mSelectionListener =
            new SelectionBar.SelectionListener() {

        @Override
        public void onTapVacantSpace() {
            // now nothing to do
        }

        // Only reports the start; no time point changes here.
        @Override
        public void onScrubbingStart(int pointerType) {
            PointerType type;
            // Any pointer other than the in and out handles is reported as OTHERS.
            if (pointerType == SelectionBar.POINTER_IN) {
                type = PointerType.IN;
            } else if (pointerType == SelectionBar.POINTER_OUT) {
                type = PointerType.OUT;
            } else {
                type = PointerType.OTHERS;
            }
            mListener.onStartSelection(mSelectionBar, type);
        }

        // Single-handle drag: the moved handle's position becomes an IN or OUT boundary while the
        // other boundary keeps its cached value. Pointer types other than in and out are ignored.
        @Override
        public void onScrubbingMove(int ratio, int pointerType) {
            if (pointerType == SelectionBar.POINTER_IN
                    || pointerType == SelectionBar.POINTER_OUT) {

                // Moving one handle changes the selection length, so any lock is dropped first.
                unlockInOutPresentationDurationByMySelf();
                IntervalBoundary changedBoundaryTime;
                PointerType type;
                if (pointerType == SelectionBar.POINTER_IN) {
                    changedBoundaryTime = convertPositionToOriginalTime(ratio, BoundaryType.IN);
                    mTimePointHolder.updateInOutPoint(
                            changedBoundaryTime,
                            mOutOriginalTime,
                            mKeepSeekPointInsideInOut);
                    type = PointerType.IN;
                } else {
                    changedBoundaryTime = convertPositionToOriginalTime(ratio, BoundaryType.OUT);
                    mTimePointHolder.updateInOutPoint(
                            mInOriginalTime,
                            changedBoundaryTime,
                            mKeepSeekPointInsideInOut);
                    type = PointerType.OUT;
                }

                // Reports the moved boundary as the holder stored it, which is not necessarily the
                // converted value.
                TimePointBundle timePoints = mTimePointHolder.getCurrentTimePoints();
                IntervalBoundary inTime = timePoints.in.originalTime;
                IntervalBoundary outTime = timePoints.out.originalTime;
                IntervalBoundary timeToNotify = (type == PointerType.IN) ? inTime : outTime;
                mListener.onChangeSelectionTime(mSelectionBar, type, timeToNotify);
            }
        }

        // Whole-selection drag: only the new in position is used, and the holder places out from
        // the locked length.
        @Override
        public void onScrubbingDualMove(
                int inPosition, int inPointerType,
                int outPosition, int outPointerType) {
            // Both the in and the out pointer must be reported, otherwise the event is dropped.
            if (inPointerType != SelectionBar.POINTER_IN
                    || outPointerType != SelectionBar.POINTER_OUT) {
                return;
            }

            // Both In and Out are changed while SelectionBar is grabbed as the entire
            IntervalBoundary sectionInTime = convertPositionToOriginalTime(inPosition,
                    BoundaryType.IN);
            // A lock taken here still applies after the drag ends, until a single-handle move, a
            // reset or an explicit unlock clears it.
            if (!isInOutPresentationDurationLocked()) {
                lockInOutPresentationDurationByMySelf(); // if not locked
            }
            mTimePointHolder.updateInPointKeepingPresentationDuration(sectionInTime,
                    mLockedInOutPresentationDurationUs, mKeepSeekPointInsideInOut);

            notifySelectionTimeChangedBoth();
        }

        // Only reports the end; the last positions are not applied.
        @Override
        public void onScrubbingEnd(int lastIn, int lastOut) {
            mListener.onFinishSelection(mSelectionBar);
        }
    };

    /**
     * Sole path that refreshes the cached times after the holder changes; it then redraws
     * whichever widget this controller was built with.
     */
    private TimePointHolder.UpdateListener mTimePointUpdateListener
    = new TimePointHolder.UpdateListener() {

        @Override
        public void onUpdate(TimePointHolder holder) {
            TimePointBundle timePointBundle = holder.getCurrentTimePoints();
            mInOriginalTime = timePointBundle.in.originalTime;
            mOutOriginalTime = timePointBundle.out.originalTime;
            mSeekedOriginalTime = timePointBundle.seek.originalTime;

            // At most one of these branches runs, because each constructor sets only one of
            // mSelector and mSelectionBar.
            if (mSelector != null) {
                updateMultipleSectionSelector(timePointBundle.inOutMap);
            }

            if (mSelectionBar != null) {
                updateSeekBarAndSelectionBar();
            }
        }
    };

    /**
     * In and out original times of a section as last pushed to the selector; sameAs compares both
     * fields by value.
     */
    private static class Section {
        long inTimeUs;
        long outTimeUs;

        Section(long inTimeUsArg, long outTimeUsArg) {
            inTimeUs = inTimeUsArg;
            outTimeUs = outTimeUsArg;
        }

        boolean sameAs(Section theOther) {
            return (inTimeUs == theOther.inTimeUs) && (outTimeUs == theOther.outTimeUs);
        }
    }

    /**
     * Reports the holder's current in and out together; mSelectionBar is passed as is.
     */
    private void notifySelectionTimeChangedBoth() {
        TimePointBundle timePoints = mTimePointHolder.getCurrentTimePoints();
        IntervalBoundary inTime = timePoints.in.originalTime;
        IntervalBoundary outTime = timePoints.out.originalTime;
        mListener.onChangeSelectionTimeBoth(mSelectionBar, inTime, outTime);
    }

    /**
     * Turns selector callbacks into holder updates. Six handlers are built once, one for each move
     * kind paired with start or change notification, and the matching one is picked per event.
     */
    private static class MultipleSectionSelectorListener
    implements MultipleSectionSelector.UserOperationListener {

        private TimeBarPointerController mController;

        private UpdateSectionRequestHandler mInOnly_onStart;
        private UpdateSectionRequestHandler mOutOnly_onStart;
        private UpdateSectionRequestHandler mInOutBoth_onStart;
        private UpdateSectionRequestHandler mInOnly_onChange;
        private UpdateSectionRequestHandler mOutOnly_onChange;
        private UpdateSectionRequestHandler mInOutBoth_onChange;

        MultipleSectionSelectorListener(TimeBarPointerController controller) {
            mController = controller;
            mInOnly_onStart = new UpdateInPositionHandler(controller, NotifyStorategy.ON_START);
            mOutOnly_onStart = new UpdateOutPositionHandler(controller, NotifyStorategy.ON_START);
            mInOutBoth_onStart = new UpdateInOutPositionHandler(controller, NotifyStorategy.ON_START);
            mInOnly_onChange = new UpdateInPositionHandler(controller, NotifyStorategy.ON_CHANGE);
            mOutOnly_onChange = new UpdateOutPositionHandler(controller, NotifyStorategy.ON_CHANGE);
            mInOutBoth_onChange = new UpdateInOutPositionHandler(controller, NotifyStorategy.ON_CHANGE);
        }

        @Override
        public void onStartSelection(long sectionId, int inPosition, int outPosition,
                MoveType which) {
            updateAndNotify(sectionId, inPosition, outPosition, which, true);
        }

        @Override
        public void onMoveSelection(long sectionId, int inPosition, int outPosition,
                MoveType which) {
            updateAndNotify(sectionId, inPosition, outPosition, which, false);
        }

        /**
         * The listener is notified even before a reset. With a holder present, any lock from a
         * whole-section drag is dropped and the holder may merge the finished section with
         * overlapping ones.
         */
        @Override
        public void onFinishSelection(long sectionId) {
            mController.mListener.onFinishSelection();

            if (mController.mTimePointHolder != null) {
                mController.unlockInOutPresentationDurationByMySelf();
                mController.mTimePointHolder.mergeOverwrappedSection(sectionId);
            }
        }

        /**
         * Ignored until a reset has installed a holder. The order matters: the lock is set or
         * cleared before the update that reads it, and the listener is told only after the holder
         * has changed.
         */
        private void updateAndNotify(
                long sectionId, int inPosition, int outPosition, MoveType which, boolean onStart) {
            if (mController.mTimePointHolder != null) {
                UpdateSectionRequestHandler handler = selectHandler(which, onStart);
                handler.lockUnlockPresentationDurationIfNeeded(sectionId);
                handler.updateTimePointHolder(sectionId, inPosition, outPosition);
                handler.notifyToListener(mController.mListener, sectionId);
            }
        }

        /**
         * The default branch covers every MoveType other than OUT_ONLY and IN_OUT_BOTH.
         */
        private UpdateSectionRequestHandler selectHandler(MoveType type, boolean onStart) {
            UpdateSectionRequestHandler handler;
            switch (type) {
            case OUT_ONLY:
                handler = onStart ? mOutOnly_onStart : mOutOnly_onChange;
                break;
            case IN_OUT_BOTH:
                handler = onStart ? mInOutBoth_onStart: mInOutBoth_onChange;
                break;
            default:
                handler = onStart ? mInOnly_onStart : mInOnly_onChange;
                break;
            }
            return handler;
        }
    }

    /**
     * Picks which section-id listener method a handler calls: onStartSelection for the first event
     * of a drag, onChangeSelection for later ones.
     */
    private static enum NotifyStorategy {
        ON_START {
            @Override
            void doNotify(UserOperationListener listener, long sectionId, PointerType type) {
                listener.onStartSelection(sectionId, type);
            }
        },
        ON_CHANGE {
            @Override
            void doNotify(UserOperationListener listener, long sectionId, PointerType type) {
                listener.onChangeSelection(sectionId, type);
            }
        };

        abstract void doNotify(UserOperationListener listener, long sectionId, PointerType type);
    }

    /**
     * The three steps that updateAndNotify calls in order for each selector event.
     */
    private interface UpdateSectionRequestHandler {
        void lockUnlockPresentationDurationIfNeeded(long sectionId);
        void updateTimePointHolder(long sectionId, int inPosition, int outPosition);
        void notifyToListener(UserOperationListener listener, long sectionId);
    }

    /**
     * Whole-section drag: the section's current length is locked on the first event if no lock
     * exists, and the section then moves by its in position alone; outPosition is not used.
     */
    private static class UpdateInOutPositionHandler implements UpdateSectionRequestHandler {
        private TimeBarPointerController mController;
        private NotifyStorategy mNotifyStorategy;

        UpdateInOutPositionHandler(
                TimeBarPointerController controller, NotifyStorategy notifyStorategy) {
            mController = controller;
            mNotifyStorategy = notifyStorategy;
        }

        @Override
        public void lockUnlockPresentationDurationIfNeeded(long sectionId) {
            if (!mController.isInOutPresentationDurationLocked()) {
                // if not locked
                mController.lockSectionInOutPresentationDurationByMySelf(sectionId);
            }
        }

        /**
         * The holder sets this section's in from the position and its out from the locked length.
         */
        @Override
        public void updateTimePointHolder(long sectionId, int inPosition, int outPosition) {
            IntervalBoundary inTime = mController.convertPositionToOriginalTime(inPosition,
                    BoundaryType.IN);
            TimePointHolder holder = mController.mTimePointHolder;
            holder.updateInPointKeepingPresentationDuration(sectionId, inTime,
                    mController.mLockedInOutPresentationDurationUs,
                    mController.mKeepSeekPointInsideInOut);
        }

        @Override
        public void notifyToListener(UserOperationListener listener, long sectionId) {
            mNotifyStorategy.doNotify(listener, sectionId, PointerType.IN_OUT);
        }
    }

    /**
     * Out-handle drag: any lock is dropped, and both in and out are set from the reported
     * positions.
     */
    private static class UpdateOutPositionHandler implements UpdateSectionRequestHandler {
        private TimeBarPointerController mController;
        private NotifyStorategy mNotifyStorategy;

        UpdateOutPositionHandler(
                TimeBarPointerController controller, NotifyStorategy notifyStorategy) {
            mController = controller;
            mNotifyStorategy = notifyStorategy;
        }

        @Override
        public void lockUnlockPresentationDurationIfNeeded(long sectionId) {
            mController.unlockInOutPresentationDurationByMySelf();
        }

        /**
         * Sets both boundaries, exactly as UpdateInPositionHandler does; the two handlers differ
         * only in the PointerType they report.
         */
        @Override
        public void updateTimePointHolder(long sectionId, int inPosition, int outPosition) {
            IntervalBoundary outTime = mController.convertPositionToOriginalTime(outPosition,
                    BoundaryType.OUT);
            IntervalBoundary inTime = mController.convertPositionToOriginalTime(inPosition,
                    BoundaryType.IN);
            TimePointHolder holder = mController.mTimePointHolder;
            holder.updateInOutPoint(sectionId, inTime, outTime,
                    mController.mKeepSeekPointInsideInOut);
        }

        @Override
        public void notifyToListener(UserOperationListener listener, long sectionId) {
            mNotifyStorategy.doNotify(listener, sectionId, PointerType.OUT);
        }
    }

    /**
     * In-handle drag: any lock is dropped, both boundaries are set from the positions, and the
     * event is reported as PointerType.IN.
     */
    private static class UpdateInPositionHandler implements UpdateSectionRequestHandler {
        private TimeBarPointerController mController;
        private NotifyStorategy mNotifyStorategy;

        UpdateInPositionHandler(
                TimeBarPointerController controller, NotifyStorategy notifyStorategy) {
            mController = controller;
            mNotifyStorategy = notifyStorategy;
        }

        @Override
        public void lockUnlockPresentationDurationIfNeeded(long sectionId) {
            mController.unlockInOutPresentationDurationByMySelf();
        }

        @Override
        public void updateTimePointHolder(long sectionId, int inPosition, int outPosition) {
            IntervalBoundary inTime = mController.convertPositionToOriginalTime(inPosition,
                    BoundaryType.IN);
            IntervalBoundary outTime = mController.convertPositionToOriginalTime(outPosition,
                    BoundaryType.OUT);
            TimePointHolder holder = mController.mTimePointHolder;
            holder.updateInOutPoint(sectionId, inTime, outTime,
                    mController.mKeepSeekPointInsideInOut);
        }

        @Override
        public void notifyToListener(UserOperationListener listener, long sectionId) {
            mNotifyStorategy.doNotify(listener, sectionId, PointerType.IN);
        }
    }

    /**
     * Direction for moveFrameBySlideAction: PREVIOUS steps back, and any other value steps
     * forward.
     */
    enum SlideType {
        PREVIOUS,
        NEXT;
    }

    /**
     * In this class, IN_OUT is reported only for whole-section drags on the selector, and OTHERS
     * for SelectionBar pointers other than the in and out handles.
     */
    enum PointerType {
        IN,
        OUT,
        IN_OUT,
        OTHERS;
    }

    /**
     * Seek callbacks serve both modes. The overloads with a SelectionBar argument come from
     * single-selection mode, and the section-id overloads and the no-argument onFinishSelection
     * come from the selector.
     */
    interface UserOperationListener {
        void onStartSeek(SeekBar seekBar);
        void onChangeSeekTime(SeekBar seekbar, IntervalBoundary seekTime);
        void onFinishSeek(SeekBar seekBar);
        void onStartSelection(SelectionBar selectionbar, PointerType pointerType);
        void onChangeSelectionTime(
                SelectionBar selectionbar, PointerType pointerType, IntervalBoundary boundaryTIme);
        void onChangeSelectionTimeBoth(
                SelectionBar selectionbar,
                IntervalBoundary inTime, IntervalBoundary outTime);
        void onFinishSelection(SelectionBar selectionbar);
        void onStartSelection(long sectionId, PointerType pointerType);
        void onChangeSelection(long sectionId, PointerType pointerType);
        void onFinishSelection();

    }

    /**
     * Empty implementation, so callbacks are always safe to invoke when no listener is set.
     */
    private static class NullListener implements UserOperationListener {

        @Override
        public void onStartSeek(SeekBar seekBar) {
        }

        @Override
        public void onChangeSeekTime(SeekBar seekbar, IntervalBoundary seekTime) {
        }

        @Override
        public void onFinishSeek(SeekBar seekBar) {
        }

        @Override
        public void onStartSelection(SelectionBar selectionbar, PointerType pointerType) {
        }

        @Override
        public void onChangeSelectionTime(
                SelectionBar selectionbar, PointerType pointerType, IntervalBoundary boundaryTIme) {
        }

        @Override
        public void onFinishSelection(SelectionBar selectionbar) {
        }

        @Override
        public void onStartSelection(long sectionId, PointerType pointerType) {
        }

        @Override
        public void onChangeSelectionTimeBoth(SelectionBar selectionbar, IntervalBoundary inTime,
                IntervalBoundary outTime) {
        }

        @Override
        public void onChangeSelection(long sectionId, PointerType pointerType) {
        }

        @Override
        public void onFinishSelection() {
        }
    }
}
