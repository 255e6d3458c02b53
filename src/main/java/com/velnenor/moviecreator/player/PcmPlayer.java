/*
 * Plays decoded 16-bit PCM through a streaming AudioTrack and serves as the audio clock for video.
 * For each decoded buffer, handlePcm may first mix in one background-music buffer, which a second
 * handler passes over a SynchronousQueue. It then runs the result through PcmModifier, writes it
 * to the track, and starts playback once the first buffer is queued. Periodic track notifications
 * turn the playback head into a presentation time for AVSyncInfo and for progress. A marker kept
 * at the count of frames written detects when the last frame has played. Pause and resume from
 * other threads queue requests that the writing thread applies after each buffer; this object's
 * monitor guards the track and the end-of-stream flag and wakes those waits.
 */
package com.velnenor.moviecreator.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.velnenor.moviecreator.codec.PcmModifier;
import com.velnenor.moviecreator.codec.PcmSynthesis;
import com.velnenor.moviecreator.codec.PullAudioOutputTask;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;

class PcmPlayer implements PullAudioOutputTask.PcmHandler {
    private static final String TAG = PcmPlayer.class.getSimpleName();

    private int mSampleRate;
    private int mChannels;

    private AudioTrack mAudioTrack;
    private AVSyncInfo mSyncInfo;
    private IInterval mInterval;

    /**
     * Decoder timestamp from onOutputStarted; the periodic notification turns it into the offset
     * added to the playback head.
     */
    private long mOriginalStartTime = -1;

    /**
     * Frames written to the current track; reset when formatChanged builds a new track, and used
     * as the marker position.
     */
    private int mFramesWritten;

    /**
     * Filled by pause() and resume() on other threads and drained only by handleRequests on the
     * writing thread, in arrival order.
     */
    private BlockingQueue<Request> mRequests;
    private boolean mIsPlaying;
    private boolean mPaused;
    /**
     * Set when the last buffer is seen, in handlePcm or onEos; onMarkerReached clears it after
     * reporting the finish, which releases waitUntilEos.
     */
    private boolean mEosReached;
    /**
     * Set by any periodic callback and cleared by onOutputStarted; onEos uses it to choose between
     * waiting for the marker and reporting completion directly.
     */
    private boolean mHasReceivedNotification;
    private PcmModifier mPcmModifier;
    private MediaFormat mFormat;
    private PreviewPlayer.PreviewListener mPreviewListener;
    private enum Request {
        Play,
        Pause,
        Stop
    }

    PcmPlayer(MediaFormat format,
                     AVSyncInfo syncInfo,
                     IInterval interval,
                     PcmModifier pcmModifier,
                     PreviewPlayer.PreviewListener previewListener) {
        mRequests = new LinkedBlockingQueue<>();
        mSyncInfo = syncInfo;
        mInterval = interval;
        mAudioTrack = setupAudioTrack(format, mPlaybackUpdateListener);
        mPcmModifier = pcmModifier;
        mFormat = format;
        mPreviewListener = previewListener;
    }

    /**
     * Has no capacity: a BGM put blocks until handlePcm takes it, so the two decoders advance one
     * buffer against one buffer.
     */
    private SynchronousQueue<PcmSynthesis.AudioBufferInfo> mBGMBufferInfoQueue
            = new SynchronousQueue<>();
    /**
     * Once set, every movie buffer in handlePcm waits for a matching BGM buffer; buffers handled
     * before createPcmHandlerForBGM are not mixed.
     */
    private PullAudioOutputTask.PcmHandler mPcmHandlerForBGM = null;
    private PcmSynthesis mSynthesisPcm = new PcmSynthesis();

    public PullAudioOutputTask.PcmHandler createPcmHandlerForBGM() {
        mPcmHandlerForBGM = new PcmHandlerForBGM();
        return mPcmHandlerForBGM;
    }

    private class PcmHandlerForBGM implements PullAudioOutputTask.PcmHandler {
        private static final String TAG = "PcmPlayer.BGMPcmHandler";

        @Override
        public void formatChanged(MediaFormat format) {
            // Registers the BGM format with the shared synthesizer; formatChanged registers the
            // movie audio format under the other type.
            mSynthesisPcm.formatChanged(format, PcmSynthesis.TYPE_AUDIO_BGM);
        }

        @Override
        public void onOutputStarted(long timeUs) {
            LogUtil.logD(TAG, "onOutputStarted timeUs=" + timeUs);
        }

        @Override
        public void handlePcm(byte[] audioBuf, MediaCodec.BufferInfo bufferInfo) {
            try {
                // Blocks the BGM decoder thread until handlePcm takes the buffer; an interrupt is
                // logged and the flag restored for that thread.
                mBGMBufferInfoQueue.put(new PcmSynthesis.AudioBufferInfo(audioBuf, bufferInfo));
            } catch (InterruptedException e) {
                LogUtil.logW(TAG, e.getMessage());
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onEos(MediaCodec.BufferInfo bufferInfo) {
            LogUtil.logW(TAG, "onEos bufferInfo.presentationTimeUs="
                    + bufferInfo.presentationTimeUs);
        }
    }

    public void pause() {
        LogUtil.logD(TAG, "pause() called.");
        synchronized (this) {
            // Once end of stream is reached, handleRequests no longer blocks for a pause, so a
            // queued Pause would only pause the track without ever waiting.
            if (mEosReached) {
                // End of stream already reached; no pause request is queued.
                return;
            }
        }
        // notifyAll after queuing lets a handleRequests loop waiting while paused see the new
        // request.
        mRequests.add(Request.Pause);
        synchronized (this) {
            notifyAll();
        }
    }

    public void resume() {
        LogUtil.logD(TAG, "resume() called.");
        // Always queued, even after end of stream; the notify wakes a writing thread blocked in
        // handleRequests so it can apply Play.
        mRequests.add(Request.Play);
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public synchronized void formatChanged(MediaFormat format) {
        LogUtil.logD(TAG, "formatChanged() called.");
        // The old track is stopped and released first, then a new one is built for the new sample
        // rate and channel count.
        releaseAudioTrack();
        mAudioTrack = setupAudioTrack(format, mPlaybackUpdateListener);
        // The new track is empty and stopped, so it starts again with the next write.
        mIsPlaying = false;
        mFramesWritten = 0;
        mFormat = format;
        mSynthesisPcm.formatChanged(format, PcmSynthesis.TYPE_MOVIE_AUDIO);
    }

    @Override
    public void handlePcm(byte[] data, MediaCodec.BufferInfo bufferInfo) {
        LogUtil.logV(TAG, "handlePcm() called.");
        byte[] buffer = data;
        if (mPcmHandlerForBGM != null) {
            try {
                // Blocks until the BGM handler supplies a buffer; if interrupted, the movie data
                // goes on unmixed and the restored interrupt flag skips the writes below.
                PcmSynthesis.AudioBufferInfo bgmAudioInfo = mBGMBufferInfoQueue.take();
                buffer = mSynthesisPcm.synthesizePcmData(
                        new PcmSynthesis.AudioBufferInfo(data, bufferInfo), bgmAudioInfo);
                // update bufferInfo.size
                if (buffer.length != bufferInfo.size) {
                    // The mixed buffer can differ in length; size is updated so PcmModifier and
                    // later steps see the real byte count.
                    bufferInfo.size = buffer.length;
                }
            } catch (InterruptedException e) {
                LogUtil.logW(TAG, e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        // PcmModifier may return null, which is treated as end of stream: the flag is set and
        // nothing is written.
        buffer = mPcmModifier.modifyPcm(buffer, mFormat, bufferInfo, mInterval);
        int byteWritten = 0;
        synchronized (this) {
            if (buffer == null) {
                bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                mEosReached = true;
                return;
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mEosReached = true;
            }
        }
        // Request to notify when frames reach this number to onMarkerReached().
        setNotificationMarkerPosition(mFramesWritten);
        // Bytes still to write; the loop repeats because a streaming write can accept fewer bytes
        // than asked.
        int byteWriteLeft = buffer.length;
        while (true) {
            if (!Thread.currentThread().isInterrupted()) {
                // A stop from another thread releases the track and sets it to null; a released
                // track refuses the write.
                AudioTrack track = mAudioTrack;
                if (track == null) {
                    break;
                }
                int bytes = track.write(buffer, byteWritten, byteWriteLeft);
                // On these errors the loop ends without counting frames or handling requests.
                if (bytes == AudioTrack.ERROR_INVALID_OPERATION
                        || bytes == AudioTrack.ERROR_BAD_VALUE) {
                    break;
                }
                byteWriteLeft -= bytes;
                byteWritten += bytes;
                // Playback starts only once a whole buffer is queued or a write accepted zero
                // bytes, so the track holds data before play() begins.
                if (!mIsPlaying && (byteWriteLeft == 0 || bytes == 0)) {
                    mIsPlaying = true;
                    playAudioTrack();
                    if (mPreviewListener != null) {
                        mPreviewListener.onPreviewStarted();
                    }
                }
                if (byteWriteLeft != 0) {
                    continue;
                }
            }
            // 16-bit samples make a frame 2 bytes per channel; for example, 4,096 bytes of stereo
            // are 4,096/2/2 = 1,024 frames.
            int framesWritten = byteWritten / 2 / mChannels;
            mFramesWritten += framesWritten;
            // Request to notify when frames reach this number to onMarkerReached().
            setNotificationMarkerPosition(mFramesWritten);
            // Requests are applied only between buffers, so a pause takes effect at a buffer
            // boundary; this call can block while paused.
            handleRequests();
            break;
        }
    }

    @Override
    public void onEos(MediaCodec.BufferInfo bufferInfo) {
        LogUtil.logD(TAG, "onEos() called.");
        // If periodic notifications have arrived since onOutputStarted, this blocks until
        // onMarkerReached reports the last frame played. Otherwise completion is reported
        // directly. The decoder may flag the end on an empty buffer that handlePcm never sees,
        // so the end is marked here, and the marker set again for it.
        if (mHasReceivedNotification) {
            synchronized (this) {
                mEosReached = true;
            }
            setNotificationMarkerPosition(mFramesWritten);
            waitUntilEos();
        } else {
            if (mPreviewListener != null) {
                mPreviewListener.onPreviewProgress(mInterval.getOutBoundary().timeUs);
                mPreviewListener.onPreviewFinished();
            }
        }
    }

    @Override
    public void onOutputStarted(long timeUs) {
        LogUtil.logD(TAG, "onOutputStarted() called, timeUs=" + timeUs);
        // Resetting the flag makes onEos depend only on notifications received since this output
        // started.
        mOriginalStartTime = timeUs;
        mHasReceivedNotification = false;
    }

    private AudioTrack setupAudioTrack(MediaFormat format,
                                       AudioTrack.OnPlaybackPositionUpdateListener listener) {
        // Only 1 or 2 channels are supported; any other count throws before a track is created.
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelConfig;
        switch (channels) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            default:
                throw new RuntimeException();
        }
        int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is twice the platform minimum, so more PCM can be queued before a write has
        // to wait.
        int bufSize = minBufSize * 2;
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT,
            bufSize,
            AudioTrack.MODE_STREAM);
        audioTrack.setPlaybackPositionUpdateListener(listener);
        // Gives 240 notifications per second of played audio; at 48,000 Hz that is every 200
        // frames, about 4.17 ms.
        audioTrack.setPositionNotificationPeriod(sampleRate / 240);
        // Set only here; handlePcm uses mChannels to count frames, and the periodic notification
        // uses mSampleRate to convert the head position.
        mChannels = channels;
        mSampleRate = sampleRate;
        return audioTrack;
    }

    /**
     * Drains requests in order on the writing thread; a Stop releases the track and returns at
     * once, leaving any later requests queued.
     */
    private void handleRequests() {
        while (!mRequests.isEmpty()) {
            Request req = mRequests.poll();
            if (req != null) {
                switch (req) {
                    case Pause:
                        pauseAudioTrack();
                        mPaused = true;
                        if (mPreviewListener != null) {
                            mPreviewListener.onPreviewPaused();
                        }
                        break;
                    case Play:
                        playAudioTrack();
                        mPaused = false;
                        if (mPreviewListener != null) {
                            mPreviewListener.onPreviewResumed();
                        }
                        break;
                    case Stop:
                        mPaused = false;
                        releaseAudioTrack();
                        if (mPreviewListener != null) {
                            mPreviewListener.onPreviewFinished();
                        }
                        return;
                    default:
                        break;
                }
            }
            synchronized (this) {
                try {
                    // Blocks only while paused with nothing queued, also across a wake-up from
                    // onMarkerReached. Once EOS is reached it does not wait, so a late pause
                    // cannot hang the last write.
                    while (mRequests.isEmpty() && mPaused && !mEosReached) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt while paused releases the track, so later writes find it null
                    // and stop.
                    Thread.currentThread().interrupt();
                    mPaused = false;
                    releaseAudioTrack();
                    return;
                }
            }
        }
    }

    private void waitUntilEos() {
        synchronized (this) {
            try {
                // Returns once onMarkerReached clears mEosReached. An interrupt also ends the
                // wait; nothing is reported, and the interrupt is kept for the caller.
                while (mEosReached) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Called from another thread; the writing thread then finds a null track and stops writing,
     * and notifyAll lets a pause wait in handleRequests re-check mPaused, now false.
     */
    public void stopAndReleaseImmediately() {
        LogUtil.logD(TAG, "stopAndReleaseImmediately() called.");
        mPaused = false;
        releaseAudioTrack();
        if (mPreviewListener != null) {
            mPreviewListener.onPreviewFinished();
        }
        synchronized (this) {
            notifyAll();
        }
    }

    private AudioTrack.OnPlaybackPositionUpdateListener mPlaybackUpdateListener
            = new AudioTrack.OnPlaybackPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioTrack track) {
            // Set even while paused or stopped, so onEos will wait for the marker once any
            // notification has arrived.
            mHasReceivedNotification = true;
            // No position is published while the track is not playing or is paused, so the clock
            // and waiting video hold still.
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING || mPaused) {
                return;
            }
            // Example: 96,000 frames played at 48,000 Hz is 96,000*1,000,000/48,000 = 2,000,000
            // µs; the mapped start offset is added to place it on the presentation timeline.
            long timeUs = track.getPlaybackHeadPosition() * 1000000L / mSampleRate;
            long delta = mInterval.getPresentationTimeInterpolation(
                    mOriginalStartTime - mInterval.getInBoundary().timeUs);
            long presentationTimeUs = timeUs + delta;
            mSyncInfo.updatePosition(presentationTimeUs);
            if (mPreviewListener != null) {
                // Progress is reported on the original timeline: the interval maps the time back
                // and the in boundary is added.
                mPreviewListener.onPreviewProgress(mInterval.getOriginalTimeInterpolation(
                        presentationTimeUs) + mInterval.getInBoundary().timeUs);
            }
        }

        @Override
        public void onMarkerReached(AudioTrack track) {
            LogUtil.logD(TAG, "onMarkerReached() called.");
            synchronized (PcmPlayer.this) {
                if (mAudioTrack != null) {
                    // The marker follows the frames written, so reaching it with end of stream set
                    // means every written frame has played; MAX_VALUE releases any video thread
                    // blocked in waitUntil.
                    if (mEosReached) {
                        mSyncInfo.updatePosition(Long.MAX_VALUE);
                        releaseAudioTrack();
                        if (mPreviewListener != null) {
                            mPreviewListener.onPreviewProgress(mInterval.getOutBoundary().timeUs);
                            mPreviewListener.onPreviewFinished();
                        }
                        mEosReached = false;
                    }
                    // Wakes waitUntilEos, and also a paused handleRequests loop, which re-checks
                    // its condition.
                    PcmPlayer.this.notifyAll();
                }
            }
        }
    };

    /**
     * The null check and reset make a second release a no-op; stop() throwing
     * IllegalStateException is ignored so release still runs.
     */
    private synchronized void releaseAudioTrack() {
        LogUtil.logD(TAG, "releaseAudioTrack() called.");
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                // Do nothing.
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Play and pause run under the lock and do nothing once a stop has released the track.
     */
    private synchronized void playAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.play();
        }
    }

    private synchronized void pauseAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.pause();
        }
    }

    /**
     * The marker is in frames; once the track is released the call does nothing.
     */
    private synchronized void setNotificationMarkerPosition(int markerInFrames) {
        LogUtil.logV(TAG, "setNotificationMarkerPosition() called, markerInFrames="
                + markerInFrames);
        if (mAudioTrack != null) {
            mAudioTrack.setNotificationMarkerPosition(markerInFrames);
        }
    }
}
