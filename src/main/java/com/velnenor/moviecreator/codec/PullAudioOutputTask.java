package com.velnenor.moviecreator.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.velnenor.moviecreator.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Pulls decoded PCM data from an audio decoder and passes it to a {@link PcmHandler}.
 */
public class PullAudioOutputTask implements Runnable {
    private CountDownLatch mStartedSignal;
    private CountDownLatch mRenderedSignal;
    private MediaCodec mAudioDecoder;

    private final PcmHandler mPcmHandler;

    private long mOriginalStartTime = -1;

    /**
     * This interface is used by
     * {@link PullAudioOutputTask}. Each methods in
     * this interface will be invoked on other thread of the main-thread.
     */
    public interface PcmHandler {
        /**
         * It will be invoked when the output format of the audio changes.
         *
         * @param audioFormat format of the audio.
         */
        void formatChanged(MediaFormat audioFormat);

        /**
         * Returns rendered PCM data. You can process PCM data here.
         *
         * @param audioBuffer The rendered PCM data.
         * @param bufferInfo information of the PCM data.
         */
        void handlePcm(byte[] audioBuffer, MediaCodec.BufferInfo bufferInfo);

        /**
         * It will be invoked then returns end of stream.
         */
        void onEos(MediaCodec.BufferInfo bufferInfo);

        /**
         * notify the start time of de-multiplexed audio buffer.
         * @param originalStartTime the start time of de-multiplexed audio buffer
         */
        void onOutputStarted(long originalStartTime);
    }

    /**
     * Create an audio output thread that will output using the specified audio
     * decoder.
     *
     * @param startedSignal Latch used to indicate output has started.
     * @param renderedSignal Latch used to indicated rendering is completed.
     * @param audioDecoder the audio decoder
     * @param pcmHandler Interface that can be used for rendering PCM data.
     */
    public PullAudioOutputTask(CountDownLatch startedSignal, CountDownLatch renderedSignal,
            MediaCodec audioDecoder, PcmHandler pcmHandler) {
        mStartedSignal = startedSignal;
        mAudioDecoder = audioDecoder;
        mRenderedSignal = renderedSignal;
        mPcmHandler = pcmHandler;
    }

    @Override
    public void run() {
        // startedSignal is counted down before any decoding. renderedSignal is counted down in
        // finally, so waiters are released even when doRun throws. Throwables are logged and not
        // rethrown.
        try {
            if (mStartedSignal != null) {
                mStartedSignal.countDown();
            }

            doRun();
        } catch (Throwable th) {
            LogUtil.printStackTrace(th);
        } finally {
            if (mRenderedSignal != null) {
                mRenderedSignal.countDown();
            }
        }
    }

    private void doRun() {
        ByteBuffer[] outputBuffers = MediaCodecUtils.getOutputBuffers(mAudioDecoder);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (!Thread.currentThread().isInterrupted()) {
            // The 250 ms timeout means the interrupt flag is checked at least that often while the
            // decoder has no output.
            int res = mAudioDecoder.dequeueOutputBuffer(info, 250000L);
            if (res < 0) {
                if (MediaCodecUtils.isOutputBuffersChanged(res)) {
                    outputBuffers = MediaCodecUtils.getOutputBuffers(mAudioDecoder);
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (mPcmHandler != null) {
                        mPcmHandler.formatChanged(mAudioDecoder.getOutputFormat());
                    }
                }
                // Negative results carry no data, and the try-again case simply loops.
                continue;
            }
            // This is set once, from the first dequeued data buffer, and never from a format or
            // buffers-changed event.
            if (mOriginalStartTime < 0 && mPcmHandler != null) {
                mOriginalStartTime = info.presentationTimeUs;
                mPcmHandler.onOutputStarted(mOriginalStartTime);
            }

            ByteBuffer audioBuf = MediaCodecUtils.getOutputBuffer(mAudioDecoder, outputBuffers, res);

            // The data is copied out because the buffer goes back to the codec when it is released
            // below.
            byte[] audioBuffer = new byte[info.size];
            ((Buffer) audioBuf).position(info.offset);
            audioBuf.get(audioBuffer, 0, info.size);

            // Empty buffers, such as a bare end-of-stream buffer, are not passed on, and nothing
            // is handed over once the thread is interrupted.
            if (mPcmHandler != null && info.size > 0 && !Thread.currentThread().isInterrupted()) {
                mPcmHandler.handlePcm(audioBuffer, info);
            }

            // The buffer is released before the end-of-stream check, so the last buffer is also
            // returned to the codec.
            mAudioDecoder.releaseOutputBuffer(res, false);

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
            ((Buffer) audioBuf).clear();
        }

        // info still holds the last dequeued buffer, normally the one flagged end of stream. onEos
        // is skipped when the loop ended by interruption.
        if (mPcmHandler != null && !Thread.currentThread().isInterrupted()) {
            mPcmHandler.onEos(info);
        }

        mAudioDecoder = null;
    }
}
