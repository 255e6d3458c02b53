/*
 * Decides whether a video can be used by scanning the samples of its first video track in decoding
 * order with a MediaExtractor. A presentation time that drops between consecutive samples shows
 * reordered (B) frames and makes the result false, while reaching a second sync frame first ends
 * the scan as valid. An IOException yields false, and the extractor is released in every case.
 */
package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.velnenor.moviecreator.util.LogUtil;

import java.io.IOException;

/**
 * Checker if B-frame is used or not.<br>
 *
 */
public class BframeChecker extends AbstractChecker {
    private static final String TAG = "BframeChecker";

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public BframeChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        boolean isValid = false;
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mContext, mUri, null);
            final int nTracks = extractor.getTrackCount();
            for (int i = 0; i < nTracks; i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.contains("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }

            // Peek to check there are or not B frames
            int syncFrameCount = 0;
            // Holds the last accepted sample time, so that each sample is compared with the one
            // read just before it.
            long previousTime = 0;
            do {
                // Only samples whose flags equal SAMPLE_FLAG_SYNC exactly are counted; the first
                // is the opening keyframe, so the scan stops once the first group of pictures has
                // been read.
                if (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                    syncFrameCount++;
                    if (syncFrameCount > 1) {
                        isValid = true;
                        break;
                    }
                }
                // For sample times 0, 66000 and 33000 the third is below 66000, so the result
                // becomes false and the scan stops there.
                if (extractor.getSampleTime() < previousTime) {
                    isValid = false;
                    break;
                } else {
                    // Each sample in order keeps the result true, so a track that runs out of
                    // samples without a second keyframe and without a drop still counts as valid.
                    isValid = true;
                    previousTime = extractor.getSampleTime();
                }
            } while (extractor.advance() && (extractor.getSampleTime() != -1));
        } catch (final IOException e) {
            LogUtil.logD(TAG, "IOException occured!");
            isValid = false;
        } finally {
            extractor.release();
        }
        return isValid;
    }

    @Override
    public String getErrorMessageForDebug() {
        return "BFrame Included";
    }

}
