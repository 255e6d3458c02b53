/*
 * Reports whether the device can play the media. An audio track, if present, must let a decoder of
 * its MIME type be created and configured, and a video track must exist and be AVC or HEVC. Any
 * exception from track lookup, codec creation or configuration is logged with the MIME type last
 * read and turns the result into false.
 */
package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.moviecreator.util.MediaTrackInfoUtil;

import java.io.IOException;

/**
 * Checker if the codec is supported or not.<br>
 *
 */
public class CodecChecker extends AbstractChecker {

    private static final String TAG = CodecChecker.class.getSimpleName();

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public CodecChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        String mime = null;
        boolean isValid = false;
        MediaCodec decoder = null;
        try {
            final MediaFormat audioFormat = MediaTrackInfoUtil
                    .getAudioTrackFormat(mContext, mUri);
            if (audioFormat != null) {
                mime = audioFormat.getString(MediaFormat.KEY_MIME);
                LogUtil.logD(TAG, "audioFormat(mime)=" + mime);
                // Creating and configuring the decoder is itself the support test: a MIME type
                // with no decoder, or a format the codec rejects, throws and falls into one of the
                // catch blocks below.
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(audioFormat, null, null, 0);
                decoder.release();
                // Cleared after release so that the finally block does not release the same
                // decoder a second time.
                decoder = null;
            }
            final MediaFormat videoFormat = MediaTrackInfoUtil
                    .getVideoTrackFormat(mContext, mUri);

            // A media with no video track leaves the result false, even when its audio check
            // passed.
            if (videoFormat != null) {
                mime = videoFormat.getString(MediaFormat.KEY_MIME);
                LogUtil.logD(TAG, "videoFormat(mime)=" + mime);
                // Video is judged by MIME prefix only; no video decoder is created, so any other
                // video type stays false.
                if (mime.startsWith("video/avc")) {
                    isValid = true;
                } else if (mime.startsWith("video/hevc")) {
                        isValid = true;
                }
            }
        } catch (final IllegalArgumentException e) {
            LogUtil.logD(TAG, "IllegalArgumentException occured!" + mime);
            isValid = false;
        } catch (final IllegalStateException e) {
            LogUtil.logD(TAG, "IllegalStateException occured!" + mime);
            isValid = false;
        } catch (final IOException e) {
            LogUtil.logD(TAG, "IOException occured!" + mime);
            isValid = false;
        } finally {
            // Releases a decoder left over when configure threw before the normal release above.
            if (decoder != null) {
                decoder.release();
            }
        }
        return isValid;
    }

    @Override
    public String getErrorMessageForDebug() {
        return "Unsupported codec";
    }

}
