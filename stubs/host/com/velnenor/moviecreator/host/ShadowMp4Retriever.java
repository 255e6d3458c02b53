/*
 * Host stand-in, for the tests and the start only: Android's MediaMetadataRetriever over real MP4
 * files, through Mp4Media. Decoding pictures is the device's: a frame is a plain grey bitmap of
 * the video's size.
 */
package com.velnenor.moviecreator.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Parses the file once through Mp4Media in setDataSource and answers each metadata key from that
 * parse; keys it does not handle give null.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMp4Retriever {

    private Mp4Media mMedia;

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        setDataSource(Host.pathOf(context, uri));
    }

    @Implementation
    protected void setDataSource(String path) {
        try {
            mMedia = Mp4Media.open(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (mMedia == null) {
            return null;
        }
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return Long.toString(mMedia.durationUs / 1000);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return mMedia.video() == null ? null : Integer.toString(mMedia.width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return mMedia.video() == null ? null : Integer.toString(mMedia.height);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return mMedia.video() == null ? null : Integer.toString(mMedia.rotation);
            case MediaMetadataRetriever.METADATA_KEY_LOCATION:
                return mMedia.location;
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return mMedia.video() == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                // Fixed whatever the file holds.
                return "video/mp4";
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (mMedia == null || mMedia.video() == null) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(mMedia.width, mMedia.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected void release() {
        mMedia = null;
    }
}
