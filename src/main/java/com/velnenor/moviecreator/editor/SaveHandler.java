/*
 * Exports a trimmed copy of a source video to an MP4 file on a background thread and reports the
 * outcome through InternalSaveProgressListener. Builder gathers the context, output path, source
 * Uri, trim intervals and listener, and saveAsync checks storage, cancels any running save and
 * submits a SaveTask. SaveTask takes one of two paths. If the gallery method is requested and no
 * interval changes speed, SaveByGalleryMethod trims the first interval. Otherwise MediaResource
 * opens extractors, an audio decoder and encoder and a muxer; video samples are copied unchanged
 * per interval while audio is decoded and re-encoded by four tasks on separate executors,
 * coordinated by latches. A successful file is media-scanned before completion is reported; a
 * failed or canceled one is deleted, and release() must be called to shut down the executors.
 */
package com.velnenor.moviecreator.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;

import com.velnenor.moviecreator.ConditionCheckerUtil;
import com.velnenor.moviecreator.checker.AvailableStorageWithSavePathChecker;
import com.velnenor.moviecreator.codec.FillAudioEncoderInputBufferTask;
import com.velnenor.moviecreator.codec.FillDecoderInputBufferTask;
import com.velnenor.moviecreator.codec.MediaExtractorUtil;
import com.velnenor.moviecreator.codec.PullAudioOutputTask;
import com.velnenor.moviecreator.codec.SimplePcmExtender;
import com.velnenor.moviecreator.codec.WriteEncodedDataTask;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;
import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.moviecreator.util.MediaScannerHelper;
import com.velnenor.moviecreator.util.MediaTrackInfoUtil;
import com.velnenor.moviecreator.util.MovieCreatorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Instances come only from Builder; each owns five executors that live until release(), and the
 * single save executor means saves run one after another.
 */
class SaveHandler {

    private static final String TAG = SaveHandler.class.getSimpleName();

    /**
     * Milliseconds that cancelSaving sleeps on the caller's thread before canceling; because
     * saveAsync calls cancelSaving, every save start also waits this long.
     */
    private static final long SLEEP_TIME_FOR_MUXER_ISSUE_WORKAROUND = 200;    //200ms

    private final String mOutFilePath;
    private final Context mContext;
    private final Uri mSourceUri;
    /**
     * Copied in the constructor, so later changes to the Builder's list have no effect; list order
     * is the order of segments in the output.
     */
    private final List<IInterval> mTrimIntervals;
    private final InternalSaveProgressListener mProgressListener;
    /**
     * Runs SaveTask; each of the four executors below runs one audio pipeline stage for the
     * current interval.
     */
    private final ExecutorService mExecutorService;
    private final ExecutorService mExecutorForAudioDecodeInput;
    private final ExecutorService mExecutorForAudioDecodeOutput;
    private final ExecutorService mExecutorForAudioEncoderFiller;
    private final ExecutorService mExecutorForAudioWriter;
    /**
     * Both refer to the latest save started by saveAsync and are cleared by cancelSaving.
     */
    private Future mFutureSaveTask;
    private SaveTask mSaveTask;

    /**
     * The context and output path are checked for null when the Builder is created and the Uri in
     * build(); the listener may stay null, in which case no callbacks are made.
     */
    static class Builder {

        private final Context mContext;
        private final String mOutputFilepath;
        private ArrayList<IInterval> mTrimIntervals = new ArrayList<IInterval>();
        private Uri mUri;
        private InternalSaveProgressListener mProgressListener;

        Builder(Context context, String outputFilepath) {
            if (context == null || outputFilepath == null) {
                throw new IllegalArgumentException("parameters must not be null");
            }
            mContext = context;
            mOutputFilepath = outputFilepath;
        }

        Builder addSource(Uri uri) {
            mUri = uri;
            return this;
        }

        Builder addTrimInterval(IInterval interval) {
            mTrimIntervals.add(interval);
            return this;
        }

        Builder addTrimIntervals(List<IInterval> intervals) {
            mTrimIntervals.addAll(intervals);
            return this;
        }

        Builder setSaveProgressListener(InternalSaveProgressListener l) {
            mProgressListener = l;
            return this;
        }

        /**
         * Only the Uri can be null here, since the constructor already rejected a null output
         * path.
         */
        SaveHandler build() {
            if (mUri == null) {
                throw new IllegalStateException("Output file and source URI must not be null");
            }
            return new SaveHandler(mContext, mOutputFilepath, mUri, mTrimIntervals,
                    mProgressListener);
        }
    }

    /**
     * Callbacks arrive on several threads: onSaveFailed may come from the saveAsync caller, audio
     * progress from the writer executor, and the final result from the save executor.
     */
    interface InternalSaveProgressListener {

        public void onSaveFailed(String error);

        public void onSaveCompleted(Uri uri);

        public void onSaveProgress(int progress);

        public void onSaveCanceled();
    }

    private SaveHandler(Context context, String outFilePath, Uri uri,
            List<IInterval> trimIntervals, InternalSaveProgressListener listener) {
        mContext = context;
        mOutFilePath = outFilePath;
        mSourceUri = uri;
        mTrimIntervals = new ArrayList<IInterval>(trimIntervals);
        mProgressListener = listener;
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorForAudioDecodeInput = Executors.newFixedThreadPool(1);
        mExecutorForAudioDecodeOutput = Executors.newFixedThreadPool(1);
        mExecutorForAudioEncoderFiller = Executors.newFixedThreadPool(1);
        mExecutorForAudioWriter = Executors.newFixedThreadPool(1);
    }

    /**
     * shutdown() stops new submissions but does not interrupt tasks already running, so a save in
     * progress continues; call cancelSaving first to stop it.
     */
    void release() {
        mExecutorService.shutdown();
        mExecutorForAudioDecodeInput.shutdown();
        mExecutorForAudioDecodeOutput.shutdown();
        mExecutorForAudioWriter.shutdown();
        mExecutorForAudioEncoderFiller.shutdown();
    }

    void clearAllTrimIntervals() {
        mTrimIntervals.clear();
    }

    /**
     * Accepted because each IntervalContainer is an IInterval; with the gallery method each entry
     * is later cast to TrimInterval, so entries must be of that type there.
     */
    void addTrimIntervals(List<IntervalContainer> trimIntervals) {
        mTrimIntervals.addAll(trimIntervals);
    }

    /**
     * When the storage check fails, the failure is reported synchronously on the caller's thread
     * and any running save is left untouched, because the method returns before cancelSaving.
     */
    void saveAsync(boolean useGalleryMethod) {
        AvailableStorageWithSavePathChecker availableStorageChecker = new AvailableStorageWithSavePathChecker(
                2, mContext, mSourceUri,
                mOutFilePath);
        if (!availableStorageChecker.isValid()) {
            if (mProgressListener != null) {
                mProgressListener
                        .onSaveFailed(ConditionCheckerUtil.getErrorMessageForGA(availableStorageChecker));
            }
            return;
        }
        // Canceling first ensures the new task does not run alongside a previous one on the audio
        // executors or the output file.
        cancelSaving();
        mSaveTask = new SaveTask(useGalleryMethod);
        mFutureSaveTask = mExecutorService.submit(mSaveTask);
    }

    /**
     * An interrupted sleep is only logged and cancellation continues; cancel(false) only stops a
     * task still queued, so a running SaveTask is stopped through its own flag instead.
     */
    void cancelSaving() {
        try {
            Thread.sleep(SLEEP_TIME_FOR_MUXER_ISSUE_WORKAROUND);
        } catch (InterruptedException e) {
            LogUtil.logE(TAG, "Cancel sleeping..", e);
        }
        if (mFutureSaveTask != null) {
            mFutureSaveTask.cancel(false);
            mFutureSaveTask = null;
        }

        // Clearing the field after cancel() keeps SaveTask.cancel from being called twice, which
        // would throw IllegalStateException.
        if (mSaveTask != null) {
            mSaveTask.cancel();
            mSaveTask = null;
        }
    }

    private class SaveTask implements Runnable {

        /**
         * 10 MiB, that is 10,485,760 bytes; one heap buffer of this size is allocated per write
         * call and reused for every video sample.
         */
        private static final int BUFFER_SIZE = 1024 * 1024 * 10;    //10MB

        /**
         * Volatile because the video loop and postProcess read it on the save thread without a
         * lock, while cancel() sets it from the caller's thread.
         */
        private volatile boolean mIsCanceled = false;

        /**
         * Assigned inside the synchronized block in write, so cancel() either sees the writer's
         * future or the setup sees the flag and skips starting the audio tasks.
         */
        Future mFutureAudioWriter = null;

        private SaveByGalleryMethod mSaveByGalleryMethod = null;
        private boolean mUseGalleryMethod;

        public SaveTask(boolean useGalleryMethod) {
            mUseGalleryMethod = useGalleryMethod;
        }

        /**
         * Holds the same lock as the audio setup in write, so it blocks while that setup waits for
         * its tasks to start; the writer is canceled with interruption and a pending gallery trim
         * is canceled too.
         */
        public void cancel() {
            synchronized (this) {
                if (mIsCanceled) {
                    throw new IllegalStateException("already canceled");
                }

                mIsCanceled = true;

                if (mFutureAudioWriter != null) {
                    mFutureAudioWriter.cancel(true);
                }

                if (mSaveByGalleryMethod != null) {
                    mSaveByGalleryMethod.cancel();
                }
            }
        }

        @Override
        public void run() {
            try {
                // Any throwable, including IOException from setup, is turned into a failure
                // callback, as is a missing parent directory.
                doRun();
            } catch (Throwable e) {
                LogUtil.printStackTrace(e);
                postProcess(false, e.getMessage());
            }
        }

        /**
         * getParent() is null for a bare file name such as "out.mp4", which is reported as a
         * failure with a null error.
         */
        private void doRun() throws IOException {
            File outFile = new File(mOutFilePath);
            String parent = outFile.getParent();
            if (parent == null) {
                postProcess(false, null);
                return;
            }
            File outFileDirectory = new File(parent);
            if (!outFileDirectory.exists()) {
                if (!outFileDirectory.mkdirs()) {
                    postProcess(false, null);
                    return;
                }
            }

            boolean success;
            // use system method to write outputfile
            if (mUseGalleryMethod && !isIncludeSpeedChangeInterval(mTrimIntervals)) {
                // use system method
                if (mTrimIntervals == null || mTrimIntervals.size() < 1) { // error case
                    postProcess(false, null);
                    return;
                }
                // Only the first interval is trimmed on this path; its microsecond bounds become
                // milliseconds, e.g. 2,500,000 µs becomes 2500 ms.
                long startTimeUs = mTrimIntervals.get(0).getInBoundary().timeUs;
                long endTimeUs = mTrimIntervals.get(0).getOutBoundary().timeUs;
                // The gallery method needs a filesystem path, which is looked up through
                // MediaStore; a Uri without one fails the save.
                File sourceFile = getSourceFile(mSourceUri);
                if (sourceFile == null) { // error case
                    postProcess(false, null);
                    return;
                }
                // Stored in the field while startTrim blocks so that cancel() on another thread
                // can reach it.
                mSaveByGalleryMethod = new SaveByGalleryMethod(mProgressListener);
                success = mSaveByGalleryMethod.startTrim(sourceFile, outFile,
                        (int)(startTimeUs / 1000L), (int)(endTimeUs / 1000L));
                mSaveByGalleryMethod = null;
            } else {
                // use original(old) method
                MediaResource res = null;
                try {
                    // The original exception is logged and replaced with a fixed message, which
                    // run passes to onSaveFailed.
                    res = new MediaResource(mContext, mSourceUri, mOutFilePath);
                } catch (IOException e) {
                    LogUtil.logE(TAG, "Can't create Media resources", e);
                    throw new IOException("Can't create Media resources");
                }

                // start, write and stop must run in this order because stop finishes the MP4 file;
                // any IllegalStateException, including the one rethrown by stop, becomes an
                // IOException, and release runs in every case.
                try {
                    res.start();
                    success = write(res);
                    res.stop();
                } catch (IllegalStateException e) {
                    LogUtil.logE(TAG, "write failed !!", e);
                    throw new IOException("file write failed");
                } finally {
                    res.release();
                }
            }

            postProcess(success, null);
        }

        /**
         * For each interval it seeks both extractors, starts the audio pipeline, copies video
         * samples, waits for the audio writer and then cancels the other audio tasks; it returns
         * false if the save was canceled or any seek failed.
         */
        private boolean write(MediaResource res) {

            MediaExtractor extractorForAudio = res.mExtractorForAudio;
            MediaExtractor extractorForVideo = res.mExtractorForVideo;
            MediaMuxer muxer = res.mMuxer;
            MediaCodec audioDecoder = res.mAudioDecoder;
            MediaCodec audioEncoder = res.mAudioEncoder;
            boolean isExistAudio = res.mHasAudio;
            int muxAudioTrackIndex = res.mMuxAudioTrackIndex;
            int muxVideoTrackIndex = res.mMuxVideoTrackIndex;

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer inputBuffer = ByteBuffer.allocate(BUFFER_SIZE);
            // Sum of the presentation durations of earlier intervals, so each segment continues
            // where the last ended; e.g. after a first interval of 3 s, the second starts at
            // 3,000,000 µs.
            long presentationTimeOffset = 0;

            boolean useProgressListener = mProgressListener != null;
            // Total output length used as the progress denominator; it is only computed when a
            // listener exists.
            long duration = 0;
            if (useProgressListener) {
                for (IInterval interval : mTrimIntervals) {
                    duration += interval.getPresentationDuration();
                }
            }

            boolean failed = false;
            CountDownLatch ltchStartedTasks = null;
            CountDownLatch ltchCompletedTasks = null;
            CountDownLatch ltchWaitAudioWriter = null;
            // Starts at -1 so a first sample at time 0 is still written; it carries over between
            // intervals.
            long videoWrittenPts = -1;
            for (IInterval interval : mTrimIntervals) {
                IntervalBoundary boundary = interval.getInBoundary();
                // AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME seeks audio exactly and video to just after
                // the boundary, with only the audio seek able to fail; VIDEO_TIME_SYNC_FRAME seeks
                // video exactly and moves audio to the sync sample at or before where video
                // landed.
                switch (boundary.type) { // seek to the in boundary
                    case AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME:
                        boolean audioSeeked = true;
                        if (isExistAudio) {
                            audioSeeked = MediaExtractorUtil.exactSeek(extractorForAudio, boundary.timeUs);
                        }
                        MediaExtractorUtil.seekJustAfter(extractorForVideo, boundary.timeUs);
                        if (!audioSeeked) {
                            failed = true;
                        }
                        break;
                    case VIDEO_TIME_SYNC_FRAME:
                        boolean videoSeeked = MediaExtractorUtil.exactSeek(extractorForVideo, boundary.timeUs);
                        if (!videoSeeked) {
                            failed = true;
                        }
                        if (isExistAudio) {
                            extractorForAudio.seekTo(extractorForVideo.getSampleTime(),
                                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        }
                        break;
                    default:
                        if (useProgressListener) {
                            mProgressListener.onSaveFailed("InvalidInBoundary");
                        }
                        failed = true;
                }

                // A failed seek skips this and every later interval, and write then returns false.
                if (failed) { // failed to seek
                    break;
                }

                Future futAudioInC = null;
                Future futAudioOutC = null;
                Future futAudioIn = null;

                if (isExistAudio) {
                    // setup and start decode and encode tasks
                    synchronized (this) {
                        if (!mIsCanceled) {
                            ltchWaitAudioWriter = new CountDownLatch(1);

                            // setup all data flow.
                            ltchStartedTasks = new CountDownLatch(3 + (int)ltchWaitAudioWriter.getCount());
                            ltchCompletedTasks = new CountDownLatch(3);

                            // The chain runs extractor to decoder, decoder output to this filler,
                            // filler to encoder, and encoder output to the muxer through the
                            // writer task.
                            FillAudioEncoderInputBufferTask filler = new FillAudioEncoderInputBufferTask(
                                    audioEncoder, interval, new SimplePcmExtender(), res.mAudioFormat,
                                    ltchStartedTasks, ltchCompletedTasks);

                            // connect each components
                            futAudioIn = mExecutorForAudioDecodeInput.submit(new FillDecoderInputBufferTask(
                                    extractorForAudio, audioDecoder, ltchStartedTasks, ltchCompletedTasks));
                            futAudioInC = mExecutorForAudioDecodeOutput.submit(new PullAudioOutputTask(
                                    ltchStartedTasks, ltchCompletedTasks, audioDecoder, filler));
                            futAudioOutC = mExecutorForAudioEncoderFiller.submit(filler);

                            // setup listener
                            final long finalDuration = duration;
                            // Progress is the written audio time over the total duration, e.g.
                            // 1,500,000 of 6,000,000 µs gives 25; a zero duration reports 100 and
                            // avoids division by zero.
                            WriteEncodedDataTask.OnSampleWrittenListener audioSampleWrittenListener = null;
                            if (useProgressListener) {
                                audioSampleWrittenListener = new WriteEncodedDataTask.OnSampleWrittenListener() {
                                    @Override
                                    public void onSampleWritten(long presentationTimeUs) {
                                        int progress = (finalDuration == 0) ? 100
                                                : (int)(presentationTimeUs * 100 / finalDuration);
                                        mProgressListener.onSaveProgress(progress);
                                    }
                                };
                            }

                            // use dedicated thread
                            mFutureAudioWriter = mExecutorForAudioWriter
                                    .submit(new WriteEncodedDataTask(muxer, muxAudioTrackIndex,
                                            audioEncoder, ltchStartedTasks, ltchWaitAudioWriter,
                                            audioSampleWrittenListener));

                            // Video writing waits until the start latch reaches zero; an interrupt
                            // is only logged and the loop proceeds.
                            try {
                                ltchStartedTasks.await();
                            } catch (InterruptedException e) {
                                LogUtil.logE(TAG, "thrown unexpected exception", e);
                            }
                        }
                    }
                }

                // write video data
                while (true) {
                    // Cancellation is checked once per sample, so the loop stops within one sample
                    // of cancel().
                    if (mIsCanceled) {
                        break;
                    }
                    if (getNextBuffer(extractorForVideo, inputBuffer, bufferInfo, interval,
                            presentationTimeOffset)) {
                        // A sample whose mapped time is not above the last written one is dropped,
                        // so timestamps sent to the muxer strictly increase even across interval
                        // joins.
                        if (videoWrittenPts < bufferInfo.presentationTimeUs) {
                            // write only increasing timestamps
                            muxer.writeSampleData(muxVideoTrackIndex, inputBuffer, bufferInfo);
                            videoWrittenPts = bufferInfo.presentationTimeUs;
                            // Video drives progress only without audio; e.g. 2,000,000 of
                            // 8,000,000 µs gives 25.
                            if (!isExistAudio && useProgressListener) {
                                int progress = (int)(videoWrittenPts / (float)duration * 100.0f);
                                mProgressListener.onSaveProgress(progress);
                            }
                        }
                    } else {
                        break;
                    }
                }

                // terminate decode and encode tasks
                if (ltchWaitAudioWriter != null) {
                    // The upstream audio tasks are canceled with interruption only after the
                    // writer's latch is released, so the writer is not cut off mid-interval by its
                    // suppliers.
                    try {
                        ltchWaitAudioWriter.await();
                        futAudioIn.cancel(true);
                        futAudioInC.cancel(true);
                        futAudioOutC.cancel(true);
                    } catch (InterruptedException e) {
                        LogUtil.logE(TAG, "thrown unexpected exception", e);
                    }
                }

                // Advanced even for an interval that wrote nothing, so later segments keep their
                // place in the timeline.
                presentationTimeOffset += interval.getPresentationDuration();
            }

            // Only the completion latch of the last interval with audio is awaited here.
            if (ltchCompletedTasks != null) {
                try {
                    ltchCompletedTasks.await();
                } catch (InterruptedException e) {
                    LogUtil.logE(TAG, "thrown unexpected exception", e);
                }
            }

            return (!mIsCanceled) && !failed;
        }

        /**
         * Returns false once the sample time passes the out boundary or no sample can be read; a
         * sample exactly at the out boundary is still included.
         */
        private boolean getNextBuffer(MediaExtractor mediaExtractor,
                                      ByteBuffer inputBuffer,
                                      MediaCodec.BufferInfo bufferInfo,
                                      IInterval interval,
                                      long offset) {
            long presentationTimeUs = mediaExtractor.getSampleTime();
            if (presentationTimeUs > interval.getOutBoundary().timeUs) { // end?
                return false;
            }

            int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
            if (sampleSize < 0) {
                return false;
            }

            int flags = mediaExtractor.getSampleFlags();

            // Maps source time into output time, e.g. in boundary 5,000,000, sample 5,400,000 and
            // offset 3,000,000: if the interpolation returns 400,000 unchanged, pt is 3,400,000.
            long pt = offset + interval.getPresentationTimeInterpolation(
                    presentationTimeUs - interval.getInBoundary().timeUs);
            bufferInfo.set(0, sampleSize, pt, flags);

            // Advancing after reading moves the shared extractor to the next sample for the
            // following call.
            mediaExtractor.advance();

            return true;
        }

        /**
         * The canceled flag decides between onSaveCanceled and onSaveFailed, so a canceled gallery
         * trim that returns false is also reported as canceled.
         */
        private void postProcess(boolean success, String error) {
            if (success) {
                MediaScannerHelper msHelper = new MediaScannerHelper(mContext);
                // The Uri from the scan becomes the argument of onSaveCompleted; a null scan
                // result reports "ScanFailed" and the written file is kept.
                Uri scannedUri = msHelper.scanFile(mOutFilePath, null);
                msHelper.shutdown();
                if (scannedUri == null) {
                    if (mProgressListener != null) {
                        mProgressListener.onSaveFailed("ScanFailed");
                    }
                } else {
                    if (mProgressListener != null) {
                        mProgressListener.onSaveProgress(100);
                        mProgressListener.onSaveCompleted(scannedUri);
                    }
                }
            } else {
                File outFile = new File(mOutFilePath);
                // Deletion also fails when no file was created; that is only logged.
                boolean isDeleted = outFile.delete();
                if (!isDeleted) {
                    LogUtil.logW(TAG, "failed to delete incomplete file");
                }

                if (mProgressListener != null) {
                    if (mIsCanceled) {
                        mProgressListener.onSaveCanceled();
                    } else {
                        mProgressListener.onSaveFailed(error);
                    }
                }
            }
        }

        /**
         * The label lets the first speed-change match leave both loops; each entry must be a
         * TrimInterval or the cast throws, which run reports as a failure.
         */
        private boolean isIncludeSpeedChangeInterval(List<IInterval> intervals) {
            boolean ret = false;
            intervalLoop:
            for (IInterval trimInterval : intervals) {
                for (IInterval interval : ((TrimInterval)trimInterval).getInternalIntervals()) {
                    if (interval instanceof SpeedChangeInterval) {
                        ret = true;
                        break intervalLoop;
                    }
                }
            }
            return ret;
        }

        /**
         * Reads the MediaStore DATA column of the first row; any exception is swallowed and yields
         * null, and a returned File is not checked for existence.
         */
        private File getSourceFile(Uri uri) {
            File file = null;

            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(uri,
                        new String[] {
                            MediaStore.Video.Media.DATA
                        }, null, null, null);
                if (c != null && c.moveToFirst()) {
                    String filePath = c.getString(0);
                    file = new File(filePath);
                }
            } catch (Exception e) {
                // source file not resolvable; return what was found so far
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return file;
        }
    }

    /**
     * The rotation metadata string is parsed as an int, and a missing value gives 0; release() is
     * wrapped because it is declared to throw IOException.
     */
    private static int getOrientation(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, uri);
        String orientation = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retriever.release();
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
        }
        return (orientation != null) ? Integer.parseInt(orientation) : 0;
    }

    /**
     * Owns the extractors, codecs and muxer for one save, used as constructor, start, stop, then
     * release; release checks each field for null, so it also works after a partly failed
     * constructor.
     */
    private static class MediaResource {

        MediaExtractor mExtractorForAudio;
        MediaExtractor mExtractorForVideo;
        MediaCodec mAudioDecoder;
        MediaCodec mAudioEncoder;
        MediaMuxer mMuxer;
        /**
         * mMuxAudioTrackIndex is -1 and mHasAudio false when the source has no usable audio track.
         */
        final int mMuxVideoTrackIndex;
        final int mMuxAudioTrackIndex;
        final boolean mHasAudio;

        /**
         * stop() only stops what start() started, e.g. when start fails after the decoder was
         * started.
         */
        private boolean mAudioDecoderStarted = false;
        private boolean mAudioEncoderStarted = false;
        private boolean mMuxerStarted = false;
        private MediaFormat mAudioFormat;

        /**
         * A video setup IOException is only logged; the missing format then triggers release and a
         * new IOException. The muxer and both tracks are set up here because tracks must be added
         * before the muxer starts.
         */
        MediaResource(Context context, Uri uri, String outputFile) throws IOException {
            MediaFormat localVideoFmt = null;

            try {
                mExtractorForVideo = new MediaExtractor();
                mExtractorForVideo.setDataSource(context, uri, null);
                // select video track
                localVideoFmt = selectVideoTrack(mExtractorForVideo);
            } catch (IOException e) {
                LogUtil.printStackTrace(e);
            }

            if (localVideoFmt == null) {
                release();
                throw new IOException();
            }

            // Creating the muxer creates the output file; the video track keeps the source format
            // because video samples are copied without re-encoding.
            mMuxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mMuxVideoTrackIndex = mMuxer.addTrack(localVideoFmt);

            mAudioFormat = MediaTrackInfoUtil.getAudioTrackFormat(context, uri);
            // Audio is used only when both the format and the track index are found.
            int audioTrackIndex = MediaTrackInfoUtil.getAudioTrackIndex(context, uri);

            if ((mAudioFormat != null) && (audioTrackIndex != -1)) {
                mExtractorForAudio = new MediaExtractor();
                try {
                    mExtractorForAudio.setDataSource(context, uri, null);
                } catch (IOException e) {
                    release();
                    throw new IOException();
                }
                mExtractorForAudio.selectTrack(audioTrackIndex);
                mHasAudio = true;
                String mimeType = mAudioFormat.getString(MediaFormat.KEY_MIME);
                assert mimeType != null;
                try {
                    mAudioDecoder = MediaCodec.createDecoderByType(mimeType);
                    // The encoder uses the same MIME type as the source audio.
                    mAudioEncoder = MediaCodec.createEncoderByType(mimeType);
                } catch (IOException e) {
                    release();
                    throw e;
                }
                mMuxAudioTrackIndex = mMuxer.addTrack(mAudioFormat);
            } else {
                // if no audio
                mHasAudio = false;
                mMuxAudioTrackIndex = -1;
            }

            // Orientation and location are set here, before start() starts the muxer.
            int orgOrientation = getOrientation(context, uri);
            mMuxer.setOrientationHint(orgOrientation);
            setLocationInfo(context, uri);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        void setLocationInfo(Context context, Uri uri) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return;
            }
            Pair<Double, Double> point = MovieCreatorUtil.getLocationFromMediaDB(context, uri);
            if (point == null) {
                point = MovieCreatorUtil.getLocationFromFile(context, uri);
            }
            if (point != null) {
                mMuxer.setLocation(point.first.floatValue(), point.second.floatValue());
            }
        }

        void release() {
            if (mExtractorForVideo != null) {
                mExtractorForVideo.release();
                mExtractorForVideo = null;
            }
            if (mExtractorForAudio != null) {
                mExtractorForAudio.release();
                mExtractorForAudio = null;
            }
            if (mAudioDecoder != null) {
                mAudioDecoder.release();
                mAudioDecoder = null;
            }
            if (mAudioEncoder != null) {
                mAudioEncoder.release();
                mAudioEncoder = null;
            }
            if (mMuxer != null) {
                try {
                    mMuxer.release();
                } catch (IllegalStateException e) {
                    LogUtil.logE(TAG, "failed Muxer release", e);
                }
                mMuxer = null;
            }
        }

        /**
         * The decoder is configured with the source format and the encoder with createEncFormat;
         * the muxer starts last, after every track was added in the constructor.
         */
        void start() {
            if (mHasAudio) {
                mAudioDecoder.configure(mAudioFormat, null, null, 0);
                mAudioDecoder.start();
                mAudioDecoderStarted = true;

                MediaFormat fmtEnc = createEncFormat(mAudioFormat);
                mAudioEncoder.configure(fmtEnc, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioEncoder.start();
                mAudioEncoderStarted = true;
            }

            mMuxer.start();
            mMuxerStarted = true;
        }

        void stop() {
            if (mAudioDecoderStarted) {
                mAudioDecoder.stop();
                mAudioDecoderStarted = false;
            }

            if (mAudioEncoderStarted) {
                mAudioEncoder.stop();
                mAudioEncoderStarted = false;
            }

            if (mMuxerStarted) {
                // The flag is cleared before stop() so a throwing stop is not attempted again; the
                // rethrown exception makes doRun report an IOException.
                mMuxerStarted = false;
                try {
                    mMuxer.stop();
                } catch (IllegalStateException e) {
                    LogUtil.logE(TAG, "failed Muxer stop", e);
                    // The file is broken, so the save is reported as failed.
                    throw e;
                }
            }
        }

        /**
         * Selects the first track whose MIME contains "video/" on the extractor; returns null if
         * none exists, which makes the constructor throw.
         */
        private static MediaFormat selectVideoTrack(MediaExtractor extractor) {
            int nTracks = extractor.getTrackCount();
            MediaFormat videoFmt;
            for (int track = 0; track < nTracks; track++) {
                videoFmt = extractor.getTrackFormat(track);
                String fmtId = videoFmt.getString(MediaFormat.KEY_MIME);
                if (fmtId.contains("video/")) { // Adopt first video track
                    extractor.selectTrack(track);
                    return videoFmt;
                }
            }
            return null;
        }

        /**
         * Keeps the source MIME type, sample rate and channel count and sets a fixed 128000 bit/s
         * AAC-LC profile; e.g. 44100 Hz stereo becomes 44100 Hz stereo at 128 kbit/s.
         */
        private static MediaFormat createEncFormat(MediaFormat fmtOrg) {
            String mimeType = fmtOrg.getString(MediaFormat.KEY_MIME);
            int smplRate = fmtOrg.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int chnlCount = fmtOrg.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            MediaFormat fmtEnc = MediaFormat.createAudioFormat(mimeType, smplRate, chnlCount);

            int bitrate = 128000;
            fmtEnc.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            fmtEnc.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            LogUtil.logD(TAG, "OrgFormat: " + fmtOrg.toString());
            LogUtil.logD(TAG, "EncFormat: " + fmtEnc.toString());
            return fmtEnc;
        }

    }
}
