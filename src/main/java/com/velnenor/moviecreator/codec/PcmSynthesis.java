package com.velnenor.moviecreator.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.velnenor.moviecreator.util.LogUtil;

/**
 * This class provides the functionality to synthesize two input PCM data into a
 * stereo PCM data.
 */
public class PcmSynthesis {

    private static final String TAG = PcmSynthesis.class.getSimpleName();
    private static final int CHANNEL_STEREO = 2;
    /**
     * A type of movie audio.
     */
    public static final String TYPE_MOVIE_AUDIO = "TYPE_MOVIE_AUDIO";

    /**
     * A type of BGM audio.
     */
    public static final String TYPE_AUDIO_BGM = "TYPE_AUDIO_BGM";

    private MediaFormat mMediaFormat;
    private MediaFormat mMediaFormatForBGM;

    /**
     * Bytes left over from the longer input of the previous call. They are put in front of the
     * next input, so no audio is dropped between calls.
     */
    private byte[] mPreviousAudioData = new byte[0];
    private byte[] mPreviousAudioDataForBGM = new byte[0];

    /**
     * Sets a format of audio.
     *
     * @param format Format of de-multiplexed audio.
     * @param type audio type.
     */
    public void formatChanged(MediaFormat format, String type) {
        // Any type other than the two constants is only logged. Both formats must be set before
        // synthesizePcmData is called, because it reads the channel count of each.
        if (TYPE_MOVIE_AUDIO.equals(type)) {
            mMediaFormat = format;
        } else if (TYPE_AUDIO_BGM.equals(type)) {
            mMediaFormatForBGM = format;
        }
        LogUtil.logD(TAG, "formatChanged type=" + type + ",format=" + format.toString());
    }

    /**
     * Synthesizes two de-multiplexed raw audio. Synthesized raw audio will be
     * played with both of two input raw audio.
     *
     * @param audioBufferInfo The de-multiplexed audio buffer information (movie audio).
     * @param audioBufferInfoForBGM The de-multiplexed audio buffer information
     *            (BGM).
     * @return The raw synthesized PCM data.
     */
    public byte[] synthesizePcmData(AudioBufferInfo audioBufferInfo,
            AudioBufferInfo audioBufferInfoForBGM) {

        // Leftover bytes go first, so the carried-over audio stays ahead of the new buffer in
        // time.
        byte[] data = addArray(mPreviousAudioData, audioBufferInfo.getAudioBuf());
        byte[] dataBGM = addArray(mPreviousAudioDataForBGM, audioBufferInfoForBGM.getAudioBuf());
        int channels = mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int channelsBGM = mMediaFormatForBGM.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // These counts are bytes per channel, which is twice the frame count, so they compare
        // across inputs with different channel counts. Example: a 4000 byte stereo movie buffer
        // gives 2000, and a 1500 byte mono BGM buffer gives 1500.
        int samples = data.length / channels;
        int samplesBGM = dataBGM.length / channelsBGM;
        // length of output buffer should be as length of
        // shortest buffer among two.
        int minSamples = 0;
        // Only the longer input keeps a remainder, and the shorter one is used up. In the example
        // minSamples is 1500, the BGM is used up, and the movie keeps bytes 3000 to 3999 (1000
        // bytes) for the next call.
        if (samples <= samplesBGM) {
            minSamples = samples;
            mPreviousAudioData = new byte[0];
            int pos = minSamples * channelsBGM;
            mPreviousAudioDataForBGM = arrayCopy(dataBGM, pos, dataBGM.length - pos);
        } else {
            minSamples = samplesBGM;
            int pos = minSamples * channels;
            mPreviousAudioData = arrayCopy(data, pos, data.length - pos);
            mPreviousAudioDataForBGM = new byte[0];
        }
        // Output is always 16-bit stereo of minSamples * 2 bytes: 3000 bytes (750 frames) in the
        // example.
        byte[] modifiedByte = new byte[minSamples * CHANNEL_STEREO];

        int i = 0;
        int j = 0;
        int k = 0;

        // Each pass reads one frame from each input and writes one stereo frame. A mono input is
        // copied to both sides, and other channel counts leave the right value at 0.
        while (i < minSamples * channels) {
            int leftValue = PcmUtils.convertOneSampleToInt(data[i], data[i + 1]);
            int rightValue = 0;
            if (channels == CHANNEL_STEREO) {
                rightValue = PcmUtils.convertOneSampleToInt(data[i + 2], data[i + 3]);
            } else if (channels == 1) {// mono
                rightValue = leftValue;
            }
            int leftValueBGM = PcmUtils.convertOneSampleToInt(dataBGM[j], dataBGM[j + 1]);

            int rightValueBGM = 0;
            if (channelsBGM == CHANNEL_STEREO) {
                rightValueBGM = PcmUtils.convertOneSampleToInt(dataBGM[j + 2], dataBGM[j + 3]);
            } else if (channelsBGM == 1) {// mono
                rightValueBGM = leftValueBGM;
            }
            // compute average of two sample
            int newLeftValue = (leftValue + leftValueBGM) / 2;
            int newRightValue = (rightValue + rightValueBGM) / 2;

            // Halving the sum of two 16-bit values keeps the result in -32768..32767, so no
            // clipping is needed. Each input ends up at half level.
            PcmUtils.convertIntToOneSample(newLeftValue, modifiedByte, k);
            PcmUtils.convertIntToOneSample(newRightValue, modifiedByte, k + 2);

            // i and j advance by one frame of their own input (2 bytes per channel), while k
            // always advances by one stereo frame.
            i += (2 * channels);
            j += (2 * channelsBGM);
            k += 4;
        }

        return modifiedByte;
    }

    private byte[] arrayCopy(Object src, int srcPos, int length) {
        byte[] array = new byte[length];
        System.arraycopy(src, srcPos, array, 0, length);
        return array;
    }

    private byte[] addArray(byte[] arrayA, byte[] arrayB) {
        byte[] array = new byte[arrayA.length + arrayB.length];
        System.arraycopy(arrayA, 0, array, 0, arrayA.length);
        System.arraycopy(arrayB, 0, array, arrayA.length, arrayB.length);
        return array;
    }

    /**
     * Contains information of de-multiplexed audio.
     */
    public static class AudioBufferInfo {
        private byte[] mAudioBuf;
        private MediaCodec.BufferInfo mBufferInfo;

        /**
         * Create audio buffer info.
         *
         * @param audioBuf the audio data.
         * @param bufferInfo information of buffer.
         */
        public AudioBufferInfo(byte[] audioBuf, MediaCodec.BufferInfo bufferInfo) {
            // The array is copied here and again on each get, so the caller's array and any
            // returned array never share contents with this object.
            mAudioBuf = audioBuf.clone(); // shallow copy
            mBufferInfo = bufferInfo;
        }

        /**
         * Gets the audio data.
         *
         * @return The audio buffer.
         */
        public byte[] getAudioBuf() {
            return mAudioBuf.clone(); // shallow copy
        }

        /**
         * Gets the buffer information.
         *
         * @return The buffer information.
         */
        public MediaCodec.BufferInfo getBufferInfo() {
            return mBufferInfo;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();

            buffer.append("\n" + this.getClass().getName() + "\n");
            buffer.append("[+" + "\n");
            buffer.append("mAudioBuf=" + mAudioBuf.length + "\n");
            buffer.append("mBufferInfo.presentationTimeUs=" + mBufferInfo.presentationTimeUs + "\n");
            buffer.append("mBufferInfo.size=" + mBufferInfo.size + "\n");
            buffer.append("]+" + "\n");

            return buffer.toString();
        }
    }

}
