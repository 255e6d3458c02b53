package com.velnenor.moviecreator.interval;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple structure class that holds the time
 * and seek point for an interval.
 */
public class IntervalBoundary implements Parcelable {
    public final long timeUs;
    public final Type type;

    /**
     * Holds both values as given, without checks; both fields are final.
     */
    public IntervalBoundary(long time, Type seekMode) {
        timeUs = time;
        type = seekMode;
    }

    public IntervalBoundary(Parcel in) {
        timeUs = in.readLong();
        // The type is stored by constant name, so renaming a constant breaks reading existing
        // parcels. An unknown name makes valueOf throw IllegalArgumentException.
        type = Type.valueOf(in.readString());
    }

    public static final Parcelable.Creator<IntervalBoundary> CREATOR
            = new Parcelable.Creator<IntervalBoundary>() {
        @Override
        public IntervalBoundary createFromParcel(Parcel in) {
            return new IntervalBoundary(in);
        }

        @Override
        public IntervalBoundary[] newArray(int size) {
            return new IntervalBoundary[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the long first and then the type name, matching the read order of the Parcel
        // constructor.
        out.writeLong(timeUs);
        out.writeString(type.toString());
    }

    /**
     * Defines the way the time is treated in the video.
     */
    public enum Type {
        VIDEO_TIME, // Get the closest preceding video sync frame before this time and
                    // the closest preceding audio frame before the sync frame.
        VIDEO_TIME_SYNC_FRAME, // Get the closest preceding video sync frame after this time.
        AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME, // Get the closest preceding audio frame before the
                                            // closest preceding video sync frame,
                                            // before this time.
        AUDIO_TIME, // Get the closest preceding audio frame at this time.
        DURATION_TIME // Set the duration of the interval and disregard the close audio or
                      // video boundaries. Useful when there is another boundary such as speed
                      // change, that has taken care of the time. The value and the seek point
                      // vary based on the global Type.
    }
}
