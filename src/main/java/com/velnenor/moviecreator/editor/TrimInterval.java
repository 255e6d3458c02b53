/*
 * Represents a trimmed section of a clip that holds other intervals, such as speed changes or
 * nested trims, and maps times between the original clip and the trimmed output. Both
 * interpolation methods walk the sorted list of held intervals that intersect the trim range,
 * summing into a delay how much each one stretches or shrinks time, and stop at the interval
 * containing the requested point. Times passed in and returned are relative to the trim's in time.
 * Held intervals are parceled as a type name followed by their own data, and the parcel
 * constructor dispatches on that name to rebuild them.
 */
package com.velnenor.moviecreator.editor;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.Interval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;
import com.velnenor.moviecreator.interval.IntervalType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Internal representation of a Trim operation.
 */
public class TrimInterval extends Interval implements IntervalContainer {

    private static final String TAG = TrimInterval.class.getSimpleName();
    /**
     * Re-sorted after each addition because both interpolation loops walk it in order and stop
     * early.
     */
    private ArrayList<IInterval> mInternalIntervals = new ArrayList<IInterval>();

    public TrimInterval(long inTimeUs, IntervalBoundary.Type inBoundaryType, long outTimeUs,
            IntervalBoundary.Type outBoundaryType) {
        super(inTimeUs, inBoundaryType, outTimeUs, outBoundaryType);
    }

    protected TrimInterval(Parcel in) {
        super(in);

        int internalIntervalsSize = in.readInt();

        for (int i = 0; i < internalIntervalsSize; i++) {
            IInterval interval = null;
            // The default branch covers IntervalType constants other than these three; a name
            // matching no constant already fails inside valueOf.
            IntervalType type = IntervalType.valueOf(in.readString());
            switch (type) {
            case TrimInterval:
                interval = TrimInterval.CREATOR.createFromParcel(in);
                break;
            case SpeedChangeInterval:
                interval = SpeedChangeInterval.CREATOR.createFromParcel(in);
                break;
            case SmoothSpeedChangeInterval:
                interval = SmoothSpeedChangeInterval.CREATOR.createFromParcel(in);
                break;
            default:
                throw new RuntimeException("Due to unkown type, can't be restored");
            }
            mInternalIntervals.add(interval);
        }

    }

    @Override
    public long getPresentationDuration() {
        return getPresentationTimeInterpolation(getOriginalDuration());
    }

    @Override
    public long getOriginalTimeInterpolation(long presentationTimeUs) {
        // Sum of presentation time minus original time over the held intervals before the
        // requested point; subtracting it yields the original time.
        long delay = 0;
        long trimIntervalIn = getInBoundary().timeUs;
        long trimIntervalOut = getOutBoundary().timeUs;
        int internalIntervals = mInternalIntervals.size();

        for (int index = 0; index < internalIntervals; index++) {
            IInterval interval = mInternalIntervals.get(index);
            long intervalIn = interval.getInBoundary().timeUs;
            long intervalOut = interval.getOutBoundary().timeUs;
            long intersectionIn = Math.max(trimIntervalIn, intervalIn);
            long intersectionOut = Math.min(trimIntervalOut, intervalOut);

            // Held intervals lying wholly outside the trim range are skipped.
            if (intersectionIn <= intersectionOut) {
                // The interval began before the trim in time, so only its part from the trim start
                // to its out time counts.
                if (intervalIn < trimIntervalIn) {
                    long outTime = interval.getPresentationTimeInterpolation(intervalOut -
                                                                             trimIntervalIn) +
                                   delay;
                    // The requested point falls inside that part, so its partial stretch ends the
                    // search.
                    if (outTime >= presentationTimeUs) {
                        delay += presentationTimeUs -
                                 interval.getOriginalTimeInterpolation(presentationTimeUs);
                        break;
                    }
                    delay += outTime - (intervalOut - trimIntervalIn);
                } else {
                    // Where this interval starts on the presentation timeline, relative to the
                    // trim start, after the earlier stretches.
                    long presentationInTime = intervalIn + delay - trimIntervalIn;
                    long presentationOutTime = presentationInTime + interval.getPresentationDuration();
                    // With the trim at 0, one interval from 2000 to 4000 at factor 2.0 and a
                    // request for 5000, this interval spans 2000 to 6000, so the next branch adds
                    // 3000 minus 1500 to the delay and the result is 3500.
                    if (presentationOutTime < presentationTimeUs) {
                        delay += interval.getPresentationDuration() - interval.getOriginalDuration();
                    } else if (presentationInTime < presentationTimeUs) {
                        delay += (presentationTimeUs - presentationInTime) -
                                 interval.getOriginalTimeInterpolation(
                                         presentationTimeUs - presentationInTime);
                        break;
                    }
                }
            }
        }
        return (presentationTimeUs - delay);
    }

    @Override
    public long getPresentationTimeInterpolation(long originalTimeUs) {
        long trimIntervalIn = getInBoundary().timeUs;
        long trimIntervalOut = getOutBoundary().timeUs;
        long delay = 0;

        // Converts the trim-relative input to an absolute clip time so it can be compared with the
        // held intervals' boundaries.
        long correctedOut = originalTimeUs + trimIntervalIn;
        int internalIntervals = mInternalIntervals.size();

        for (int index = 0; index < internalIntervals; index++) {
            IInterval interval = mInternalIntervals.get(index);
            long intervalIn = interval.getInBoundary().timeUs;
            long intervalOut = interval.getOutBoundary().timeUs;

            // Relies on ascending in times: once an interval starts past the point, none after it
            // can affect the result.
            if (intervalIn > correctedOut) {
                break;
            }
            long intersectionIn = Math.max(trimIntervalIn, intervalIn);
            long intersectionOut = Math.min(trimIntervalOut, intervalOut);

            if (intersectionIn <= intersectionOut) {
                // The point lies inside this interval, so only its stretch up to the point counts
                // and the loop ends; in the earlier example, 3500 gets a delay of 3000 minus 1500
                // and maps back to 5000.
                if (intervalOut >= correctedOut) {
                    if (intervalIn < trimIntervalIn) {
                        // For an interval begun before the trim, the stretch of its part before
                        // the trim start is subtracted out.
                        delay += interval.getPresentationTimeInterpolation(correctedOut - intervalIn) -
                                 interval.getPresentationTimeInterpolation(trimIntervalIn - intervalIn) -
                                 (correctedOut - trimIntervalIn);
                    } else {
                        delay += interval.getPresentationTimeInterpolation(correctedOut - intervalIn) -
                                 correctedOut + intervalIn;
                    }
                    break;
                }
                // The interval ends before the point, so its whole stretch inside the trim is
                // added.
                if (intervalIn < trimIntervalIn) {
                    delay += interval.getPresentationDuration() -
                             interval.getPresentationTimeInterpolation(trimIntervalIn - intervalIn) -
                             (intervalOut - trimIntervalIn);
                } else {
                    delay += interval.getPresentationDuration() - interval.getOriginalDuration();
                }
            }
        }
        return originalTimeUs + delay;
    }

    @Override
    public IntervalType getType() {
        return IntervalType.TrimInterval;
    }

    @Override
    public void addInternalInterval(IInterval interval) {
        // The interval is stored only when getOverlappingInterval returns non-null; otherwise the
        // call does nothing.
        IInterval overlaping = getOverlappingInterval(interval);
        if (overlaping != null) {
            mInternalIntervals.add(interval);
            Collections.sort(mInternalIntervals);
        }
    }

    @Override
    public void addInternalIntervals(List<IInterval> intervals) {
        // Unlike addInternalInterval, no overlap check is made here.
        mInternalIntervals.addAll(intervals);
        Collections.sort(mInternalIntervals);
    }

    @Override
    public List<IInterval> getInternalIntervals() {
        // Returns the live list, so changes made through it affect interpolation directly and
        // bypass the re-sorting done by the add methods.
        return mInternalIntervals;
    }

    @Override
    public void copyIntervalsFrom(IntervalContainer container) {
        // Appends to the existing list rather than replacing it, and the added instances are
        // shared with the other container.
        mInternalIntervals.addAll(container.getInternalIntervals());
        Collections.sort(mInternalIntervals);
    }

    @Override
    public void removeInternalInterval(IInterval interval) {
        mInternalIntervals.remove(interval);
    }

    @Override
    public void removeAllInternalIntervals() {
        mInternalIntervals.clear();
    }

    /**
     * Creates a copy of this instance, including deep copies of internal
     * interval containers.
     *
     * @return A deep copy of this instance.
     */
    @Override
    public IntervalContainer createDeepCopy() {
        TrimInterval deepCopy = new TrimInterval(getInBoundary().timeUs, getInBoundary().type,
                getOutBoundary().timeUs, getOutBoundary().type);
        for (IInterval i : mInternalIntervals) {
            IInterval copy;
            // Nested containers are copied recursively; other intervals are shared by reference.
            if (i instanceof IntervalContainer) {
                copy = ((IntervalContainer) i).createDeepCopy();
            } else {
                copy = i;
            }
            // Goes through addInternalInterval, so the copy keeps only intervals that pass its
            // overlap check.
            deepCopy.addInternalInterval(copy);
        }
        return deepCopy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Writes the count, then for each held interval its type name and data; the parcel
        // constructor reads them back in the same order.
        dest.writeInt(mInternalIntervals.size());

        for (IInterval interval : mInternalIntervals) {
            dest.writeString(interval.getType().toString());
            interval.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<TrimInterval> CREATOR = new Parcelable.Creator<TrimInterval>() {
        @Override
        public TrimInterval createFromParcel(Parcel in) {
            return new TrimInterval(in);
        }

        @Override
        public TrimInterval[] newArray(int size) {
            return new TrimInterval[size];
        }
    };

}
