package com.velnenor.moviecreator.player;

import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.util.LogUtil;

import java.util.concurrent.CountDownLatch;

class DummyAudioClockGenerator implements Runnable {
    private CountDownLatch mStartedSignal;
    private CountDownLatch mRenderedSignal;
    private AVSyncInfo mSyncInfo;
    private IInterval mInterval;
    private long mStartTimeUs;
    private PreviewPlayer.PreviewListener mPreviewListener;

    // Playback control
    private boolean mIsPaused;
    /**
     * Wall-clock milliseconds at the latest pause(); resume() measures the pause from here.
     */
    private long mPauseStartTime;
    /**
     * Total milliseconds spent paused across all pause/resume pairs, in wall-clock time; the loop
     * copies it under the lock after each wait.
     */
    private long mPausedDuration;

    DummyAudioClockGenerator(CountDownLatch startedSignal,
                                    CountDownLatch renderedSignal,
                                    AVSyncInfo syncInfo,
                                    IInterval interval,
                                    long startTimeUs, PreviewPlayer.PreviewListener previewListener) {
        mStartedSignal = startedSignal;
        mRenderedSignal = renderedSignal;
        mSyncInfo = syncInfo;
        mInterval = interval;
        mStartTimeUs = startTimeUs;
        mPreviewListener = previewListener;
    }

    /**
     * The loop sees the flag only after its current 5 ms sleep, so one more position update can
     * follow a pause.
     */
    synchronized void pause() {
        mIsPaused = true;
        mPauseStartTime = System.currentTimeMillis();
        if (mPreviewListener != null) {
            mPreviewListener.onPreviewPaused();
        }
    }

    synchronized void resume() {
        // Example: paused at 10,000 ms and resumed at 12,500 ms adds 2,500 ms, which later
        // positions subtract; notifyAll wakes the loop blocked in doRun.
        mPausedDuration += System.currentTimeMillis() - mPauseStartTime;
        mIsPaused = false;
        notifyAll();
        if (mPreviewListener != null) {
            mPreviewListener.onPreviewResumed();
        }
    }

    @Override
    public void run() {
        try {
            if (mStartedSignal != null) {
                // Counted down before doRun so a thread waiting on the latch can continue as soon
                // as the clock starts.
                mStartedSignal.countDown();
            }
            doRun();
        } catch (Throwable e) {
            LogUtil.printStackTrace(e);
        } finally {
            if (mRenderedSignal != null) {
                // In finally, so the latch is released even when doRun throws.
                mRenderedSignal.countDown();
            }
        }
    }

    private void doRun() {
        long startTime = System.currentTimeMillis();
        if (mPreviewListener != null) {
            mPreviewListener.onPreviewStarted();
        }
        long pausedDuration = 0;
        while (!Thread.currentThread().isInterrupted()) {
            // Example: started at 1,000 ms, now 3,000 ms, paused 500 ms, start offset 2,000,000 µs
            // gives (3000-1000-500)*1000+2,000,000 = 3,500,000 µs.
            long pts = (System.currentTimeMillis() - startTime - pausedDuration) * 1000
                    + mStartTimeUs;
            // AVSyncInfo gets the raw clock position; pts is then replaced by the interval-mapped
            // value that is used only for progress and the end check.
            mSyncInfo.updatePosition(pts);
            pts = mInterval.getOriginalTimeInterpolation(pts) + mInterval.getInBoundary().timeUs;
            if (mPreviewListener != null) {
                mPreviewListener.onPreviewProgress(pts);
            }
            if (pts >= mInterval.getOutBoundary().timeUs) {
                break;
            }
            try {
                // The 5 ms sleep caps updates at about 200 per second; an interrupt here or in
                // wait ends the loop, and onPreviewFinished still runs.
                Thread.sleep(5);
                synchronized (this) {
                    while (mIsPaused) {
                        wait();
                    }
                    // Read under the lock after any pause has ended, so the next position
                    // subtracts the full paused time.
                    pausedDuration = mPausedDuration;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        if (mPreviewListener != null) {
            mPreviewListener.onPreviewFinished();
        }
    }
}
