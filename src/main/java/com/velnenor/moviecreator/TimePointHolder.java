/*
 * Keeps the current start, end, in, out and seek points of a timeline, plus in/out pairs per
 * section id, and tells registered listeners about changes. It is built either from a
 * TimeConverter, which fits the presentation times zero and full duration to original-time
 * boundaries and back, or from a bundle captured earlier. Subclasses implement the abstract update
 * methods. The protected helpers are there for them: updateTimePoint reuses a point whose values
 * have not changed, clip pulls the seek point back into range, and notifyToListeners reports the
 * new state. getCurrentTimePoints hands the points to readers in a bundle that exposes the section
 * map read-only.
 */
package com.velnenor.moviecreator;

import android.util.LongSparseArray;

import com.velnenor.moviecreator.interval.IntervalBoundary;

import java.util.ArrayList;
import java.util.List;

abstract class TimePointHolder {
    protected TimePoint mStart;
    protected TimePoint mEnd;
    protected TimePoint mIn;
    protected TimePoint mOut;
    protected TimePoint mSeeked;
    /**
     * Section in/out pairs keyed by section id; this class only reads the map and adds no entries
     * itself.
     */
    protected LongSparseArray<InOut> mInOutMap = new LongSparseArray<>();
    /**
     * Kept in registration order; the same listener added twice is called twice, and one
     * unregister removes only one occurrence.
     */
    private List<UpdateListener> mListeners = new ArrayList<>();

    interface UpdateListener {
        void onUpdate(TimePointHolder timePointHolder);
    }

    /**
     * Presentation time 0 is converted to an IN boundary and then back, so the start's
     * presentation time is that of the fitted boundary and may differ from 0, while its editing
     * time stays 0.
     */
    TimePointHolder(TimeConverter timeConverter) {
        long startTimePresentationTimeUs = 0;
        IntervalBoundary startTime = timeConverter.convertToOriginal(
                startTimePresentationTimeUs, TimeConverter.BoundaryType.IN);
        startTimePresentationTimeUs = timeConverter.convertToPresentation(startTime);
        mStart = new TimePoint(
                startTime,
                startTimePresentationTimeUs,
                0
        );

        // The end's editing time is the full presentation duration; its presentation time again
        // comes from the fitted OUT boundary.
        long endEditingPresentationTimeUs = timeConverter.getPresentationDuration();
        IntervalBoundary endTime = timeConverter.convertToOriginal(
                endEditingPresentationTimeUs, TimeConverter.BoundaryType.OUT);
        long endTimePresentationTimeUs = timeConverter.convertToPresentation(endTime);
        mEnd = new TimePoint(
                endTime,
                endTimePresentationTimeUs,
                endEditingPresentationTimeUs
        );
        // The in/out range starts out covering the whole timeline, and the seek point starts at
        // the start.
        mIn = mStart;
        mOut = mEnd;
        mSeeked = mStart;
    }

    /**
     * Only the five points are restored; the bundle's section map is not copied, so mInOutMap
     * starts empty here.
     */
    TimePointHolder(TimePointBundle currentTimePoints) {
        mStart = currentTimePoints.start;
        mEnd = currentTimePoints.end;
        mIn = currentTimePoints.in;
        mOut = currentTimePoints.out;
        mSeeked = currentTimePoints.seek;
    }

    void registerUpdateListener(UpdateListener listener) {
        mListeners.add(listener);
    }

    void unregisterUpdateListener(UpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * TimePoints are immutable, so the bundle's points do not change after this call, but its map
     * is a live read-only view of mInOutMap.
     */
    TimePointBundle getCurrentTimePoints() {
        return new TimePointBundle(mStart, mEnd, mIn, mOut, mSeeked, mInOutMap);
    }

    /**
     * Iterates the ArrayList directly, so a listener must not register or unregister during
     * onUpdate, or the iterator throws ConcurrentModificationException.
     */
    protected void notifyToListeners() {
        for (UpdateListener listener : mListeners) {
            listener.onUpdate(this);
        }
    }

    /**
     * Both ends are inclusive and only timeUs is compared: with in at 1,000,000 and out at
     * 3,000,000, the time 3,000,000 counts as inside.
     */
    protected boolean insideInOut(IntervalBoundary originalTimeUs) {
        return mIn.originalTime.timeUs <= originalTimeUs.timeUs
                && originalTimeUs.timeUs <= mOut.originalTime.timeUs;
    }

    /**
     * Returns false for a section id that has no entry in the map.
     */
    protected boolean insideInOut(long sectionId, IntervalBoundary originalTimeUs) {
        boolean inside = false;
        InOut target = mInOutMap.get(sectionId);
        if (target != null) {
            IntervalBoundary in = target.in.originalTime;
            IntervalBoundary out = target.out.originalTime;
            inside =  in.timeUs <= originalTimeUs.timeUs
                    && originalTimeUs.timeUs <= out.timeUs;
        }
        return inside;
    }

    /**
     * Only out-of-range times move the seek point: with in at 2s and out at 5s, a seek to 1s sets
     * mSeeked to mIn. A time inside the range leaves mSeeked as it was and creates no point for
     * seekTime.
     */
    protected void clip(IntervalBoundary seekTime) {
        if (seekTime.timeUs < mIn.originalTime.timeUs) {
            mSeeked = mIn;
        } else if (mOut.originalTime.timeUs < seekTime.timeUs) {
            mSeeked = mOut;
        }
    }

    /**
     * Same clamping against one section's in/out pair; an unknown section id leaves mSeeked
     * unchanged.
     */
    protected void clip(long sectionId, IntervalBoundary seekTime) {
        InOut target = mInOutMap.get(sectionId);
        if (target != null) {
            IntervalBoundary in = target.in.originalTime;
            IntervalBoundary out = target.out.originalTime;
            if (seekTime.timeUs < in.timeUs) {
                mSeeked = target.in;
            } else if (out.timeUs < seekTime.timeUs) {
                mSeeked = target.out;
            }
        }
    }


    /**
     * Returns the same instance when the values match, so callers can compare by reference to see
     * whether anything changed; a boundary that differs only in type keeps the old point.
     */
    protected static TimePoint updateTimePoint(TimePoint timePoint,IntervalBoundary originalTime, long presentationTime, long editingPresentationTime) {
        if (!timePoint.hasSameValue(originalTime, presentationTime, editingPresentationTime)) {
            return new TimePoint(originalTime, presentationTime, editingPresentationTime);
        } else {
            return timePoint;
        }
    }



    abstract void updateInPointKeepingPresentationDuration(IntervalBoundary originalStartEditingTimeUs, long newOutTimePresentationTimeUs, boolean seekAfterUpdate);

    abstract void updateInPointKeepingPresentationDuration(long sectionId, IntervalBoundary originalInEditingTimeUs, long outPresentationTimeUs, boolean seekAfterUpdate);

    abstract void updateInOutPoint(IntervalBoundary originalInEditingTimeUs, IntervalBoundary originalOutEditingTimeUs, boolean seekAfterUpdate);

    abstract void updateInOutPoint(long sectionId, IntervalBoundary originalInEditingTimeUs, IntervalBoundary originalOutEditingTimeUs, boolean seekAfterUpdate);

    abstract void mergeOverwrappedSection(long sectionId);

    abstract void updateInOutSeekPoint(IntervalBoundary originalInEditTimeUs, IntervalBoundary originalOutEditingTimeUs,
                                       IntervalBoundary originalSeekEditingTimeUs, boolean seekAfterUpdate);

    abstract void updateSeekPoint(IntervalBoundary originalSeekEditingTimeUs, boolean seekAfterUpdate);


    /**
     * Read-only carrier of one set of current points, handed to listeners such as the text
     * controller.
     */
    static class TimePointBundle {
        public final TimePoint start;
        public final TimePoint end;
        public final TimePoint in;
        public final TimePoint out;
        public final TimePoint seek;
        public final LongSparseArray<InOut> inOutMap;


        TimePointBundle(TimePoint start,TimePoint end ,TimePoint in, TimePoint out, TimePoint seek,LongSparseArray<InOut> inOutMap) {
            this.start = start;
            this.end = end;
            this.in = in;
            this.out = out;
            this.seek = seek;
            // Wraps the map rather than copying it; later changes in the holder show through, and
            // writes through the bundle throw.
            this.inOutMap = new UnmodifiableLongSparseArray<>(inOutMap);
        }

        /**
         * Reads go to the wrapped map and every mutator shown here throws. Its own inherited
         * storage stays empty, so any LongSparseArray method not overridden here would act on that
         * empty storage and must be delegated before it is used.
         */
        private class UnmodifiableLongSparseArray<T> extends LongSparseArray<T>{
            final private LongSparseArray<T> mOriginal;

            public UnmodifiableLongSparseArray(LongSparseArray<T> original) {
                mOriginal = original;
            }

            @Override
            public LongSparseArray<T> clone() {
                // The clone wraps a copy of the original, so the clone is read-only as well.
                return new UnmodifiableLongSparseArray<T>(mOriginal.clone());
            }

            @Override
            public T get(long key) {
                return mOriginal.get(key);
            }

            @Override
            public T get(long key, T valueIfKeyNotFound) {
                return mOriginal.get(key, valueIfKeyNotFound);
            }

            @Override
            public void delete(long key) {
                throw new UnsupportedOperationException("This is read only LongSparseArray");
            }

            @Override
            public void remove(long key) {
                throw new UnsupportedOperationException("This is read only LongSparseArray");
            }

            @Override
            public void removeAt(int index) {
                throw new UnsupportedOperationException("This is read only LongSparseArray");
            }

            @Override
            public void put(long key, T value) {
                throw new UnsupportedOperationException("This is read only LongSparseArray");
            }

            @Override
            public int size() {
                return mOriginal.size();
            }

            @Override
            public long keyAt(int index) {
                return mOriginal.keyAt(index);
            }

            @Override
            public void setValueAt(int index, T value) {
                throw new UnsupportedOperationException("This is read only LongSparseArray");
            }

            @Override
            public int indexOfKey(long key) {
                return mOriginal.indexOfKey(key);
            }

            @Override
            public int indexOfValue(T value) {
                return mOriginal.indexOfValue(value);
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException("This is read only LongSparseArray");
            }

            @Override
            public void append(long key, T value) {
                throw new UnsupportedOperationException("This is read only LongSparseArray");
            }

            @Override
            public String toString() {
                return mOriginal.toString();
            }

            @Override
            public T valueAt(int index) {
                return mOriginal.valueAt(index);
            }
        }
    }

    /**
     * One section's in and out points, stored in mInOutMap.
     */
    static class InOut {
        public final TimePoint in;
        public final TimePoint out;
        InOut(TimePoint in, TimePoint out) {
            this.in = in;
            this.out = out;
        }

    }


}
