package com.velnenor.moviecreator.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.velnenor.moviecreator.interval.IInterval;

import java.util.Arrays;

/**
 * A simple implementation of {@link PcmModifier} for extending/shrinking PCM samples.
 *
 * Extends (shrinks) PCM samples by repeating the same sample or removing samples.
 * Each output sample is the average of the latest samples put for it, to smooth the repeated values.
 */
public class SimplePcmExtender implements PcmModifier {
    private BufferInfoDelegate mBufferInfoDelegate;
    /*
     * To keep the latest samples for averaging.
     */
    private IntRingBuffer mLeftQueue;
    private IntRingBuffer mRightQueue;

    public SimplePcmExtender() {
        // Each queue holds eight values per channel. The queues persist across calls, so averaging
        // carries over buffer boundaries.
        mLeftQueue = new IntRingBuffer(8);
        mRightQueue = new IntRingBuffer(8);
        mBufferInfoDelegate = new BufferInfoDelegate();
    }

    // Lets the access to BufferInfo be replaced.
    SimplePcmExtender(BufferInfoDelegate delegate) {
        this();
        mBufferInfoDelegate = delegate;
    }

    @Override
    public byte[] modifyPcm(byte[] src, MediaFormat srcFormat, MediaCodec.BufferInfo bufferInfo,
            IInterval timeMap) {
        int samplingRate = srcFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = srcFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        return modifyPcmImpl(src, samplingRate, channels, bufferInfo, timeMap);
    }

    byte[] modifyPcmImpl(byte[] src, int samplingRate, int channels,
            MediaCodec.BufferInfo bufferInfo, IInterval timeMap) {
        // presentationTimeUs is rewritten to the mapped time before the out-boundary check, so
        // even a dropped buffer carries the new time.
        long orgStartTime = mBufferInfoDelegate.getPresentationTimeUs(bufferInfo);
        long newStartTime = timeMap.getPresentationTimeInterpolation(orgStartTime - timeMap.getInBoundary().timeUs);
        mBufferInfoDelegate.updatePresentationTimeUs(bufferInfo, newStartTime);

        // If the destination of the mapping is outside of "out", we can just skip this mapping.
        if (orgStartTime >= timeMap.getOutBoundary().timeUs) {
            // A null return means the whole buffer starts at or beyond the out boundary.
            src = null;
        } else {

            int originalBufferLength = mBufferInfoDelegate.getBufferLength(bufferInfo);
            // This is whole microseconds per frame, truncated: 44100 Hz gives 22, not 22.68.
            long timeGapBetweenSamples = 1000000L / samplingRate;
            // The duration is frames times frame gap. For example, 4096 bytes of 16-bit stereo at
            // 44100 Hz give 4096 * 22 / 2 / 2 = 22528 us.
            long originalDuration =
                    originalBufferLength * timeGapBetweenSamples / channels / 2; //as its format is 16bit
            long newEndTime = timeMap
                    .getPresentationTimeInterpolation(orgStartTime + originalDuration - timeMap.getInBoundary().timeUs);
            long newDuration = newEndTime - newStartTime;

            // If this transition is no-op, skip it.
            float slowness = (float) newDuration / originalDuration;
            // A slowness of exactly 1 returns src unchanged. Otherwise frames are repeated or
            // dropped.
            if (slowness != 1) {
                // calculate this size.
                int outputBufferSize = Math.round(src.length * slowness);
                // The size is rounded up to a whole frame, so 1001 stereo bytes become 1004.
                if (outputBufferSize % (channels * 2) != 0) {
                    // the value of PCM 16bit * channel
                    outputBufferSize += (channels * 2) - (outputBufferSize % (channels * 2));
                }
                byte[] ret = new byte[outputBufferSize];

                int currentOutBufPos = 0;
                long nowOrgTime = orgStartTime;

                // Only whole frames are read, and a trailing partial frame is ignored.
                for (int i = 0; i <= src.length - channels * 2; i += channels * 2) {
                    // The time is advanced before mapping, so each source frame maps to the end of
                    // its own slot.
                    nowOrgTime += timeGapBetweenSamples;
                    // calculate presentationTime in new media
                    long nowPresentation = timeMap.getPresentationTimeInterpolation(nowOrgTime - timeMap.getInBoundary().timeUs) - newStartTime;
                    // Dividing before multiplying truncates to a whole frame, so positions stay
                    // frame aligned.
                    int nextOutBufPos = (int) (nowPresentation / timeGapBetweenSamples * 2 * channels);

                    int leftValue = PcmUtils.convertOneSampleToInt(src[i], src[i+1]);
                    int rightValue = 0;
                    if (channels == 2) {
                        rightValue = PcmUtils.convertOneSampleToInt(src[i+2], src[i+3]);
                    }

                    int diffPos = nextOutBufPos - currentOutBufPos;
                    // This is 0 when shrinking, which drops the frame, and above 1 when extending,
                    // which repeats it.
                    int outputSampleNum = diffPos / (channels * 2);
                    for (int j = 0; j < outputSampleNum; j++) {
                        // get the average of the latest samples
                        mLeftQueue.put(leftValue);
                        // Averaging over the last outputSampleNum puts smooths the step between
                        // repeated values.
                        int average = mLeftQueue.getAverageOfLatest(outputSampleNum);
                        PcmUtils.convertIntToOneSample(average, ret, currentOutBufPos + j * 2 * channels);

                        if (channels == 2) {
                            mRightQueue.put(rightValue);
                            average = mRightQueue.getAverageOfLatest(outputSampleNum);
                            PcmUtils.convertIntToOneSample(average, ret, currentOutBufPos + 2 + j * 2 * channels);
                        }
                    }
                    currentOutBufPos = nextOutBufPos;

                }
                //currentOutBufPos is actual length of output buffer
                src = Arrays.copyOf(ret, currentOutBufPos);
            }
        }
        return src;
    }


    /**
     * Ring buffer of the latest values for calculations of average.
     */
    private static class IntRingBuffer {
        // The array to hold inputs.
        private int[] mBuffer;
        // The position where the next input will be put.
        private int mPosition;
        // To know whether or not all the indices of the array are filled.
        private boolean mFilled;

        private IntRingBuffer(int size) {
            mBuffer = new int[size];
        }

        /**
         * After the first wrap, mFilled stays true and the oldest value is overwritten.
         */
        private void put(int value) {
            mBuffer[mPosition] = value;
            if (mPosition == mBuffer.length - 1) {
                mPosition = 0;
                mFilled = true;
            } else {
                mPosition += 1;
            }
        }

        // Get the average of the most latest values.
        // If this buffer does not have enough values, the sum of the available ones is divided by the count.
        private int getAverageOfLatest(int count) {
            int sum = 0;

            // Reading starts at the most recent value and walks backwards, wrapping only once the
            // buffer has been filled.
            int readingPosition = mPosition == 0 ? mBuffer.length - 1 : mPosition - 1;
            for (int i = 0; i < count; i++) {
                sum += mBuffer[readingPosition];
                if (readingPosition == 0) {
                    if (mFilled) {
                        readingPosition = mBuffer.length - 1;
                    } else {
                        // if specified count of values are not accumulated anyway,
                        // just divide the sum by the count.
                        break;
                    }
                } else {
                    readingPosition -= 1;
                }
            }
            // Callers pass count >= 1. An unfilled buffer still divides by count, so puts of 100
            // and 200 with count 4 give 75.
            return sum / count;
        }
    }

    /*
     * Proxy of BufferInfo access, so that it can be replaced.
     */
    static class BufferInfoDelegate {

        long getPresentationTimeUs(MediaCodec.BufferInfo bufferInfo) {
            return bufferInfo.presentationTimeUs;
        }

        int getBufferLength(MediaCodec.BufferInfo bufferInfo) {
            return bufferInfo.size;
        }

        void updatePresentationTimeUs(MediaCodec.BufferInfo bufferInfo, long presentationTimeUs) {
            bufferInfo.presentationTimeUs = presentationTimeUs;
        }
    }
}
