/*
 * Holds the applied interval containers and the preview position, and moves them to and from a
 * Bundle. Containers are stored under one key per index plus a count key, so writeToBundle and the
 * Bundle constructor must agree on that layout.
 */
package com.velnenor.moviecreator;

import android.os.Bundle;

import com.velnenor.moviecreator.interval.IntervalContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The restored information of Timeshift Video Editor settings at application restart.
 */
class RestoredInformation {
    private static final String KEY_PREVIEW_PROGRESS = "preview-progress";
    private static final String KEY_APPLIED_CONTAINER = "applied-container";
    private static final String KEY_APPLIED_CONTAINER_SIZE = "applied-container-size";
    private long mPreviewProgress = 0;
    private List<IntervalContainer> mAppliedContainers = new ArrayList<IntervalContainer>();

    public RestoredInformation() {
    }

    public RestoredInformation(Bundle in) {
        // A missing count reads as 0, giving an empty list; the keys run applied-container0,
        // applied-container1 and so on.
        int size = in.getInt(KEY_APPLIED_CONTAINER_SIZE);
        for (int i = 0; i < size; i++) {
            IntervalContainer container =
                    (IntervalContainer)in.getParcelable(KEY_APPLIED_CONTAINER + i);
            mAppliedContainers.add(container);
        }
        if (in.containsKey(KEY_PREVIEW_PROGRESS)) {
            mPreviewProgress = in.getLong(KEY_PREVIEW_PROGRESS);
        }
    }

    /**
     * Returns the held list itself, so changes made by the caller show up in the next
     * writeToBundle.
     */
    public List<IntervalContainer> getAppliedInterval() {
        return mAppliedContainers;
    }

    public long getPreviewProgress() {
        return mPreviewProgress;
    }

    public void setAppliedInterval(List<IntervalContainer> containers) {
        mAppliedContainers = containers;
    }

    public void setPreviewProgress(long progress) {
        mPreviewProgress = progress;
    }

    public void writeToBundle(Bundle dest) {
        int appliedContainerSize = mAppliedContainers.size();
        dest.putInt(KEY_APPLIED_CONTAINER_SIZE, appliedContainerSize);
        int i = 0;
        for (IntervalContainer container : mAppliedContainers) {
            dest.putParcelable(KEY_APPLIED_CONTAINER + i++, container);
        }

        // A zero progress is not written; reading then finds no key and keeps the default 0, so
        // the round trip gives the same value.
        if (mPreviewProgress != 0) {
            dest.putLong(KEY_PREVIEW_PROGRESS, mPreviewProgress);
        }
    }
}
