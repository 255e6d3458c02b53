/*
 * Host stand-in, for the tests and the start only: a device's AudioTrack plays the frames written
 * to it in real time and calls the marker and periodic position listeners as they play.
 * Robolectric's ShadowAudioTrack never calls them, so a preview with sound would never end.
 */
package com.velnenor.moviecreator.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

@Implements(AudioTrack.class)
public class ShadowHostAudioTrack extends ShadowAudioTrack {

    /** AudioTrack's NATIVE_EVENT_MARKER and NATIVE_EVENT_NEW_POS. */
    private static final int EVENT_MARKER = 3;
    private static final int EVENT_NEW_POS = 4;
    private static final Method POST_EVENT = postEventMethod();

    @RealObject
    private AudioTrack mTrack;
    private long mFramesWritten;
    private long mPlayedBeforeStart;
    private long mStartNanos = -1;
    private int mMarker;
    private boolean mMarkerReported;
    private int mPeriod;
    private long mNextPeriod;
    private Thread mClock;

    /** Frames played so far: they play in real time, but never past what was written. */
    private synchronized long head() {
        long played = mPlayedBeforeStart;
        if (mStartNanos >= 0) {
            played += (System.nanoTime() - mStartNanos) * mTrack.getSampleRate() / 1000000000L;
        }
        return Math.min(played, mFramesWritten);
    }

    /**
     * Queues what fits in the track's buffer. While playing, a blocking write goes on queueing as
     * frames play out until all is queued; a stopped or paused track takes what fits and no more.
     */
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format,
            boolean blocking) {
        int frameSize = 2 * Math.max(1, mTrack.getChannelCount());
        long capacity = Math.max(1, mTrack.getBufferSizeInFrames());
        long remaining = size / frameSize;
        long accepted = 0;
        while (remaining > 0) {
            synchronized (this) {
                long n = Math.min(remaining, Math.max(0, capacity - (mFramesWritten - head())));
                mFramesWritten += n;
                remaining -= n;
                accepted += n;
            }
            if (remaining == 0 || !blocking || !isPlaying()) {
                break;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return (int) (accepted * frameSize);
    }

    private synchronized boolean isPlaying() {
        return mStartNanos >= 0;
    }

    @Implementation
    protected void native_start() {
        synchronized (this) {
            if (mStartNanos < 0) {
                mStartNanos = System.nanoTime();
            }
        }
        if (mClock == null) {
            mClock = new Thread(this::runClock, "AudioTrack clock");
            mClock.setDaemon(true);
            mClock.start();
        }
    }

    @Implementation
    protected void native_pause() {
        long head = head();
        synchronized (this) {
            mPlayedBeforeStart = head;
            mStartNanos = -1;
        }
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    protected synchronized void native_flush() {
        mFramesWritten = mPlayedBeforeStart;
    }

    @Implementation
    public void native_release() {
        native_pause();
        if (mClock != null) {
            mClock.interrupt();
            mClock = null;
        }
    }

    @Implementation
    protected int native_get_position() {
        return (int) head();
    }

    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    protected synchronized int native_set_marker_pos(int marker) {
        mMarker = marker;
        mMarkerReported = false;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected int native_set_pos_update_period(int period) {
        long head = head();
        synchronized (this) {
            mPeriod = period;
            mNextPeriod = head + period;
        }
        return AudioTrack.SUCCESS;
    }

    private void runClock() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(5);
                long head = head();
                boolean marker;
                boolean newPos;
                synchronized (this) {
                    marker = mMarker > 0 && !mMarkerReported && head >= mMarker;
                    if (marker) {
                        mMarkerReported = true;
                    }
                    newPos = mPeriod > 0 && head >= mNextPeriod;
                    if (newPos) {
                        mNextPeriod = head + mPeriod;
                    }
                }
                if (newPos) {
                    post(EVENT_NEW_POS);
                }
                if (marker) {
                    post(EVENT_MARKER);
                }
            }
        } catch (InterruptedException e) {
            // Released.
        }
    }

    /** Hands the event to AudioTrack as its native side does, to reach the listener. */
    private void post(int what) {
        try {
            POST_EVENT.invoke(null, new WeakReference<AudioTrack>(mTrack), what, 0, 0, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method postEventMethod() {
        try {
            Method m = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class,
                    int.class, int.class, int.class, Object.class);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
