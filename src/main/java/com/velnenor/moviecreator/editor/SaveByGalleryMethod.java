/*
 * startTrim runs the whole copy on the calling thread: it opens an extractor on the source and a
 * muxer on the destination, maps each audio and video track to a muxer track, copies rotation and
 * location, seeks to the sync frame, then moves samples in extractor order until no selected track
 * has any left. cancel only sets a volatile flag, which the copy loop reads before each sample, so
 * it can be called from another thread. Progress goes to the listener passed at construction,
 * which may be null.
 */
package com.velnenor.moviecreator.editor;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.velnenor.moviecreator.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Trims a file by copying the samples of every track unchanged, without decoding, as the gallery
 * does. The cut starts at the video's sync frame at or before the start, since no frame before it
 * can be decoded.
 */
class SaveByGalleryMethod {

    private static final String TAG = SaveByGalleryMethod.class.getSimpleName();

    /**
     * Lower bound for the sample buffer; it is raised to the largest KEY_MAX_INPUT_SIZE among the
     * selected tracks so that readSampleData never gets a buffer smaller than a track declares.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    private final SaveHandler.InternalSaveProgressListener mProgressListener;

    /**
     * Volatile so that a cancel from another thread is seen by the loop in startTrim without
     * further locking.
     */
    private volatile boolean mIsCanceled = false;

    SaveByGalleryMethod(SaveHandler.InternalSaveProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Writes the part from startMs to endMs of src to dst, reporting progress as it goes.
     *
     * @return true when the file was written, false when the trim was cancelled.
     */
    boolean startTrim(File src, File dst, int startMs, int endMs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // Stays null until the muxer is built, so finally releases only what was actually created.
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src.getPath());
            muxer = new MediaMuxer(dst.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] muxerTracks = new int[trackCount];
            int bufferSize = DEFAULT_BUFFER_SIZE;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // -1 marks tracks left unselected; the extractor never returns their samples, so
                // the loop never indexes them.
                muxerTracks[i] = -1;
                // Only audio and video are copied; any other track, or one without a mime type, is
                // left out of the output.
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    muxerTracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize,
                                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            // Orientation and location must reach the muxer before muxer.start, which is why this
            // runs here and not after the copy begins.
            copyRotationAndLocation(src, muxer);

            long startUs = startMs * 1000L;
            long endUs = endMs * 1000L;
            // The seek applies to every selected track, so audio also restarts near the video's
            // sync frame.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // baseUs is the sync frame time clamped to 0..startUs; for startMs 5000 with a sync
            // frame at 4200000 us, baseUs is 4200000 and the output starts there. A negative
            // sample time, as when nothing is left, gives 0.
            long baseUs = Math.min(Math.max(extractor.getSampleTime(), 0), startUs);
            // At least 1 so the progress division can't divide by zero; for endMs 10000 and baseUs
            // 4200000, totalUs is 5800000 and a sample at 7100000 reports 50.
            long totalUs = Math.max(endUs - baseUs, 1);

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int lastProgress = -1;
            muxer.start();
            while (!mIsCanceled) {
                int track = extractor.getSampleTrackIndex();
                // Negative once every selected track is unselected or exhausted, which ends the
                // copy normally.
                if (track < 0) {
                    break;
                }
                long timeUs = extractor.getSampleTime();
                if (timeUs > endUs) {
                    // Past the end: this track is done, the others may still be behind.
                    extractor.unselectTrack(track);
                    continue;
                }
                // Samples earlier than baseUs, such as audio before the video sync frame, are
                // skipped so no output timestamp is negative.
                if (timeUs >= baseUs) {
                    int size = extractor.readSampleData(buffer, 0);
                    // Timestamps are shifted by baseUs so the output file begins at 0.
                    info.set(0, size, timeUs - baseUs, extractor.getSampleFlags());
                    muxer.writeSampleData(muxerTracks[track], buffer, info);
                    int progress = (int) ((timeUs - baseUs) * 100 / totalUs);
                    if (progress != lastProgress && mProgressListener != null) {
                        lastProgress = progress;
                        // Capped at 99 because a sample exactly at endUs would compute 100.
                        mProgressListener.onSaveProgress(Math.min(progress, 99));
                    }
                }
                extractor.advance();
            }
            // stop runs after a cancel too, finishing whatever was written before returning false.
            muxer.stop();
            return !mIsCanceled;
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    void cancel() {
        mIsCanceled = true;
    }

    /**
     * Failures here are logged and ignored, so a file with unreadable rotation or location still
     * gets trimmed, just without that metadata.
     */
    private static void copyRotationAndLocation(File src, MediaMuxer muxer) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(src.getPath());
            String rotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotation != null) {
                muxer.setOrientationHint(Integer.parseInt(rotation));
            }
            // ISO 6709, for example "+35.6580+139.7016/".
            String location = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_LOCATION);
            if (location != null) {
                // Takes the first two signed numbers as latitude and longitude; "+12.5-45.25/"
                // gives 12.5 and -45.25, and any altitude after them is ignored.
                Matcher m = Pattern.compile("([+-][0-9.]+)([+-][0-9.]+)").matcher(location);
                if (m.find()) {
                    muxer.setLocation(Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)));
                }
            }
        } catch (RuntimeException e) {
            LogUtil.logW(TAG, "no rotation or location copied: " + e);
        } finally {
            try {
                // Caught separately so a failed release can't undo a metadata copy that already
                // succeeded.
                retriever.release();
            } catch (IOException e) {
                LogUtil.printStackTrace(e);
            }
        }
    }
}
