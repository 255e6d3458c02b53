package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.velnenor.moviecreator.util.LogUtil;

import java.io.IOException;

/**
 * Checker if video track has only One-IFrame or not.<br>
 *
 */
public class IframeChecker extends AbstractChecker {
    private static final String TAG = "IframeChecker";

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public IframeChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        // Stays true only if a second sync sample is found.
        boolean isValid = true;
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mContext, mUri, null);
            final int nTracks = extractor.getTrackCount();

            // Select the first video track.
            for (int i = 0; i < nTracks; i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.contains("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }

            // Peek to check if only one keyframe is available
            int syncFrameCount = 0;
            do {
                // Only samples whose flags are exactly SYNC are counted.
                if (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                    syncFrameCount++;
                    // Two keyframes are enough to pass, so the rest of the track is not read.
                    if (syncFrameCount > 1) {
                        break;
                    }
                }
            } while (extractor.advance());
            // A track with zero or one keyframe fails, e.g. a single I-frame followed only by
            // other frames.
            if (syncFrameCount < 2) {
                isValid = false;
            }
        } catch (final IOException e) {
            LogUtil.logD(TAG, "IOException occured!");
            isValid = false;
        } finally {
            // Released on every path, including after an IOException.
            extractor.release();
        }
        return isValid;
    }

    @Override
    public String getErrorMessageForDebug() {
        return "Only 1-IFrame";
    }

}
