/*
 * Moves samples from a MediaExtractor into a decoder's input buffers on its own thread, bracketed
 * by start and done latches, with the done latch released in finally. When the samples run out, or
 * the thread is interrupted right after a read, the buffer queued last carries end-of-stream.
 */
package com.velnenor.moviecreator.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.velnenor.moviecreator.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class FillDecoderInputBufferTask implements Runnable {

    private MediaExtractor mExtractor;
    private MediaCodec mDecoder;

    private CountDownLatch mStartedSignal;
    private CountDownLatch mDoneSignal;

    public FillDecoderInputBufferTask(MediaExtractor extractor, MediaCodec decoder,
                                      CountDownLatch startedSignal,
                                      CountDownLatch doneSignal) {
        mExtractor = extractor;
        mDecoder = decoder;
        mStartedSignal = startedSignal;
        mDoneSignal = doneSignal;
    }

    @Override
    public void run() {
        try {
            if (mStartedSignal != null) {
                mStartedSignal.countDown();
            }
            doRun();

        } catch (Throwable e) {
            LogUtil.printStackTrace(e);

        } finally {
            if (mDoneSignal != null) {
                mDoneSignal.countDown();
            }
        }
    }

    private void doRun() {
        boolean eos = false;
        ByteBuffer[] inputBuffers = MediaCodecUtils.getInputBuffers(mDecoder);
        while (!eos && !Thread.currentThread().isInterrupted()) {
            // Waits up to 250 ms for a free input buffer.
            int inputBufferIndex = mDecoder.dequeueInputBuffer(250_000);
            // Any negative status other than INFO_TRY_AGAIN_LATER is passed on as an index.
            if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                ByteBuffer inbuffer =
                        MediaCodecUtils.getInputBuffer(mDecoder, inputBuffers, inputBufferIndex);
                int data_size = mExtractor.readSampleData(inbuffer, 0);
                long pts = mExtractor.getSampleTime();

                // A negative size means the extractor has no more samples, so an empty buffer with
                // time 0 and the end-of-stream flag is queued.
                if (data_size < 0) {
                    data_size = 0;
                    pts = 0;
                    eos = true;
                } else if (Thread.currentThread().isInterrupted()) {
                    eos = true;
                }

                int flags = 0;
                if (eos) {
                    flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                mDecoder.queueInputBuffer(inputBufferIndex, 0, data_size, pts, flags);

                // Moves to the next sample only after the current one has been queued.
                mExtractor.advance();

            } else if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        mDecoder = null;
    }
}
