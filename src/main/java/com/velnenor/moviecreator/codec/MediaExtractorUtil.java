/*
 * Positions a MediaExtractor at exact sample times. moveToPreviousForSure lands on a sync sample
 * at or before the target, and exactSeek and seekJustAfter then step forward one sample at a time.
 * seekAudioAndVideoRoughlyToClosest seeks the video extractor first and moves any audio extractors
 * to the video sample time it reached.
 */
package com.velnenor.moviecreator.codec;

import android.media.MediaExtractor;

import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;

public class MediaExtractorUtil {

    /**
     * Returns true only when a sample has exactly the seekto time; otherwise it rewinds to the
     * start and returns false. Example: with samples at 0, 33333 and 66666 µs, seekto 50000 stops
     * at 66666, so the extractor rewinds. The loop also stops at end of stream, where the sample
     * time is negative.
     */
    public static boolean exactSeek(MediaExtractor extractor, long seekto) {
        long sampletime = moveToPreviousForSure(extractor, seekto);
        while (sampletime < seekto && sampletime >= 0){
            extractor.advance();
            sampletime = extractor.getSampleTime();
        }

        boolean result = false;
        if (sampletime == seekto) {
            result = true;
        } else {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        return result;
    }

    /**
     * Leaves the extractor on the first sample at or after outTime, or at end of stream if none
     * exists.
     */
    public static void seekJustAfter(MediaExtractor extractor, long outTime) {
        long sampletime = moveToPreviousForSure(extractor, outTime);
        while (sampletime < outTime && sampletime >= 0){
            extractor.advance();
            sampletime = extractor.getSampleTime();
        }
    }

    /**
     * When the previous-sync seek lands past the target, it retries from 100 µs earlier each round
     * until the landing is at or before the target or the offset reaches the target. The last try
     * is clamped to 0. Example: target 1000, landing 1200, then tries 900, 800 and so on.
     */
    private static long moveToPreviousForSure(MediaExtractor extractor, long moveto) {
        extractor.seekTo(moveto, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long seekBack = 0;
        long sampletime = extractor.getSampleTime();
        while (sampletime > moveto && moveto > seekBack) {
            seekBack += 100;
            extractor.seekTo(Math.max(moveto - seekBack, 0), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            sampletime = extractor.getSampleTime();
        }
        return extractor.getSampleTime();
    }

    public static void seekAudioAndVideoRoughlyToClosest(IInterval interval,
                                                         MediaExtractor audioExtractor,
                                                         MediaExtractor audioBGMExtractor,
                                                         MediaExtractor videoExtractor,
                                                         long timeUs, int mode, long currentPosition,
                                                         long duration) {
        videoExtractor.seekTo(timeUs, mode);
        long vPos = videoExtractor.getSampleTime();

        // When the in boundary is of type AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME, the first video
        // landing is kept as is.
        boolean rough = interval.getInBoundary().type ==
                IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME;

        if (!rough) {
            // A landing beyond the interval's out boundary is retried with the previous sync
            // frame. If that falls before currentPosition, the original mode's landing is used
            // again, so a position past the out boundary is preferred to one behind
            // currentPosition.
            if (vPos > interval.getOutBoundary().timeUs) {
                videoExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                vPos = videoExtractor.getSampleTime();
                if (vPos < currentPosition) {
                    videoExtractor.seekTo(timeUs, mode);
                    vPos = videoExtractor.getSampleTime();
                }
            }
        }

        // Audio follows vPos rather than timeUs, so audio starts at the sync sample at or before
        // the video frame actually reached.
        if (audioExtractor != null) {
            audioExtractor.seekTo(vPos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        if (audioBGMExtractor != null) {
            audioBGMExtractor.seekTo(vPos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }
}
