/*
 * Host stand-in, for the tests and the start only: Android's MediaExtractor over real MP4 files,
 * through Mp4Media. Robolectric's own ShadowMediaExtractor has no sample times, flags or seeking.
 */
package com.velnenor.moviecreator.host;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

@Implements(MediaExtractor.class)
public class ShadowMp4Extractor {

    private Mp4Media mMedia;
    private boolean[] mSelected;
    private int[] mPosition;

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
        // The headers are ignored here, while Android sends them when it fetches an http Uri.
        setDataSource(Host.pathOf(context, uri));
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        mMedia = Mp4Media.open(path);
        mSelected = new boolean[mMedia.tracks.size()];
        mPosition = new int[mMedia.tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return mMedia == null ? 0 : mMedia.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(mMedia.tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        mSelected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        mSelected[index] = false;
    }

    /** The selected track whose next sample comes first in decode order, or -1. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int t = 0; mSelected != null && t < mSelected.length; t++) {
            Mp4Media.TrackData track = mMedia.tracks.get(t);
            if (mSelected[t] && mPosition[t] < track.count() && (best == -1
                    || track.decodeUs[mPosition[t]]
                            < mMedia.tracks.get(best).decodeUs[mPosition[best]])) {
                best = t;
            }
        }
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : mMedia.tracks.get(t).presentationUs[mPosition[t]];
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : mMedia.tracks.get(t).flags(mPosition[t]);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return -1;
        }
        ByteBuffer data = mMedia.tracks.get(t).data(mPosition[t]);
        int size = data.remaining();
        buffer.clear();
        buffer.position(offset);
        // A buffer too small for the sample makes put throw BufferOverflowException here, while
        // Android throws IllegalArgumentException.
        buffer.put(data);
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return false;
        }
        mPosition[t]++;
        return getSampleTrackIndex() >= 0;
    }

    /** Moves every selected track to the sync sample that the mode picks for timeUs. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < mSelected.length; t++) {
            if (!mSelected[t]) {
                continue;
            }
            Mp4Media.TrackData track = mMedia.tracks.get(t);
            int previous = -1;
            int next = track.count();
            for (int i = 0; i < track.count(); i++) {
                if (!track.sync[i]) {
                    continue;
                }
                if (track.presentationUs[i] <= timeUs) {
                    previous = i;
                }
                if (track.presentationUs[i] >= timeUs) {
                    next = i;
                    break;
                }
            }
            if (previous == -1) {
                previous = next;
            }
            int pick;
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                pick = next;
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && next < track.count()
                    && track.presentationUs[next] - timeUs
                            < timeUs - track.presentationUs[previous]) {
                pick = next;
            } else {
                pick = previous;
            }
            mPosition[t] = pick;
        }
    }

    @Implementation
    protected void release() {
        mMedia = null;
        mSelected = null;
    }
}
