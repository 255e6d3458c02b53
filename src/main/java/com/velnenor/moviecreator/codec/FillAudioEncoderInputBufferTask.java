/*
 * Feeds PCM audio into a MediaCodec encoder. The PcmHandler callbacks handlePcm and onEos produce
 * into a bounded queue, and run consumes it. handlePcm passes each chunk through the PcmModifier
 * and queues a copy, while onEos queues a marker with null data. run counts down the start latch
 * and copies queued chunks into encoder input buffers, advancing each slice's presentation time by
 * its byte count. It stops once the end marker reaches the encoder or the thread is interrupted,
 * and counts down the done latch in finally.
 */
package com.velnenor.moviecreator.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class FillAudioEncoderInputBufferTask implements Runnable, PullAudioOutputTask.PcmHandler {

    private MediaCodec mEncoder;
    private IInterval mInterval;
    private PcmModifier mPcmModifier;
    private MediaFormat mOutputFormat;
    private CountDownLatch mStartedSignal;
    private CountDownLatch mDoneSignal;
    /**
     * Holds at most five chunks, so put in handlePcm blocks the producer while the encoder side is
     * behind.
     */
    private BlockingQueue<PcmBufferInfo> mBlockingQueue = new LinkedBlockingQueue<>(5);

    public FillAudioEncoderInputBufferTask(MediaCodec encoder, IInterval interval,
                                           PcmModifier pcmModifier, MediaFormat mediaFormat,
                                           CountDownLatch startedSignal,
                                           CountDownLatch doneSignal) {
        mEncoder = encoder;
        mInterval = interval;
        mPcmModifier = pcmModifier;
        mOutputFormat = mediaFormat;
        mStartedSignal = startedSignal;
        mDoneSignal = doneSignal;
    }

    @Override
    public void run() {
        try {
            // Counted down before any work, so a thread waiting on the start latch knows this task
            // is running. The done latch in finally is released even after a Throwable has been
            // logged.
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
        ByteBuffer[] inputBuffers = MediaCodecUtils.getInputBuffers(mEncoder);
        while (!eos && !canceled()) {
            PcmBufferInfo info = null;
            try {
                // Blocks until a chunk arrives; an interrupt while waiting ends the task without
                // queuing end-of-stream to the encoder.
                info = mBlockingQueue.take();
            } catch (InterruptedException e) {
                return;
            }

            MediaCodec.BufferInfo bufferInfo = info.mInfo;
            // The last item is passed on before the loop stops, so its data or its end-of-stream
            // flag still reaches the encoder.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) ==
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM || info.mBuf == null) {
                eos = true;
            }

            // 250_000 µs is a 250 ms wait for each dequeue attempt.
            boolean success = fillEncoderInputBuffer(info.mBuf, info.mInfo,
                    inputBuffers, 250_000);

            if (!success) {
                break;
            }
        }
    }

    private boolean fillEncoderInputBuffer(byte[] rawdata,
                                           MediaCodec.BufferInfo rawdataBufferInfo,
                                           ByteBuffer[] encoderInputBuffers,
                                           long timeoutUs) {

        long presentationTimeUs = rawdataBufferInfo.presentationTimeUs;
        int flags = rawdataBufferInfo.flags;
        int written = 0;

        // Microseconds per byte of 16-bit PCM
        final double timeMultiplier = ((1000000.0 / (2 * mOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))) / mOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // Runs until every byte is written. With null data it runs until one input buffer is
        // obtained to carry the end-of-stream flag, and a negative index such as a timeout simply
        // retries.
        while (rawdata == null || written < rawdata.length) {
            if (canceled()) {
                break;
            }
            int inputBufferIndex = mEncoder.dequeueInputBuffer(timeoutUs);
            if (inputBufferIndex >= 0) {
                int size = 0;
                ByteBuffer inbuffer =
                        MediaCodecUtils.getInputBuffer(mEncoder, encoderInputBuffers, inputBufferIndex);
                if (rawdata != null) {
                    int limit = inbuffer.limit();
                    ((Buffer) inbuffer).position(0);
                    inbuffer.put(rawdata, written, Math.min(limit, rawdata.length - written));
                    size = inbuffer.position();
                    written += size;
                } else {
                    flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                // Offset is always 0, and the flags come from the source chunk, with end-of-stream
                // added for null data.
                mEncoder.queueInputBuffer(inputBufferIndex, 0, size, presentationTimeUs, flags);
                if (rawdata == null) {
                    break;
                }
                // Example: 44100 Hz stereo gives 1e6 / 176400 ≈ 5.669 µs per byte, so a 4096-byte
                // slice moves the next slice's time forward by 23219 µs.
                presentationTimeUs += (long) (size * timeMultiplier);
            }
        }
        return true;
    }

    @Override
    public void formatChanged(MediaFormat mediaFormat) {

    }

    @Override
    public void onOutputStarted(long timeUs) {

    }

    @Override
    public void handlePcm(byte[] audioBuf, MediaCodec.BufferInfo info) {
        // The modifier receives a fresh BufferInfo rather than the caller's object, and
        // PcmBufferInfo copies its values again when queued.
        MediaCodec.BufferInfo newinfo = new MediaCodec.BufferInfo();
        newinfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        byte[] modifiedPcm = mPcmModifier.modifyPcm(audioBuf, mOutputFormat, newinfo, mInterval);
        try {
            // Blocks while the queue is full; if interrupted, the chunk is dropped and the
            // interrupt flag is set again for the caller.
            mBlockingQueue.put(new PcmBufferInfo(modifiedPcm, newinfo));
        } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onEos(MediaCodec.BufferInfo info) {
        try {
            // Null data is the end marker that doRun checks for.
            mBlockingQueue.put(new PcmBufferInfo(null, info));
        } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Whether the current thread has been interrupted.
     *
     * @return result
     */
    private static boolean canceled() {
        // Cancellation works by interrupting the thread that runs this task.
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Takes a snapshot of the BufferInfo values and keeps a reference to the PCM array, so a later
     * change to the caller's BufferInfo does not alter the queued entry.
     */
    private static class PcmBufferInfo {
        private byte[] mBuf;
        private MediaCodec.BufferInfo mInfo;

        private PcmBufferInfo(byte[] buf, MediaCodec.BufferInfo info) {
            mInfo = new MediaCodec.BufferInfo();
            mBuf = buf;
            mInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        }
    }

}
