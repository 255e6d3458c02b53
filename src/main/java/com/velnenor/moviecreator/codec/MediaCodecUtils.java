/*
 * Hides the API split in MediaCodec buffer access. Below Lollipop, callers fetch the buffer arrays
 * once through getInputBuffers or getOutputBuffers and index into them. On Lollipop and later
 * those methods return null, and the per-index getters ask the codec directly, so callers pass
 * whatever array they received, null included.
 */
package com.velnenor.moviecreator.codec;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

public class MediaCodecUtils {
    /**
     * The output-buffers-changed status only matters before Lollipop, when the cached output array
     * must be fetched again; on later versions this returns false for any status.
     */
    public static boolean isOutputBuffersChanged(int status) {
        boolean result = false;
        if (isLessThanLollipop()) {
            if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                result = true;
            }
        }
        return result;
    }

    public static ByteBuffer getInputBuffer(MediaCodec codec,
                                            ByteBuffer[] inputBuffers,
                                            int inputBufferIndex) {
        ByteBuffer inputBuffer;
        if (isLessThanLollipop()) {
            // On older versions the array is required, and a null one fails at once with a named
            // NullPointerException.
            if (inputBuffers == null) {
                throw new NullPointerException("inputBuffers is null.");
            }
            inputBuffer = inputBuffers[inputBufferIndex];
        } else {
            inputBuffer = codec.getInputBuffer(inputBufferIndex);
        }
        return inputBuffer;
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec,
                                             ByteBuffer[] outputBuffers,
                                             int outputBufferIndex) {
        ByteBuffer outbuffer;
        if (isLessThanLollipop()) {
            if (outputBuffers == null) {
                throw new NullPointerException("outputBuffers is null.");
            }
            outbuffer = outputBuffers[outputBufferIndex];
        } else {
            outbuffer = codec.getOutputBuffer(outputBufferIndex);
        }
        return outbuffer;
    }

    public static ByteBuffer[] getInputBuffers(MediaCodec codec) {
        ByteBuffer[] inputBuffers = null;
        // On Lollipop and later this returns null, which getInputBuffer then ignores.
        if (isLessThanLollipop()) {
            inputBuffers = codec.getInputBuffers();
        }
        return inputBuffers;
    }

    public static ByteBuffer[] getOutputBuffers(MediaCodec codec) {
        ByteBuffer[] outputBuffers = null;
        if (isLessThanLollipop()) {
            outputBuffers = codec.getOutputBuffers();
        }
        return outputBuffers;
    }

    private static boolean isLessThanLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
