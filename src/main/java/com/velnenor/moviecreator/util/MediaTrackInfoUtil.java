package com.velnenor.moviecreator.util;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;

/**
 * Finds the first audio or video track of a media Uri.
 */
public class MediaTrackInfoUtil {

    private static final String TAG = MediaTrackInfoUtil.class.getSimpleName();

    private MediaTrackInfoUtil() {
    }

    /**
     * @return the index of the first audio track, or -1 when there is none or the Uri can't be
     *         read.
     */
    public static int getAudioTrackIndex(Context context, Uri uri) {
        MediaFormat[] format = new MediaFormat[1];
        return findTrack(context, uri, "audio/", format);
    }

    /**
     * @return the format of the first audio track, or null when there is none or the Uri can't
     *         be read.
     */
    public static MediaFormat getAudioTrackFormat(Context context, Uri uri) {
        MediaFormat[] format = new MediaFormat[1];
        findTrack(context, uri, "audio/", format);
        return format[0];
    }

    /**
     * @return the format of the first video track, or null when there is none or the Uri can't
     *         be read.
     */
    public static MediaFormat getVideoTrackFormat(Context context, Uri uri) {
        MediaFormat[] format = new MediaFormat[1];
        findTrack(context, uri, "video/", format);
        return format[0];
    }

    /**
     * @return the index of the first track whose mime type starts with mimePrefix, its format in
     *         format[0]; -1 and null when there is none.
     */
    private static int findTrack(Context context, Uri uri, String mimePrefix,
            MediaFormat[] format) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(mimePrefix)) {
                    format[0] = f;
                    return i;
                }
            }
        } catch (IOException e) {
            LogUtil.logE(TAG, "can't read " + uri, e);
        } finally {
            extractor.release();
        }
        return -1;
    }
}
