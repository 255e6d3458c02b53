package com.velnenor.moviecreator.editor;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;

/**
 * FrameTimetable using MediaExtractor.
 */
class MediaExtractorFrameTimetable implements FrameTimetable {

    /**
     * Container for the result of a search operation.
     */
    private static class SeekInfo {

        /**
         * -1 in either field means no frame was found; searchFrameTime turns that into a -1
         * result.
         */
        long mFrameTimeUs;
        int mFlags;

        /**
         * Constructor.
         * @param frameTimeUs unmodified time of the frame
         * @param flags the sample flags of the frame from MediaExtractor
         */
        SeekInfo(long frameTimeUs, int flags) {
            mFrameTimeUs = frameTimeUs;
            mFlags = flags;
        }
    }

    /**
     * Wrapper which holds methods operating on a MediaExtractor.
     */
    interface MediaExtractorWrapper {

        /**
         * Release resources held by a media extractor.
         */
        void release();

        /**
         * Advance to the next sample.
         * @return true if a frame is found
         */
        boolean advance();

        /**
         * Get the sample flags for the current frame.
         * @return the sample flags for the current frame
         */
        int getSampleFlags();

        /**
         * Get the time of the current frame in microseconds.
         * @return the time of the current frame in microseconds
         */
        long getSampleTime();

        /**
         * Seek to targetTimeUs with the given mode.
         * @param targetTimeUs target time in microseconds
         * @param mode mode to search for frame or key frame
         */
        void seekTo(long targetTimeUs, int mode);
    }

    /**
     * Real implementation of MediaExtractorWrapper.
     */
    private static class MediaExtractorWrapperImpl implements MediaExtractorWrapper {

        private MediaExtractor mExtractor;

        /**
         * Constructor.
         * @param context Context to open file with
         * @param uri Uri to the video file
         * @throws IOException if media extractor is unable to open the video file
         */
        MediaExtractorWrapperImpl(Context context, Uri uri) throws IOException {
            // Only the first track whose MIME type starts with "video/" is selected. If there is
            // none, no track is selected.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(context, uri, null);
            } catch (IOException e) {
                extractor.release();
                throw e;
            }

            int numTracks = extractor.getTrackCount();
            for (int track = 0; track < numTracks; track++) {
                MediaFormat format = extractor.getTrackFormat(track);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    extractor.selectTrack(track);
                    break;
                }
            }
            mExtractor = extractor;
        }

        @Override
        public void release() {
            mExtractor.release();
            mExtractor = null;
        }

        @Override
        public boolean advance() {
            return mExtractor.advance();
        }

        @Override
        public int getSampleFlags() {
            return mExtractor.getSampleFlags();
        }

        @Override
        public long getSampleTime() {
            return mExtractor.getSampleTime();
        }

        @Override
        public void seekTo(long targetTimeUs, int mode) {
            mExtractor.seekTo(targetTimeUs, mode);
        }

    }

    private MediaExtractorWrapper mExtractor;

    /**
     * Constructor.
     * @param context Context to open file with
     * @param uri Uri to the video file
     * @throws IOException if MediaExtractor is unable to open the file
     */
    MediaExtractorFrameTimetable(Context context, Uri uri) throws IOException {
        this(new MediaExtractorWrapperImpl(context, uri));
    }

    /**
     * Constructor.
     * @param extractor wrapper
     */
    MediaExtractorFrameTimetable(MediaExtractorWrapper extractor) {
        // Any MediaExtractorWrapper is accepted, so the search logic runs unchanged against other
        // implementations.
        mExtractor = extractor;
    }

    @Override
    public void release() {
        mExtractor.release();
        mExtractor = null;
    }

    @Override
    public long searchFrameTime(long targetTimeUs, SearchOption option) {
        SeekInfo result;
        switch (option) {
            case PREVIOUS_SYNC:
                mExtractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                result = new SeekInfo(mExtractor.getSampleTime(), mExtractor.getSampleFlags());
                break;
            case NEXT_SYNC:
                mExtractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                result = new SeekInfo(mExtractor.getSampleTime(), mExtractor.getSampleFlags());
                break;
            case PREVIOUS:
            case CLOSEST:
            case NEXT:
                result = searchFrame(mExtractor, targetTimeUs, option);
                break;
            default:
                // Any other option falls back to the closest sync frame.
                mExtractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                result = new SeekInfo(mExtractor.getSampleTime(), mExtractor.getSampleFlags());
                break;
        }
        return (result.mFrameTimeUs == -1 || result.mFlags == -1) ? -1 : result.mFrameTimeUs;
    }

    /**
     * Search for the previous, closest or next frame to targetTimeUs based on option.
     * @param extractor MediaExtractor
     * @param targetTimeUs time to get frame near in microseconds
     * @param option PREVIOUS, CLOSEST or NEXT
     * @return the best matching frame based on the option parameter
     */
    private static SeekInfo searchFrame(MediaExtractorWrapper extractor,
            long targetTimeUs, SearchOption option) {
        long frameTimeUs;

        // Move the extraction position to the sync frame at or before targetTimeUs
        extractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Scanning starts from the sync frame at or before targetTimeUs, so every later frame is
        // read in order from there.
        frameTimeUs = extractor.getSampleTime();
        if (frameTimeUs == -1) {
            // frametime could not be found
            return new SeekInfo(-1, -1);
        }

        // Out of video range
        if (targetTimeUs < frameTimeUs) {
            // The sync frame lies after the target, so no frame at or before the target exists.
            return new SeekInfo(-1, -1);
        }

        // Stays -1 until a frame before the target has been read.
        long previousTime = -1;
        int previousFlags = -1;

        // The first pass reads the position left by seekTo. Later passes advance first, and the
        // loop ends when advance() reports no more samples.
        for (boolean moreData = true; moreData; moreData = extractor.advance()) {
            long presentTime = extractor.getSampleTime();
            int presentFlags = extractor.getSampleFlags();
            if (presentTime == -1 || presentFlags == -1) {
                // Next frame does not exist
                break;
            }
            if (targetTimeUs <= presentTime) {
                // previousTime/previousFlag = I or P Frame
                // presentTime/presentFlag = I or P Frame
                switch (option) {
                    case PREVIOUS:
                        // If the target equals the first frame read, there is no earlier frame.
                        // Only at time 0 is that frame itself returned; otherwise the result is
                        // -1.
                        if (0 == targetTimeUs && 0 == presentTime) {
                            previousTime = 0;
                            previousFlags = presentFlags;
                        }
                        return new SeekInfo(previousTime, previousFlags);
                    case NEXT:
                        return new SeekInfo(presentTime, presentFlags);
                    case CLOSEST:
                    default:
                        // Ties go to the later frame. E.g. previous 33000, present 66000, target
                        // 49500: middle 49500 <= target, so 66000 is returned. With no previous
                        // frame (-1) the target equals presentTime, middle falls below it, and
                        // presentTime is returned.
                        long middleTime = (presentTime + previousTime) / 2;
                        if (middleTime <= targetTimeUs) {
                            return new SeekInfo(presentTime, presentFlags);
                        }
                        return new SeekInfo(previousTime, previousFlags);
                }
            }
            previousTime = presentTime;
            previousFlags = presentFlags;
        }

        // Target time is greater than the last frame time of the video
        // or the endOfFile is reached before previousTime is greater than targetTimeUs
        switch (option) {
            // The end of the stream was reached without a frame at or after the target. PREVIOUS
            // and CLOSEST use the last frame read; NEXT has nothing to return.
            case PREVIOUS:
                return new SeekInfo(
                        previousTime, previousFlags);
            case NEXT:
                return new SeekInfo(
                        -1, -1);
            case CLOSEST:
            default:
                return new SeekInfo(
                        previousTime, previousFlags);
        }
    }

}
