/*
 * Transforms one PCM chunk, given its format, buffer info and interval, returning the bytes to
 * encode instead.
 */
package com.velnenor.moviecreator.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.velnenor.moviecreator.interval.IInterval;

public interface PcmModifier {
    byte[] modifyPcm(byte[] audioBuf, MediaFormat mediaFormat, MediaCodec.BufferInfo info, IInterval interval);
}
