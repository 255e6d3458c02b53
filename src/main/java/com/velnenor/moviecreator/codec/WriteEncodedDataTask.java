package com.velnenor.moviecreator.codec;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import com.velnenor.moviecreator.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Writes the output of an encoder to a media muxer.
 */
public class WriteEncodedDataTask implements Runnable {

    private MediaMuxer mMuxer;
    private CountDownLatch mStartedSignal;
    private MediaCodec mEncoder;
    private final int mMuxerIndex;
    private CountDownLatch mDoneSignal;
    private OnSampleWrittenListener mListener;

    /**
     * This interface is used by {@link WriteEncodedDataTask}.
     * Each method in this interface will be invoked on other thread of the main-thread.
     */
    public interface OnSampleWrittenListener {
        /**
         * Notifies that encoded data is written to muxer.
         * @param presentationTimeUs PresentationTimeUs of the sample written to muxer.
         */
        void onSampleWritten(long presentationTimeUs);
    }

    /**
     * @param muxer The underlying media muxer
     * @param muxerIndex The track id in the muxer that we should send our samples to
     * @param encoder The encoder whose output is written
     * @param startedSignal Latch used for indicating that this task has started
     * @param doneSignal Latch used for indicating completion of this task
     * @param listener {@link WriteEncodedDataTask.OnSampleWrittenListener} for listening callback.
     */
    public WriteEncodedDataTask(MediaMuxer muxer, int muxerIndex,
                                MediaCodec encoder, CountDownLatch startedSignal,
                                CountDownLatch doneSignal, OnSampleWrittenListener listener) {
        mMuxer = muxer;
        mMuxerIndex = muxerIndex;
        mEncoder = encoder;
        mStartedSignal = startedSignal;
        mDoneSignal = doneSignal;
        mListener = listener;
    }

    @Override
    public void run() {
        // doneSignal is counted down in finally, so a waiting thread is released even when doRun
        // throws. Throwables are logged and not rethrown.
        try {
            if (mStartedSignal != null) {
                mStartedSignal.countDown();
            }
            doRun();
        } catch (Throwable th) {
            LogUtil.printStackTrace(th);
        } finally {
            if(mDoneSignal != null) {
                mDoneSignal.countDown();
            }
        }
    }

    private void doRun() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean eos = false;
        long last = -1;

        while (!eos && !canceled()) {
            // The 250 ms timeout bounds how long an interrupt can go unnoticed while the encoder
            // has no output.
            int res = mEncoder.dequeueOutputBuffer(info, 250000L);

            switch (res) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                if(canceled()) {
                    eos = true;
                }
                continue;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                mEncoder.getOutputFormat();
                continue;
            // This is ignored because each buffer is fetched by index with getOutputBuffer.
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                continue;
            default:
                if (res < 0) {
                    continue;
                }
            }

            // A buffer whose flags equal exactly CODEC_CONFIG is written whatever its time and
            // leaves last as it is. Any other buffer at or before last is dropped.
            ByteBuffer outbuffer = mEncoder.getOutputBuffer(res);
            /*
             * we only write the buffers that are following after the previous one,
             * or the config info only buffer
             */
            if (last < info.presentationTimeUs || info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                mMuxer.writeSampleData(mMuxerIndex, outbuffer, info);
                if (info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    last = info.presentationTimeUs;
                }
                if(mListener != null) {
                    mListener.onSampleWritten(last);
                }
            }
            // The buffer is released whether or not it was written, so every dequeued buffer goes
            // back to the encoder.
            mEncoder.releaseOutputBuffer(res, false);

            // The end-of-stream buffer is still written and released before the loop stops.
            if(canceled() || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                eos = true;
            }
        }
    }

    /**
     * isInterrupted does not clear the flag, so every later check also sees the cancellation.
     */
    private static boolean canceled() {
        return Thread.currentThread().isInterrupted();
    }
}
