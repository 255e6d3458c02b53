package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.velnenor.moviecreator.util.LogUtil;

import java.io.IOException;

/**
 * Checker if audio track has less than or equal to One-frame or not.<br>
 *
 */
public class AudioFrameChecker extends AbstractChecker {

    private static final String TAG = "AudioFrameChecker";

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public AudioFrameChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        // Starts true so that a file with no audio track passes.
        boolean isValid = true;
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mContext, mUri, null);
            final int nTracks = extractor.getTrackCount();
            boolean hasAudioTrack = false;

            // Select the first audio track.
            for (int i = 0; i < nTracks; i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.contains("audio/")) {
                    hasAudioTrack = true;
                    extractor.selectTrack(i);
                    break;
                }
            }

            // A media without audio track is regarded as valid.
            if (!hasAudioTrack) {
                return isValid;
            }

            // Peek to check if more than one keyframe is available
            int syncFrameCount = 0;
            do {
                // Flags are compared for equality, so only samples whose flags are exactly SYNC
                // are counted.
                if (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                    syncFrameCount++;
                    // Two sync samples are enough to pass, so the rest of the track is not read.
                    if (syncFrameCount > 1) {
                        break;
                    }
                }

            } while (extractor.advance());
            // Zero or one sync sample in the audio track fails the check.
            if (syncFrameCount < 2) {
                isValid = false;
            }

        } catch (final IOException e) {
            // Any read failure counts as invalid.
            LogUtil.logD(TAG, "IOException occured!");
            isValid = false;
        } finally {
            // Runs on every path, including the early return for files without audio.
            extractor.release();
        }
        return isValid;
    }

    @Override
    public String getErrorMessageForDebug() {
        return "Less than one-frame";
    }

}
