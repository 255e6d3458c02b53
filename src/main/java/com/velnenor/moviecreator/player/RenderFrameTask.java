/*
 * Drains decoded video frames from a MediaCodec on its own thread and decides for each one whether
 * to render it, pacing the shown frames against AVSyncInfo. Each frame's timestamp is made
 * relative to the interval's in boundary and mapped through the interval. A frame that falls
 * inside the range waits until the clock reaches that time, then is released with rendering on.
 * With a start offset, advanceTo first drops earlier frames and shows the first one at or past the
 * offset without waiting. The loop ends on the end-of-stream flag, when the mapped time reaches
 * the presentation duration, or on interrupt; the listener hears about every frame and gets one
 * final call.
 */
package com.velnenor.moviecreator.player;

import android.media.MediaCodec;

import com.velnenor.moviecreator.codec.MediaCodecUtils;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.util.LogUtil;

import java.util.concurrent.CountDownLatch;

public class RenderFrameTask implements Runnable{
    private IInterval mInterval;
    private CountDownLatch mStartedSignal;
    private RenderFrameTask.RenderFrameTaskListener mListener;
    private AVSyncInfo mSyncInfo;
    private MediaCodec mVideoDecoder;
    private PreviewPlayer.PreviewListener mPreviewListener = null;
    /**
     * Offset in mapped presentation time; the shorter constructor passes 0, which skips advanceTo.
     */
    private long mStartTimeUs;

    public RenderFrameTask(IInterval interval,
                           CountDownLatch startedSignal,
                           RenderFrameTask.RenderFrameTaskListener listener,
                           AVSyncInfo syncInfo, MediaCodec videoDecoder,
                           PreviewPlayer.PreviewListener previewListener) {
        this(interval, 0, startedSignal, listener, syncInfo,
                videoDecoder, previewListener);
    }

    public RenderFrameTask(IInterval interval,
                           long startTimeUs,
                           CountDownLatch startedSignal,
                           RenderFrameTask.RenderFrameTaskListener listener,
                           AVSyncInfo syncInfo, MediaCodec videoDecoder,
                           PreviewPlayer.PreviewListener previewListener) {
        mInterval = interval;
        mStartedSignal = startedSignal;
        mListener = listener;
        mVideoDecoder = videoDecoder;
        mSyncInfo = syncInfo;
        mPreviewListener = previewListener;
        mStartTimeUs = startTimeUs;
    }

    @Override
    public void run() {
        try {
            if (mStartedSignal != null)
                mStartedSignal.countDown();

            doRun();
        } catch (Throwable e) {
            LogUtil.printStackTrace(e);
        } finally {
            if (mListener != null) {
                // In finally, so onFinished is reported even when doRun throws or returns early.
                mListener.onFinished();
            }
        }
    }

    /**
     * Returns true after rendering the first frame whose mapped time lies in [startTimeUs,
     * duration]; earlier frames are released unrendered. Returns false on end of stream, on
     * reaching the duration, or on interrupt.
     */
    private boolean advanceTo(long startTimeUs) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (!Thread.currentThread().isInterrupted()) {
            // A 250,000 µs timeout means the interrupt flag is checked at least every quarter
            // second.
            int outputIndex = mVideoDecoder.dequeueOutputBuffer(bufferInfo, 250000);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            } else if (outputIndex < 0) {
                MediaCodecUtils.isOutputBuffersChanged(outputIndex);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                }
            } else {
                // Example: a frame at 5,300,000 µs with the in boundary at 5,000,000 µs passes
                // 300,000 µs to the interval mapping.
                long videoRelativePTS = mInterval.getPresentationTimeInterpolation(
                        bufferInfo.presentationTimeUs - mInterval.getInBoundary().timeUs);
                if (videoRelativePTS >= startTimeUs
                        && videoRelativePTS <= mInterval.getPresentationDuration()) {
                    if (mListener != null) {
                        mListener.onRender(true);
                    }
                    mVideoDecoder.releaseOutputBuffer(outputIndex, true);
                    // The first frame at the offset is shown at once, without waiting on the
                    // clock.
                    return true;
                } else if (videoRelativePTS > mInterval.getPresentationDuration()) {
                    if (mListener != null) {
                        mListener.onRender(true);
                    }
                    mVideoDecoder.releaseOutputBuffer(outputIndex, true);
                } else {
                    if (mListener != null) {
                        mListener.onRender(false);
                    }
                    mVideoDecoder.releaseOutputBuffer(outputIndex, false);
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        || videoRelativePTS >= mInterval.getPresentationDuration()) {
                    if (mPreviewListener != null) {
                        mPreviewListener.onPreviewProgress(mInterval.getOutBoundary().timeUs);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    private void doRun() {
        if (mStartTimeUs > 0) {
            // If no frame at or past the offset was found, the main loop never runs; onFinished
            // still follows from run().
            boolean hasNext = advanceTo(mStartTimeUs);
            if (!hasNext) {
                mVideoDecoder = null;
                return;
            }
        }

        // Mapped time of the first frame at or past the offset, -1 until seen; with an offset it
        // is added to the duration as the upper bound for present.
        long skipTimeUs = -1;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (!Thread.currentThread().isInterrupted()) {
            int outputIndex = mVideoDecoder.dequeueOutputBuffer(bufferInfo, 250000);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            } else if (outputIndex < 0) {
                MediaCodecUtils.isOutputBuffersChanged(outputIndex);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                }
            } else {
                long videoRelativePTS = mInterval.getPresentationTimeInterpolation(
                        bufferInfo.presentationTimeUs - mInterval.getInBoundary().timeUs);
                if (skipTimeUs < 0 && videoRelativePTS >= mStartTimeUs) {
                    skipTimeUs = videoRelativePTS;
                }
                // With a start offset, the duration counts from the first shown frame.
                boolean present = (videoRelativePTS >= mStartTimeUs)
                        && videoRelativePTS
                        <= mInterval.getPresentationDuration() + (mStartTimeUs > 0 ? skipTimeUs : 0);

                if (mInterval.getPresentationDuration() > 0 && present) {
                    try {
                        // Blocks until the clock position reaches this frame's time; a clock set
                        // to Long.MAX_VALUE at the end releases it at once. An interrupt drops the
                        // frame and restores the flag, so the loop exits after releasing the
                        // buffer.
                        mSyncInfo.waitUntil(videoRelativePTS);
                    } catch (InterruptedException e) {
                        present = false;
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // Reached when the duration is zero or the frame is outside the range. Such a
                    // frame is still rendered, without pacing, if its mapped time is positive and
                    // its raw timestamp is past the in boundary.
                    if (videoRelativePTS > 0 && bufferInfo.presentationTimeUs > mInterval.getInBoundary().timeUs) {
                        present = true;
                    }
                }
                if (mListener != null) {
                    mListener.onRender(present);
                }
                // Every dequeued buffer is handed back; the flag decides whether it is drawn or
                // discarded.
                mVideoDecoder.releaseOutputBuffer(outputIndex, present);
                // Ends on the decoder's end flag or once mapped time reaches the duration;
                // progress then jumps to the out boundary.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        || videoRelativePTS >= mInterval.getPresentationDuration()) {
                    if (mPreviewListener != null) {
                        mPreviewListener.onPreviewProgress(mInterval.getOutBoundary().timeUs);
                    }
                    break;
                }
            }
        }
        mVideoDecoder = null;
    }

    /**
     * onRender is called once for each dequeued frame with whether it was shown; onFinished is
     * called once when run ends.
     */
    public static interface RenderFrameTaskListener {
        public void onRender(boolean present);

        public void onFinished();

    }
}
