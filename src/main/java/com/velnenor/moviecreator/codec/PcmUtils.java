package com.velnenor.moviecreator.codec;

/**
 * Utils for PCM audio data manipulation.
 * Byte for Byte, LSB -> MSB.
 */
public class PcmUtils {
    /**
     * Separates interleaved 16bit PCM data into channels.
     * @param src source byte[].
     * @param channels must be 1 or 2.
     * @return separated streams, Left and Right for stereo, Left for mono.
     */
    public static int[][] separateChannels(byte[] src, int channels) {
        // Only mono and stereo are accepted. Any other count throws before any work is done.
        if (channels != 1 && channels != 2) {
            throw new IllegalArgumentException();
        }
        int sampleSize = 2 * channels;

        // This is bytes per channel, so halving it gives samples per channel. For example, 8
        // stereo bytes give 4, which is 2 samples each.
        int sizeOfaChannel = src.length / channels;
        int [] leftIntBuf = new int[sizeOfaChannel / 2]; // actually byte to int
        int [] rightIntBuf = null;

        if (channels == 1) {//mono
            for (int i = 0; i < src.length; i += 2) {
                // The high byte is sign-extended and the low byte masked to 0..255, so the result
                // lies in -32768..32767.
                leftIntBuf[i / 2] = (((int) src[i + 1]) << 8) | (((int) src[i]) & 0x000000ff);
            }
        } else { //stereo
            rightIntBuf = new int[sizeOfaChannel / 2]; // actually byte to int

            for (int i = 0; i < src.length; i += 2) {
                // With sampleSize 4, offsets 0, 4, 8... hold left samples and offsets 2, 6, 10...
                // hold right samples.
                if (i % sampleSize == 0) {
                    leftIntBuf[i / sampleSize] = (((int) src[i + 1]) << 8) | (((int) src[i]) & 0x000000ff);
                } else {
                    rightIntBuf[i / sampleSize] = (((int) src[i + 1]) << 8) | (((int) src[i]) & 0x000000ff);
                }
            }
        }
        return new int[][] {leftIntBuf, rightIntBuf};
    }

    /**
     * Interleaves channel samples into 16bit PCM data.
     * @param left left channel samples.
     * @param right right channel samples, or null for mono.
     * output
     *             byte[0]: L1 low byte
     *             byte[1]: L1 high byte
     *             byte[2]: R1 low byte
     *             byte[3]: R1 high byte
     *             byte[4]: L2 low byte
     *             ...
     *  if mono, do not output right channel.
     *             byte[0]: L1 low byte
     *             byte[1]: L1 high byte
     *             byte[2]: L2 low byte
     *             ...
     * @return byte[], format is Little Endian and Interleaved.
     *
     */
    public static byte[] mixChannels(int[] left, int[] right) {
        boolean mono = (right == null);
        // Stereo output is interleaved over left.length values, so right must hold at least that
        // many.
        byte[] ret = new byte[left.length * 2 + (mono ? 0 : right.length * 2)];
        for (int i = 0; i < left.length; i++) {
            if (mono) {
                ret[i * 2    ] = (byte)(left[i] & 0xff);
                ret[i * 2 + 1] = (byte)(left[i] >> 8);
            } else {
                ret[i * 4    ] = (byte)(left[i] & 0xff);
                ret[i * 4 + 1] = (byte)((left[i] >> 8) & 0xff);
                ret[i * 4 + 2] = (byte)(right[i] & 0xff);
                ret[i * 4 + 3] = (byte)((right[i] >> 8) & 0xff);
            }
        }
        return ret;
    }

    /**
     * Converts a little endian 16bit sample to int.
     *
     * @param low low byte of the sample
     * @param high high byte of the sample
     * @return the sample value, it is not normalized.
     */
    public static int convertOneSampleToInt(byte low, byte high) {
        // The shift sign-extends high while low is masked. For example, low 0x00 and high 0x80
        // give -32768.
        return ((high << 8) | (low & 0xff));
    }

    /**
     * output
     *             byte[outOffset    ]: LSByte
     *             byte[outOffset + 1]: MSByte
     */
    public static void convertIntToOneSample(int src, byte[] outBuf, int outOffset) {
        // Only the low 16 bits are kept, so values outside -32768..32767 wrap rather than clip.
        outBuf[outOffset    ] = (byte) (src & 0xff);
        outBuf[outOffset + 1] = (byte) ((src >> 8) & 0xff);
    }

    /**
     * Create new PCM audio data with its amplitude adjusted, applying coefficient.
     * @param original array
     * @param coefficient
     * @return newly created array
     */
    public static byte[] changeAmplitude(byte[] original, float coefficient) {
        // The length of original must be even, because an odd trailing byte makes original[i + 1]
        // throw.
        int samples = original.length;
        byte[] result = new byte[original.length];
        for (int i = 0; i < samples; i += 2) {
            int value = convertOneSampleToInt(original[i], original[i + 1]);
            // Clipped to the 16-bit range: 20000 with coefficient 2.0 becomes 32767.
            convertIntToOneSample(Math.max(Short.MIN_VALUE,
                    Math.min(Short.MAX_VALUE, (int) (value * coefficient))), result, i);
        }
        return result;
    }

}
