/*
 * Accepts a video by its duration, read from the Uri through MovieCreatorUtil and compared in
 * milliseconds against DateUtils.HOUR_IN_MILLIS.
 */
package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import com.velnenor.moviecreator.util.MovieCreatorUtil;

public class VideoDurationChecker extends AbstractChecker {

    private long mDuration;

    public VideoDurationChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        // Cached so getErrorMessageForDebug can report it; before isValid has run, that message
        // shows 0.
        mDuration = MovieCreatorUtil.getDurationFromUri(mContext, mUri);
        // Valid durations are above zero and below one hour
        return 0 < mDuration && mDuration < DateUtils.HOUR_IN_MILLIS;
    }

    @Override
    public String getErrorMessageForDebug() {
        return "Video duration is out of range (" + mDuration + ")";
    }
}
