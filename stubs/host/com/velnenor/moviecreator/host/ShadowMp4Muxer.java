/*
 * Host stand-in, for the tests and the start only: Android's MediaMuxer, writing a real MP4 file
 * with org.mp4parser (Robolectric's ShadowMediaMuxer writes raw sample bytes). AVC samples and
 * codec config come with start codes, as from Android's codecs, and are stored length-prefixed.
 */
package com.velnenor.moviecreator.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.mp4parser.Container;
import org.mp4parser.ParsableBox;
import org.mp4parser.boxes.apple.AppleGPSCoordinatesBox;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.UserDataBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Buffers each track's samples in memory and builds the whole MP4 with org.mp4parser's
 * DefaultMp4Builder only in stop, so the file stays empty until then, whereas Android writes
 * samples as they arrive. Video samples get their start codes swapped for 4-byte lengths as they
 * are written, and BufferedTrack turns each buffer into durations, sync samples and composition
 * offsets.
 */
@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private String mPath;
    private final List<TrackBuffer> mTracks = new ArrayList<TrackBuffer>();
    private int mRotation;
    private String mLocation;
    private boolean mStarted;
    private boolean mMalformed;

    private static final class TrackBuffer {
        final MediaFormat format;
        final List<byte[]> data = new ArrayList<byte[]>();
        final List<Long> timesUs = new ArrayList<Long>();
        final List<Boolean> sync = new ArrayList<Boolean>();

        TrackBuffer(MediaFormat format) {
            this.format = format;
        }

        boolean isVideo() {
            return format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        }
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // The format argument is ignored and an MP4 is always written, whereas Android rejects an
        // unknown output format.
        mPath = path;
        new FileOutputStream(path).close();
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (mStarted) {
            throw new IllegalStateException("muxer already started");
        }
        mTracks.add(new TrackBuffer(format));
        return mTracks.size() - 1;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        // Any value is kept, even after start, without the check Android makes for 0, 90, 180 or
        // 270; other values end up as no rotation.
        mRotation = degrees;
    }

    @Implementation
    protected void setLocation(float latitude, float longitude) {
        // Latitude and longitude get no range check here, unlike Android, which throws
        // IllegalArgumentException when they are out of range.
        mLocation = String.format(Locale.US, "%+.4f%+.4f/", latitude, longitude);
    }

    @Implementation
    protected void start() {
        if (mTracks.isEmpty()) {
            throw new IllegalStateException("no tracks added");
        }
        mStarted = true;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf,
            MediaCodec.BufferInfo bufferInfo) {
        if (!mStarted) {
            throw new IllegalStateException("muxer not started");
        }
        // A negative size is dropped silently here, whereas Android throws
        // IllegalArgumentException; offset, time and track index get no such check either.
        if (bufferInfo.size <= 0) {
            return;
        }
        ByteBuffer src = byteBuf.duplicate();
        src.position(bufferInfo.offset);
        src.limit(bufferInfo.offset + bufferInfo.size);
        byte[] bytes = new byte[bufferInfo.size];
        src.get(bytes);
        TrackBuffer track = mTracks.get(trackIndex);
        // Sound must come in time order, as from an encoder; a device's writer fails the stop
        // otherwise.
        if (!track.isVideo() && !track.timesUs.isEmpty()
                && bufferInfo.presentationTimeUs < track.timesUs.get(track.timesUs.size() - 1)) {
            mMalformed = true;
        }
        track.data.add(track.isVideo() ? lengthPrefixed(bytes) : bytes);
        track.timesUs.add(bufferInfo.presentationTimeUs);
        track.sync.add((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
    }

    @Implementation
    protected void stop() throws IOException {
        if (!mStarted) {
            throw new IllegalStateException("muxer not started");
        }
        mStarted = false;
        if (mMalformed) {
            throw new IllegalStateException("Failed to stop the muxer: samples out of order");
        }
        Movie movie = new Movie();
        for (TrackBuffer t : mTracks) {
            if (!t.data.isEmpty()) {
                movie.addTrack(new BufferedTrack(t, mRotation));
            }
        }
        final String location = mLocation;
        // The location goes in while moov is built, so that the chunk offsets count it.
        Container container = new DefaultMp4Builder() {
            @Override
            protected ParsableBox createUdta(Movie m) {
                if (location == null) {
                    return super.createUdta(m);
                }
                UserDataBox udta = new UserDataBox();
                AppleGPSCoordinatesBox xyz = new AppleGPSCoordinatesBox();
                xyz.setValue(location);
                udta.addBox(xyz);
                return udta;
            }
        }.build(movie);
        try (FileOutputStream out = new FileOutputStream(mPath)) {
            container.writeContainer(out.getChannel());
        }
    }

    @Implementation
    protected void release() {
        // Only drops the buffered tracks, so a started muxer writes nothing, unlike Android, whose
        // release stops a started muxer first.
        mTracks.clear();
    }

    /** Replaces the start codes of an Annex B sample by 4-byte NAL lengths. */
    static byte[] lengthPrefixed(byte[] annexB) {
        List<ByteBuffer> nals = nalUnits(annexB);
        if (nals.isEmpty()) {
            return annexB;
        }
        int size = 0;
        for (ByteBuffer n : nals) {
            size += 4 + n.remaining();
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        for (ByteBuffer n : nals) {
            out.putInt(n.remaining()).put(n);
        }
        return out.array();
    }

    /** The NAL units between start codes (00 00 01 or 00 00 00 01); none without a start code. */
    static List<ByteBuffer> nalUnits(byte[] b) {
        List<ByteBuffer> nals = new ArrayList<ByteBuffer>();
        int start = -1;
        int i = 0;
        while (i + 2 < b.length) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                if (start >= 0) {
                    int end = i > start && b[i - 1] == 0 ? i - 1 : i;
                    nals.add(ByteBuffer.wrap(b, start, end - start).slice());
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        if (start >= 0 && start < b.length) {
            nals.add(ByteBuffer.wrap(b, start, b.length - start).slice());
        }
        return nals;
    }

    private static final class BufferedTrack extends AbstractTrack {
        private final TrackBuffer mBuffer;
        private final SampleEntry mEntry;
        private final TrackMetaData mMeta = new TrackMetaData();
        private final long[] mDurations;
        private final List<CompositionTimeToSample.Entry> mOffsets =
                new ArrayList<CompositionTimeToSample.Entry>();
        private final List<Sample> mSamples = new ArrayList<Sample>();

        BufferedTrack(TrackBuffer buffer, int rotation) {
            super(buffer.isVideo() ? "video" : "audio");
            mBuffer = buffer;
            MediaFormat f = buffer.format;
            long timescale = buffer.isVideo() ? 90000 : f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mMeta.setTimescale(timescale);
            if (buffer.isVideo()) {
                // Every video MIME type is written as AVC and every other track as AAC, whereas
                // Android writes the sample entry that matches the track's format.
                mEntry = avcEntry(f);
                mMeta.setWidth(f.getInteger(MediaFormat.KEY_WIDTH));
                mMeta.setHeight(f.getInteger(MediaFormat.KEY_HEIGHT));
                mMeta.setMatrix(rotation == 90 ? Matrix.ROTATE_90 : rotation == 180
                        ? Matrix.ROTATE_180 : rotation == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0);
            } else {
                mEntry = aacEntry(f);
                mMeta.setVolume(1);
            }
            // Samples come in decode order; their decode times are the sorted presentation times.
            int n = buffer.timesUs.size();
            long[] pts = new long[n];
            for (int i = 0; i < n; i++) {
                pts[i] = buffer.timesUs.get(i) * timescale / 1000000L;
            }
            long[] dts = pts.clone();
            Arrays.sort(dts);
            mDurations = new long[n];
            for (int i = 0; i < n; i++) {
                mDurations[i] = i + 1 < n ? dts[i + 1] - dts[i]
                        : (n > 1 ? (dts[n - 1] - dts[0]) / (n - 1) : timescale / 30);
                int offset = (int) (pts[i] - dts[i]);
                if (!mOffsets.isEmpty() && mOffsets.get(mOffsets.size() - 1).getOffset() == offset) {
                    CompositionTimeToSample.Entry last = mOffsets.get(mOffsets.size() - 1);
                    last.setCount(last.getCount() + 1);
                } else {
                    mOffsets.add(new CompositionTimeToSample.Entry(1, offset));
                }
                mSamples.add(new SampleImpl(ByteBuffer.wrap(buffer.data.get(i)), mEntry));
            }
        }

        @Override
        public List<SampleEntry> getSampleEntries() {
            return Collections.singletonList(mEntry);
        }

        @Override
        public long[] getSampleDurations() {
            return mDurations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return mMeta;
        }

        @Override
        public String getHandler() {
            return mBuffer.isVideo() ? "vide" : "soun";
        }

        @Override
        public List<Sample> getSamples() {
            return mSamples;
        }

        @Override
        public long[] getSyncSamples() {
            if (!mBuffer.isVideo()) {
                return null;
            }
            List<Long> sync = new ArrayList<Long>();
            for (int i = 0; i < mBuffer.sync.size(); i++) {
                if (mBuffer.sync.get(i)) {
                    sync.add((long) i + 1);
                }
            }
            long[] out = new long[sync.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = sync.get(i);
            }
            return out;
        }

        @Override
        public List<CompositionTimeToSample.Entry> getCompositionTimeEntries() {
            return mOffsets.size() == 1 && mOffsets.get(0).getOffset() == 0 ? null : mOffsets;
        }

        @Override
        public void close() {
        }
    }

    private static SampleEntry avcEntry(MediaFormat f) {
        VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        entry.setDataReferenceIndex(1);
        entry.setDepth(24);
        entry.setFrameCount(1);
        entry.setHorizresolution(72);
        entry.setVertresolution(72);
        entry.setWidth(f.getInteger(MediaFormat.KEY_WIDTH));
        entry.setHeight(f.getInteger(MediaFormat.KEY_HEIGHT));
        entry.setCompressorname("AVC Coding");
        AvcConfigurationBox avcC = new AvcConfigurationBox();
        List<ByteBuffer> sps = f.containsKey("csd-0") ? nalUnits(bytes(f.getByteBuffer("csd-0")))
                : new ArrayList<ByteBuffer>();
        List<ByteBuffer> pps = f.containsKey("csd-1") ? nalUnits(bytes(f.getByteBuffer("csd-1")))
                : new ArrayList<ByteBuffer>();
        avcC.setConfigurationVersion(1);
        if (!sps.isEmpty() && sps.get(0).remaining() > 3) {
            avcC.setAvcProfileIndication(sps.get(0).get(1) & 0xff);
            avcC.setProfileCompatibility(sps.get(0).get(2) & 0xff);
            avcC.setAvcLevelIndication(sps.get(0).get(3) & 0xff);
        }
        avcC.setLengthSizeMinusOne(3);
        avcC.setSequenceParameterSets(sps);
        avcC.setPictureParameterSets(pps);
        avcC.setHasExts(false);
        entry.addBox(avcC);
        return entry;
    }

    private static SampleEntry aacEntry(MediaFormat f) {
        int rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        AudioSampleEntry entry = new AudioSampleEntry(AudioSampleEntry.TYPE3);
        entry.setDataReferenceIndex(1);
        entry.setChannelCount(channels);
        entry.setSampleRate(rate);
        entry.setSampleSize(16);
        AudioSpecificConfig asc = new AudioSpecificConfig();
        if (f.containsKey("csd-0")) {
            byte[] csd = bytes(f.getByteBuffer("csd-0"));
            asc.setOriginalAudioObjectType((csd[0] & 0xff) >> 3);
            asc.setSamplingFrequencyIndex(((csd[0] & 7) << 1) | ((csd[1] & 0xff) >> 7));
            asc.setChannelConfiguration((csd[1] >> 3) & 0xf);
        } else {
            // AAC LC, as an Android encoder gives it.
            asc.setOriginalAudioObjectType(2);
            int index = 0;
            while (index < SAMPLE_RATES.length - 1 && SAMPLE_RATES[index] != rate) {
                index++;
            }
            asc.setSamplingFrequencyIndex(index);
            asc.setChannelConfiguration(channels);
        }
        DecoderConfigDescriptor dcd = new DecoderConfigDescriptor();
        dcd.setObjectTypeIndication(0x40);
        dcd.setStreamType(5);
        dcd.setBufferSizeDB(6144);
        dcd.setMaxBitRate(128000);
        dcd.setAvgBitRate(128000);
        dcd.setAudioSpecificInfo(asc);
        ESDescriptor esd = new ESDescriptor();
        esd.setEsId(1);
        esd.setDecoderConfigDescriptor(dcd);
        SLConfigDescriptor sl = new SLConfigDescriptor();
        sl.setPredefined(2);
        esd.setSlConfigDescriptor(sl);
        ESDescriptorBox esds = new ESDescriptorBox();
        esds.setEsDescriptor(esd);
        entry.addBox(esds);
        return entry;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        b.rewind();
        byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }
}
