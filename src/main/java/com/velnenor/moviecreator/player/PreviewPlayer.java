/*
 * Plays a preview of one media Uri by decoding its video to a Surface and its audio, optionally
 * mixed with the audio of a second background-music Uri, through MediaExtractor and MediaCodec
 * pairs that the constructor creates and starts once. showFrameAt and startPreview first stop or
 * cancel earlier work, then submit a PreviewTask to the one-thread mThreadPool. That task flushes
 * the decoders, seeks the extractors, fans work out to dedicated one-thread executors for input
 * filling, video rendering and audio output, and blocks on latches until they end. Extractors,
 * decoders and executors are shared by every task the player creates. release, or a preview
 * failure, releases them and shuts every executor down, so the instance cannot be used again.
 */
package com.velnenor.moviecreator.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import com.velnenor.moviecreator.codec.FillDecoderInputBufferTask;
import com.velnenor.moviecreator.codec.MediaExtractorUtil;
import com.velnenor.moviecreator.codec.PullAudioOutputTask;
import com.velnenor.moviecreator.codec.SimplePcmExtender;
import com.velnenor.moviecreator.editor.TrimInterval;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.Interval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;
import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.moviecreator.util.MediaTrackInfoUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The player class to preview.
 */
public class PreviewPlayer {

    /** Log tag. */
    private static final String TAG = "PreviewPlayer";
    /**
     * Thread count of mThreadPool; with one thread, a newly submitted PreviewTask waits until the
     * previous task's run returns, so tasks never drive the shared codecs side by side.
     */
    private static final int MAX_CONCURRENT = 1;

    /** The enum to express a preview state. */
    public enum PreviewState {
        /**
         * STOPPED is also what the player reports when it has no preview task at all.
         */
        STOPPED, PLAYING, PAUSED
    }

    /** The listener for a preview state. */
    public interface PreviewListener {

        /**
         * Notice the preview event.
         */
        void onPreviewStarted();

        /**
         * Notice the preview event.
         */
        void onPreviewFinished();

        /**
         * Notice the preview event.
         */
        void onPreviewPaused();

        /**
         * Notice the preview event.
         */
        void onPreviewResumed();

        /**
         * Notice the preview event.
         * @param videoTimeUs current video playing time
         */
        void onPreviewProgress(long videoTimeUs);

        /**
         * Notice the preview event.
         */
        void onPreviewFailed();
    }

    /**
     * The audio extractor below opens the same Uri separately, so audio and video keep independent
     * read positions; each has only its own track selected.
     */
    private MediaExtractor mVideoExtractor;
    private MediaExtractor mAudioExtractor;
    /**
     * Null when no background-music Uri was given or it has no audio track.
     */
    private MediaExtractor mAudioBGMExtractor;

    /**
     * Configured with the caller's Surface, so decoded frames are rendered there; the audio
     * decoders are null when their source has no audio track.
     */
    private MediaCodec mVideoDecoder;
    private MediaCodec mAudioDecoder;
    private MediaCodec mAudioBGMDecoder;

    /**
     * Null whenever no preview is running; getPreviewState relies on this to report STOPPED.
     */
    private PreviewTask mPreviewTask;
    /**
     * Current single-frame task; the next field holds the one it replaced, which showFrameAt does
     * not stop, so that startPreview and release can still stop and wait for it.
     */
    private PreviewTask mShowFrameTask;
    private PreviewTask mPrevShowFrameTask;
    /**
     * Futures returned by mThreadPool for the two kinds of task, kept so queued tasks can be
     * cancelled before they start.
     */
    private Future mFuturePreview;
    private Future mFutureShowFrame;

    /**
     * mThreadPool runs PreviewTask.run itself; each executor below runs one kind of worker that
     * the task submits, one at a time.
     */
    private ExecutorService mThreadPool = Executors.newFixedThreadPool(MAX_CONCURRENT);
    private ExecutorService mThreadPoolForVideoRenderer = Executors.newFixedThreadPool(1);
    private ExecutorService mThreadPoolForVideoInput = Executors.newFixedThreadPool(1);
    private ExecutorService mThreadPoolForAudioPlayer = Executors.newFixedThreadPool(1);
    private ExecutorService mThreadPoolForAudioBGMPlayer = Executors.newFixedThreadPool(1);
    private ExecutorService mThreadPoolForAudioInput = Executors.newFixedThreadPool(1);
    private ExecutorService mThreadPoolForAudioBGMInput = Executors.newFixedThreadPool(1);

    /**
     * Read by the wrapping listener at callback time, so a later startPreview redirects callbacks
     * to the new listener.
     */
    private PreviewListener mPreviewListener = null;
    private Uri mBGMUri;

    /**
     * Creates an instance of PreviewPlayer.
     * @param context the context
     * @param uri the video/audio uri content
     * @param surface the surface where the video is played
     * @throws IOException the io exception
     */
    public PreviewPlayer(Context context, Uri uri, Surface surface) throws IOException {
        // No background music: the BGM extractor and decoder stay null.
        this(context, uri, null, surface);
    }

    /**
     * Creates an instance of PreviewPlayer.
     * @param context the context
     * @param uri the video/audio uri content
     * @param BGMUri the BGM uri content
     * @param surface the surface where the video is played
     * @throws IOException the io exception
     */
    public PreviewPlayer(Context context, Uri uri, Uri BGMUri, Surface surface)
            throws IOException {
        // The movie's codecs are created first; createExtractorAndCodec releases what it opened
        // itself if it throws, so nothing is left to clean up on that path.
        mBGMUri = BGMUri;
        createExtractorAndCodec(context, uri, surface);
        try {
            createBGMExtractorAndCodec(context, mBGMUri);
        } catch (IOException e) {
            // The movie's extractors and decoders already exist, so they are released too.
            releaseAndShutdown();
            throw e;
        }
        // Decoders are started once here and only flushed by each task; releaseAndShutdown stops
        // them for good.
        mVideoDecoder.start();
        if (mAudioDecoder != null) {
            mAudioDecoder.start();
        }
        if (mAudioBGMDecoder != null) {
            mAudioBGMDecoder.start();
        }
    }

    /**
     * Show the video frame at the specified time. N.B. The underlying task is launched in a another
     * thread, which is attached to PreviewPlayer.
     * @param boundary where to show the frame
     * @param key true to seek strictly to the previous sync frame, false to seek roughly to the
     *            closest one
     * @param startPosition the start of the current interval
     * @param endPosition the end of the current interval
     */
    public void showFrameAt(IntervalBoundary boundary, boolean key, long startPosition,
            long endPosition) {
        // A running preview is stopped and waited for, but the earlier frame future is only
        // cancelled without interrupt: a frame task already running keeps going, and the new one
        // queues behind it on the one-thread pool.
        LogUtil.logD(TAG, "showFrameAt");
        if (mPreviewTask != null) {
            mPreviewTask.stopAndWaitUntilStopped();
            mPreviewTask = null;
        }

        if (mFutureShowFrame != null) {
            mFutureShowFrame.cancel(false);
            mFutureShowFrame = null;
        }

        if (mFuturePreview != null) {
            mFuturePreview.cancel(false);
            mFuturePreview = null;
        }

        // In and out are the same point with identity time mapping and zero presentation duration,
        // so the task aims at the single frame at the boundary.
        IInterval interval = new Interval(boundary, boundary) {
            // Identity mapping in both directions, so presentation time equals source time for
            // this frame.
            @Override
            public long getPresentationTimeInterpolation(long originalTimeUs) {
                return originalTimeUs;
            }

            @Override
            public long getOriginalTimeInterpolation(long presentationTimeUs) {
                return presentationTimeUs;
            }

            @Override
            public long getPresentationDuration() {
                return 0;
            }
        };

        // The replaced task is not stopped here; it is remembered so startPreview or release can
        // stop and wait on it later.
        mPrevShowFrameTask = mShowFrameTask;
        // Video only: audio extractors, audio decoders and the listener are null, a start position
        // of -1 makes doRun begin at the boundary, and key becomes strict mode (true seeks to the
        // previous sync frame).
        mShowFrameTask = new PreviewTask(mThreadPoolForVideoInput, mThreadPoolForVideoRenderer,
                mThreadPoolForAudioInput, mThreadPoolForAudioBGMInput, mThreadPoolForAudioPlayer,
                mThreadPoolForAudioBGMPlayer, mVideoExtractor, null, null, mVideoDecoder, null,
                null, interval, null, -1, key, startPosition, endPosition);

        // Returns at once; the frame appears later on the task's threads.
        mFutureShowFrame = mThreadPool.submit(mShowFrameTask);
    }

    /**
     * Stops both the current and the replaced frame task before cancelling any queued one; used by
     * release.
     */
    private void stopShowFrameAndWaitUntilStopped() {
        if (mShowFrameTask != null) {
            mShowFrameTask.stopAndWaitUntilStopped();
            mShowFrameTask = null;
        }
        if (mPrevShowFrameTask != null) {
            mPrevShowFrameTask.stopAndWaitUntilStopped();
            mPrevShowFrameTask = null;
        }
        if (mFutureShowFrame != null) {
            mFutureShowFrame.cancel(false);
            mFutureShowFrame = null;
        }
    }

    /**
     * Start to play the video preview. N.B. The underlying task is launched in a another thread,
     * which is
     * attached to PreviewPlayer.
     * @param intervalContainerList the intervals; only the first one is played. Empty list
     *            shouldn't be accepted
     * @param previewListener the preview listener
     * @param startPosition the start position to play preview
     */
    public void startPreview(final List<IntervalContainer> intervalContainerList,
            PreviewListener previewListener, long startPosition) {
        // Frame tasks are stopped before the preview task so neither keeps using the shared
        // decoders when the new task flushes them.
        LogUtil.logV(TAG, "startPreview");

        mPreviewListener = previewListener;

        if (mShowFrameTask != null) {
            mShowFrameTask.stopAndWaitUntilStopped();
            mShowFrameTask = null;
        }

        if (mPrevShowFrameTask != null) {
            mPrevShowFrameTask.stopAndWaitUntilStopped();
            mPrevShowFrameTask = null;
        }

        if (mPreviewTask != null) {
            mPreviewTask.stopAndWaitUntilStopped();
            mPreviewTask = null;
        }

        if (mFutureShowFrame != null) {
            mFutureShowFrame.cancel(false);
            mFutureShowFrame = null;
        }

        if (mFuturePreview != null) {
            mFuturePreview.cancel(false);
            mFuturePreview = null;
        }

        // Forwards each event to whatever mPreviewListener holds at that moment, skipping it when
        // null.
        PreviewListener listener = new PreviewListener() {

            @Override
            public void onPreviewStarted() {
                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewStarted();
                }
            }

            @Override
            public void onPreviewFinished() {
                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewFinished();
                }
            }

            @Override
            public void onPreviewPaused() {
                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewPaused();
                }
            }

            @Override
            public void onPreviewResumed() {
                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewResumed();
                }
            }

            @Override
            public void onPreviewProgress(long presentationTimeUs) {
                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewProgress(presentationTimeUs);
                }
            }

            @Override
            public void onPreviewFailed() {

                // Failure tears the whole player down, releasing codecs and extractors and
                // shutting every executor, so later calls cannot submit work; a new PreviewPlayer
                // is needed.
                releaseAndShutdown();

                mPreviewTask = null;

                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewFailed();
                }
            }
        };

        // Only the first container is played; strict mode is off, so doRun seeks roughly to the
        // closest sync sample, and the container's in and out times are handed on as the current
        // range. An empty list throws IndexOutOfBoundsException here, after earlier tasks have
        // already been stopped.
        mPreviewTask = new PreviewTask(mThreadPoolForVideoInput, mThreadPoolForVideoRenderer,
                mThreadPoolForAudioInput, mThreadPoolForAudioBGMInput, mThreadPoolForAudioPlayer,
                mThreadPoolForAudioBGMPlayer, mVideoExtractor, mAudioExtractor, mAudioBGMExtractor,
                mVideoDecoder, mAudioDecoder, mAudioBGMDecoder,
                intervalContainerList.get(0), listener, startPosition,false,
                intervalContainerList.get(0).getInBoundary().timeUs,
                intervalContainerList.get(0).getOutBoundary().timeUs);

        // Returns at once; progress and completion arrive through the listener.
        mFuturePreview = mThreadPool.submit(mPreviewTask);
    }

    /**
     * Pause preview
     */
    public void pausePreview() {
        // Calling this before the task has built its audio player still works: the task records
        // the pause and applies it to the player it creates.
        if (mPreviewTask != null) {
            mPreviewTask.pause();
        }
    }

    /**
     * Resume preview
     */
    public void resumePreview() {

        if (mPreviewTask != null) {
            mPreviewTask.resume();
        }
    }

    /**
     * Stop preview and wait until stopped.
     */
    public void stopPreviewAndWaitUntilStopped() {
        // The task is stopped and waited for before its future is cancelled, so a task that never
        // started cannot run later.
        if (mPreviewTask != null) {
            mPreviewTask.stopAndWaitUntilStopped();
            mPreviewTask = null;
        }

        if (mFuturePreview != null) {
            mFuturePreview.cancel(false);
            mFuturePreview = null;
        }
    }

    /**
     * Release the instance to release resources
     */
    public void release() {
        LogUtil.logD(TAG, "release");

        // Tasks are stopped first so no worker touches a decoder or extractor while it is being
        // released.
        stopPreviewAndWaitUntilStopped();
        stopShowFrameAndWaitUntilStopped();
        releaseAndShutdown();
    }

    private void releaseAndShutdown() {
        LogUtil.logD(TAG, "releaseAndShutdown");

        // MediaCodec.stop can throw if the codec is in an error or wrong state; catching it keeps
        // release and the rest of the teardown going.
        if (mVideoDecoder != null) {
            try {
                mVideoDecoder.stop();
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
            }
            mVideoDecoder.release();
            mVideoDecoder = null;
        }

        if (mAudioDecoder != null) {
            try {
                mAudioDecoder.stop();
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
            }
            mAudioDecoder.release();
            mAudioDecoder = null;
        }

        if (mAudioBGMDecoder != null) {
            try {
                mAudioBGMDecoder.stop();
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
            }
            mAudioBGMDecoder.release();
            mAudioBGMDecoder = null;
        }

        // Extractors are released after the decoders they fed.
        if (mVideoExtractor != null) {
            mVideoExtractor.release();
            mVideoExtractor = null;
        }

        if (mAudioExtractor != null) {
            mAudioExtractor.release();
            mAudioExtractor = null;
        }

        if (mAudioBGMExtractor != null) {
            mAudioBGMExtractor.release();
            mAudioBGMExtractor = null;
        }

        // shutdownNow interrupts running workers and makes every executor reject new tasks, so
        // submit would throw RejectedExecutionException after this.
        mThreadPoolForVideoRenderer.shutdownNow();
        mThreadPoolForVideoInput.shutdownNow();
        mThreadPoolForAudioPlayer.shutdownNow();
        mThreadPoolForAudioBGMPlayer.shutdownNow();
        mThreadPoolForAudioInput.shutdownNow();
        mThreadPoolForAudioBGMInput.shutdownNow();
        mThreadPool.shutdownNow();
    }

    /**
     * Gets the preview state.
     * @return the preview state
     */
    public PreviewState getPreviewState() {
        // Frame tasks are not considered; only a preview task can report PLAYING or PAUSED.
        if (mPreviewTask == null) {
            return PreviewState.STOPPED;
        }

        return mPreviewTask.getPreviewState();
    }

    /**
     * Wraps one task's listener and filters callbacks by lifecycle: start is forwarded at most
     * once, finish only after a start, and progress, pause and resume only while started; failure
     * is always forwarded. It also records the PreviewState that getPreviewState reports.
     */
    private static class PreviewListenerHandler implements PreviewListener {

        private static final String TAG = PreviewListenerHandler.class.getSimpleName();
        private final PreviewListener mListener;

        /**
         * Internal lifecycle used for filtering, separate from the public PreviewState.
         */
        private enum State {
            INITIALIZED, STARTED, FINISHED
        }

        private PreviewState mPreviewState = PreviewState.STOPPED;
        private volatile State mState = State.INITIALIZED;

        /**
         * Creates an instance of PreviewListenerHandler.
         * @param listener the listener
         */
        public PreviewListenerHandler(PreviewListener listener) {
            mPreviewState = PreviewState.STOPPED;
            mListener = listener;
        }

        private PreviewState getPreviewState() {
            return mPreviewState;
        }

        @Override
        public void onPreviewStarted() {
            LogUtil.logV(TAG, "onPreviewStarted");
            // The lock makes the INITIALIZED check and the switch to STARTED one step, so when
            // several workers report a start only the first is forwarded; the callback itself runs
            // outside the lock.
            synchronized (this) {
                if (mState != State.INITIALIZED) {
                    return;
                }

                mState = State.STARTED;
                mPreviewState = PreviewState.PLAYING;
            }
            mListener.onPreviewStarted();
        }

        @Override
        public void onPreviewFinished() {
            LogUtil.logV(TAG, "onPreviewFinished");
            synchronized (this) {

                // Always moves to FINISHED, but forwards only from STARTED. Example: a finish in
                // INITIALIZED sets FINISHED silently, and a later onPreviewStarted is then ignored
                // because the state is no longer INITIALIZED.
                State beforeState = mState;
                mState = State.FINISHED;
                mPreviewState = PreviewState.STOPPED;
                if (beforeState != State.STARTED) {
                    return;
                }
            }
            mListener.onPreviewFinished();
        }

        @Override
        public void onPreviewProgress(long presentationTimeUs) {
            // Progress that arrives before the start or after the finish is dropped.
            if (mState == State.STARTED) {
                mListener.onPreviewProgress(presentationTimeUs);
            }
        }

        @Override
        public void onPreviewPaused() {

            LogUtil.logV(TAG, "onPreviewPaused");
            // The state changes even when the callback is not forwarded, so getPreviewState
            // reflects a pause requested before playback began.
            mPreviewState = PreviewState.PAUSED;
            if (mState == State.STARTED) {
                mListener.onPreviewPaused();
            }
        }

        @Override
        public void onPreviewResumed() {
            LogUtil.logV(TAG, "onPreviewResumed");
            mPreviewState = PreviewState.PLAYING;
            if (mState == State.STARTED) {
                mListener.onPreviewResumed();
            }
        }

        @Override
        public void onPreviewFailed() {
            LogUtil.logV(TAG, "onPreviewFailed");
            // Returning to INITIALIZED lets a later start be forwarded again.
            mState = State.INITIALIZED;
            mPreviewState = PreviewState.STOPPED;
            mListener.onPreviewFailed();
        }
    }

    /**
     * One playback run over an interval: flushes the decoders, seeks, submits input fillers and
     * output workers to the player's executors, then blocks until they finish. Extractors,
     * decoders and executors belong to the player; the task never releases them.
     */
    private static class PreviewTask implements Runnable {
        private static final String TAG = PreviewTask.class.getSimpleName();
        private final ExecutorService mThreadPoolForVideoInput;
        private final ExecutorService mThreadPoolForVideoRenderer;
        private final ExecutorService mThreadPoolForAudioInput;
        private final ExecutorService mThreadPoolForAudioBGMInput;
        private final ExecutorService mThreadPoolForAudioPlayer;
        private final ExecutorService mThreadPoolForAudioBGMPlayer;

        private MediaExtractor mVideoExtractor;
        private MediaExtractor mAudioExtractor;
        private MediaExtractor mAudioBGMExtractor;

        private MediaCodec mVideoDecoder;
        private MediaCodec mAudioDecoder;
        private MediaCodec mAudioBGMDecoder;

        /**
         * Null for frame tasks, which then report STOPPED and send no callbacks.
         */
        private PreviewListenerHandler mPreviewListener = null;
        private IInterval mInterval;
        /**
         * A negative value means starting at the interval's in boundary.
         */
        private long mStartPosition = 0L;
        private boolean mStrictMode;
        /**
         * Passed unchanged to the rough seek helper as the current interval's start and end.
         */
        private long mCurrentStart;
        private long mCurrentEnd;
        /**
         * Both flags are written under the task's lock. mIsCanceled stops doRun before it submits
         * workers; mIsPaused is applied to an audio clock source created after the pause request.
         */
        private boolean mIsCanceled = false;
        private boolean mIsPaused = false;

        /**
         * Created in doRun; while null, stopAndWaitUntilStopped has nothing to wait for and
         * returns after stop.
         */
        private CountDownLatch mSignalForOutput;
        private CountDownLatch mSignalForInput;
        private Future mFutureRender;
        private Future mFutureAudio;
        private Future mFutureAudioBGM;
        /**
         * At most one of these exists: the PCM player when audio is decoded, otherwise a dummy
         * clock when the interval has length.
         */
        private PcmPlayer mPcmPlayer;
        private DummyAudioClockGenerator mDummyAudioClockGenerator;

        public PreviewTask(final ExecutorService threadPoolForVideoInput,
                final ExecutorService threadPoolForVideoRenderer,
                final ExecutorService threadPoolForAudioInput,
                final ExecutorService threadPoolForAudioBGMInput,
                final ExecutorService threadPoolForAudioPlayer,
                final ExecutorService threadPoolForAudioBGMPlayer,
                MediaExtractor videoExtractor, MediaExtractor audioExtractor,
                MediaExtractor audioBGMExtractor, MediaCodec videoDecoder,
                MediaCodec audioDecoder, MediaCodec audioBGMDecoder,
                IInterval interval,
                PreviewListener previewListener,
                long startPosition,
                boolean strictMode,
                long currentStart,
                long currentEnd) {

            mThreadPoolForVideoInput = threadPoolForVideoInput;
            mThreadPoolForVideoRenderer = threadPoolForVideoRenderer;
            mThreadPoolForAudioInput = threadPoolForAudioInput;
            mThreadPoolForAudioBGMInput = threadPoolForAudioBGMInput;
            mThreadPoolForAudioPlayer = threadPoolForAudioPlayer;
            mThreadPoolForAudioBGMPlayer = threadPoolForAudioBGMPlayer;

            mVideoExtractor = videoExtractor;
            mAudioExtractor = audioExtractor;
            mAudioBGMExtractor = audioBGMExtractor;

            mVideoDecoder = videoDecoder;
            mAudioDecoder = audioDecoder;
            mAudioBGMDecoder = audioBGMDecoder;

            mInterval = interval;
            if (previewListener != null) {
                mPreviewListener = new PreviewListenerHandler(previewListener);
            }

            mStartPosition = startPosition;
            mStrictMode = strictMode;
            mCurrentStart = currentStart;
            mCurrentEnd = currentEnd;
        }

        /**
         * Pause the play
         */
        public void pause() {
            LogUtil.logD(TAG, "pause");
            // Under the lock so the flag and the clock source can't change between doRun creating
            // the player and this call.
            synchronized (this) {
                mIsPaused = true;
                if (mPcmPlayer != null) {
                    mPcmPlayer.pause();
                } else if (mDummyAudioClockGenerator != null) {
                    mDummyAudioClockGenerator.pause();
                }
            }
        }

        /**
         * Resume the play
         */
        public void resume() {
            LogUtil.logD(TAG, "resume");
            synchronized (this) {
                mIsPaused = false;
                if (mPcmPlayer != null) {
                    mPcmPlayer.resume();
                } else if (mDummyAudioClockGenerator != null) {
                    mDummyAudioClockGenerator.resume();
                }
            }
        }

        /**
         * Output workers are cancelled with interrupt and the PCM player is released at once.
         * Input fillers are not cancelled here; doRun cancels them once the outputs have finished.
         */
        private void stop() {
            LogUtil.logD(TAG, "stop");
            // Waits for any doRun block that holds the lock, which only ends after every worker
            // has started, so the futures cancelled here are never half-submitted.
            synchronized (this) {
                mIsCanceled = true;

                if (mFutureRender != null) {
                    mFutureRender.cancel(true);
                }

                if (mFutureAudio != null) {
                    mFutureAudio.cancel(true);
                }
                if (mFutureAudioBGM != null) {
                    mFutureAudioBGM.cancel(true);
                }
                if (mPcmPlayer != null) {
                    mPcmPlayer.stopAndReleaseImmediately();
                }
            }
        }

        /**
         * Stop and wait until stopped.
         */
        public void stopAndWaitUntilStopped() {
            LogUtil.logD(TAG, "stopAndWaitUntilStopped");
            // Outputs are awaited before inputs, matching doRun, which cancels the fillers only
            // after the outputs end. An interrupt is logged and the latch fields are cleared
            // anyway.
            stop();
            try {
                if (mSignalForOutput != null) {
                    mSignalForOutput.await();
                }
                if (mSignalForInput != null) {
                    mSignalForInput.await();
                }
            } catch (InterruptedException e) {
                LogUtil.logE(TAG, "thrown unexpected exception", e);
            } finally {
                mSignalForOutput = null;
                mSignalForInput = null;
            }
        }

        @Override
        public void run() {
            // Catching Throwable makes any failure in doRun, such as a codec in the wrong state,
            // stop the workers and report onPreviewFailed instead of ending silently on the
            // executor thread.
            try {
                doRun();
            } catch (Throwable e) {
                LogUtil.printStackTrace(e);
                stop();
                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewFailed();
                }
            }
        }

        private void doRun() {

            synchronized (this) {
                // Flushing drops buffers left from the previous task so no stale sample is decoded
                // after the new seek.
                mVideoDecoder.flush();
            }
            if (mAudioDecoder != null) {
                mAudioDecoder.flush();
            }

            if (mAudioBGMDecoder != null) {
                mAudioBGMDecoder.flush();
            }

            // -1 from showFrameAt lands here and starts at the boundary itself.
            if (mStartPosition < 0) {
                mStartPosition = mInterval.getInBoundary().timeUs;
            }

            // After a rough seek the start position becomes the sample time the extractor actually
            // landed on, taken from audio when audio is decoded and otherwise from video.
            if (!mStrictMode) {
                MediaExtractorUtil.seekAudioAndVideoRoughlyToClosest(mInterval, mAudioExtractor,
                        mAudioBGMExtractor, mVideoExtractor,
                        mStartPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC, mCurrentStart,
                        mCurrentEnd);
                if (mAudioDecoder != null) {
                    mStartPosition = mAudioExtractor.getSampleTime();
                } else {
                    mStartPosition = mVideoExtractor.getSampleTime();
                }

                // A zero-length interval, which is a single frame, whose seek landed elsewhere is
                // rebuilt at the landed time. Example: boundary 5000000 us and sample at 4800000
                // us gives a TrimInterval from 4800000 to 4800000.
                if (mInterval.getOriginalDuration() == 0 &&
                    mStartPosition != mInterval.getInBoundary().timeUs) {

                    mInterval = new TrimInterval(mStartPosition,
                            IntervalBoundary.Type.VIDEO_TIME,
                            mStartPosition,
                            IntervalBoundary.Type.VIDEO_TIME);
                }

            } else {
                // Strict mode seeks only the video extractor, to the sync sample at or before the
                // position.
                mVideoExtractor.seekTo(mStartPosition, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            // Each output task counts mSignalForOutput down once: the renderer always, the audio
            // player or dummy clock when audio is decoded or the interval has length, and one more
            // for BGM, whose output runs only beside the audio player. With video, audio and BGM
            // this gives 3; the count must match the submitted tasks, or the waits below never
            // return.
            int outputTasks = ((mAudioDecoder != null && mAudioExtractor != null) || (mInterval
                    .getOriginalDuration() > 0) ? 2 : 1);

            if (mAudioBGMDecoder!= null && mAudioDecoder != null && mAudioExtractor != null) {
                outputTasks = outputTasks + 1;
            }

            // One input filler per decoder: video always, plus one for movie audio and one for
            // BGM.
            int inputTasks = ((mAudioDecoder != null) ? 2 : 1);
            if (mAudioBGMDecoder!= null) {
                inputTasks = inputTasks + 1;
            }

            Future futureFillVideoInputBuffer = null;
            Future futureFillAudioInputBuffer = null;
            Future futureFillAudioBGMInputBuffer = null;
            // Kept here too, because stopAndWaitUntilStopped sets the fields to null once it has
            // waited, which may be before the waits below.
            CountDownLatch signalForOutput;
            CountDownLatch signalForInput;
            synchronized (this) {
                // Checked under the same lock as stop: either stop came first and nothing is
                // submitted, or the latches and futures exist before stop can run.
                if (mIsCanceled) {
                    LogUtil.logV(TAG, "Has already been stopped");
                    return;
                }
                mSignalForOutput = signalForOutput = new CountDownLatch(outputTasks);
                mSignalForInput = signalForInput = new CountDownLatch(inputTasks);
                // Counts every submitted worker; each is handed it, and awaiting it below keeps
                // the lock until all have started.
                CountDownLatch signalForStarted = new CountDownLatch(outputTasks + inputTasks);
                // Shared by the renderer and whichever audio clock source is created below.
                AVSyncInfo avSyncInfo = new AVSyncInfo();

                // The renderer gets the listener only when there is no audio decoder; otherwise
                // callbacks come from the PCM player.
                mFutureRender = mThreadPoolForVideoRenderer.submit(
                        new RenderFrameTask(mInterval, signalForStarted,
                        new RenderFrameTask.RenderFrameTaskListener() {
                            @Override
                            public void onFinished() {
                                // The renderer's share of the output count.
                                mSignalForOutput.countDown();
                            }

                            @Override
                            public void onRender(boolean startPlaying) {
                            }
                        }, avSyncInfo, mVideoDecoder,
                        (mAudioDecoder == null ? mPreviewListener : null)));

                if (mAudioDecoder != null && mAudioExtractor != null) {
                    // Format of the track the seek left the extractor on, which is the only
                    // selected audio track.
                    MediaFormat audioFormat = mAudioExtractor.getTrackFormat(
                            mAudioExtractor.getSampleTrackIndex());
                    mPcmPlayer = new PcmPlayer(audioFormat, avSyncInfo, mInterval,
                            new SimplePcmExtender(),
                            mPreviewListener);
                    // A pause requested before this point is applied to the new player.
                    if (mIsPaused) {
                        mPcmPlayer.pause();
                    }
                    mFutureAudio = mThreadPoolForAudioPlayer.submit(new PullAudioOutputTask(
                            signalForStarted, mSignalForOutput, mAudioDecoder, mPcmPlayer));

                    // BGM is decoded on its own worker but fed into a handler of the same
                    // PcmPlayer, so both streams are played by one player.
                    if (mAudioBGMDecoder != null) {
                        mFutureAudioBGM = mThreadPoolForAudioBGMPlayer.submit(
                            new PullAudioOutputTask(signalForStarted, mSignalForOutput,
                                    mAudioBGMDecoder, mPcmPlayer.createPcmHandlerForBGM()));
                    }

                } else if (mInterval.getOriginalDuration() > 0) {
                    // Offset from the in boundary mapped to presentation time. Example: in at
                    // 2000000 us, start at 3000000 us and identity mapping give 1000000 us.
                    long startTimeAudio =
                            mInterval.getPresentationTimeInterpolation(mStartPosition
                                    - mInterval.getInBoundary().timeUs);
                    mDummyAudioClockGenerator =
                            new DummyAudioClockGenerator(signalForStarted, mSignalForOutput,
                            avSyncInfo, mInterval, startTimeAudio, mPreviewListener);
                    if (mIsPaused) {
                        mDummyAudioClockGenerator.pause();
                    }
                    mFutureAudio = mThreadPoolForAudioPlayer.submit(mDummyAudioClockGenerator);
                }
                // Video input is always filled; audio and BGM fillers follow only when their
                // decoders exist.
                futureFillVideoInputBuffer = mThreadPoolForVideoInput.submit(
                        new FillDecoderInputBufferTask(mVideoExtractor, mVideoDecoder, signalForStarted, mSignalForInput));

                if (mAudioDecoder != null) {
                    futureFillAudioInputBuffer =
                            mThreadPoolForAudioInput.submit(new FillDecoderInputBufferTask(
                                    mAudioExtractor, mAudioDecoder, signalForStarted,
                                    mSignalForInput));
                }

                if (mAudioBGMDecoder != null) {
                    futureFillAudioBGMInputBuffer =
                            mThreadPoolForAudioBGMInput.submit(new FillDecoderInputBufferTask(
                                    mAudioBGMExtractor, mAudioBGMDecoder, signalForStarted,
                                    mSignalForInput));
                }

                try {
                    // Waiting inside the lock means stop cannot cancel futures until every worker
                    // has started.
                    signalForStarted.await();
                } catch (InterruptedException e) {
                    LogUtil.logE(TAG, "thrown unexpected exception", e);
                }
            }

            try {
                // Outputs end first; the fillers may still be feeding decoders that nobody drains,
                // so they are interrupted, then awaited on the input latch.
                signalForOutput.await();
                futureFillVideoInputBuffer.cancel(true);
                if (futureFillAudioInputBuffer != null) {
                    futureFillAudioInputBuffer.cancel(true);
                }
                if (futureFillAudioBGMInputBuffer != null) {
                    futureFillAudioBGMInputBuffer.cancel(true);
                }
            } catch (InterruptedException e) {
                LogUtil.logE(TAG, "thrown unexpected exception", e);
            }

            try {
                signalForInput.await();
            } catch (InterruptedException e) {
                LogUtil.logE(TAG, "thrown unexpected exception", e);
            }
        }

        /**
         * Gets the preview state.
         *
         * @return the preview state
         */
        private PreviewState getPreviewState() {
            // Frame tasks have no handler and so always report STOPPED.
            if (mPreviewListener == null) {
                return PreviewState.STOPPED;
            }
            return mPreviewListener.getPreviewState();
        }
    }

    /**
     * Opens the Uri twice, selecting the first video track for decoding to the Surface and, if
     * present, the first audio track. On IOException or a failed video configure it releases what
     * it opened before rethrowing.
     */
    private void createExtractorAndCodec(Context context, Uri uri, Surface surface)
            throws IOException, IllegalStateException {
        // Video
        MediaExtractor videoExtractor = new MediaExtractor();

        try {
            videoExtractor.setDataSource(context, uri, null);
        } catch (IOException e) {
            videoExtractor.release();
            throw e;
        }
        mVideoExtractor = videoExtractor;
        int trackCount = mVideoExtractor.getTrackCount();
        for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            MediaFormat format = mVideoExtractor.getTrackFormat(trackIndex);
            String mediaType = format.getString(MediaFormat.KEY_MIME);
            // Only the first video track is used; the loop breaks after configuring it.
            if (mediaType.startsWith("video/")) {
                mVideoExtractor.selectTrack(trackIndex);
                mVideoDecoder = MediaCodec.createDecoderByType(mediaType);
                try {
                    mVideoDecoder.configure(format, surface, null, 0);
                } catch (IllegalStateException e) {
                    mVideoDecoder.release();
                    videoExtractor.release();
                    throw e;
                }
                break;
            }
        }

        // Without an audio track the audio fields stay null and playback is timed by the dummy
        // clock instead.
        if (MediaTrackInfoUtil.getAudioTrackIndex(context, uri) == -1) {
            return;
        }

        // Audio
        MediaExtractor audioExtractor = new MediaExtractor();

        try {
            audioExtractor.setDataSource(context, uri, null);
        } catch (IOException e) {
            audioExtractor.release();
            mVideoExtractor.release();
            mVideoDecoder.release();
            throw e;
        }
        mAudioExtractor = audioExtractor;
        // The same trackCount is reused because both extractors read the same Uri.
        for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            MediaFormat format = mAudioExtractor.getTrackFormat(trackIndex);
            String mediaType = format.getString(MediaFormat.KEY_MIME);
            if (mediaType.startsWith("audio/")) {
                mAudioExtractor.selectTrack(trackIndex);
                mAudioDecoder = MediaCodec.createDecoderByType(mediaType);
                mAudioDecoder.configure(format, null, null, 0);
                break;
            }
        }
    }

    /**
     * Does nothing for a null Uri or one without an audio track, leaving the BGM fields null.
     * Otherwise it selects the first audio track, configures a decoder for it, and only then
     * stores the extractor.
     */
    private void createBGMExtractorAndCodec(Context context, Uri uri) throws IOException {
        if (uri == null || MediaTrackInfoUtil.getAudioTrackIndex(context, uri) == -1) {
            return;
        }

        // Audio
        MediaExtractor bgmAudioExtractor = new MediaExtractor();

        try {
            bgmAudioExtractor.setDataSource(context, uri, null);
        } catch (IOException e) {
            bgmAudioExtractor.release();
            throw e;
        }

        int trackCount = bgmAudioExtractor.getTrackCount();
        // Only the first audio track is used; the loop breaks after configuring it.
        for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            MediaFormat format = bgmAudioExtractor.getTrackFormat(trackIndex);
            LogUtil.logD(TAG, "createBGMExtractorAndCodec format=" + format);
            String mediaType = format.getString(MediaFormat.KEY_MIME);
            if (mediaType.startsWith("audio/")) {
                bgmAudioExtractor.selectTrack(trackIndex);
                mAudioBGMDecoder = MediaCodec.createDecoderByType(mediaType);
                mAudioBGMDecoder.configure(format, null, null, 0);
                break;
            }
        }
        mAudioBGMExtractor = bgmAudioExtractor;
    }
}
