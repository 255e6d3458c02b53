/*
 * Host stand-in helper, for the tests and the start only: reads an MP4 file with org.mp4parser
 * and gives its tracks in the form that Android's media framework gives them (MediaFormat with
 * codec config, samples in decode order with presentation times and sync flags, AVC samples with
 * start codes). The device does this in its native media framework, which Robolectric lacks.
 */
package com.velnenor.moviecreator.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.apple.AppleGPSCoordinatesBox;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.boxes.threegpp.ts26244.LocationInformationBox;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Mp4Media {

    static final byte[] START_CODE = {0, 0, 0, 1};

    /** One track's samples in decode order. */
    public static final class TrackData {
        public final MediaFormat format;
        final List<Sample> samples;
        final long[] decodeUs;
        final long[] presentationUs;
        final boolean[] sync;
        final boolean avc;

        TrackData(MediaFormat format, List<Sample> samples, long[] decodeUs, long[] presentationUs,
                boolean[] sync, boolean avc) {
            this.format = format;
            this.samples = samples;
            this.decodeUs = decodeUs;
            this.presentationUs = presentationUs;
            this.sync = sync;
            this.avc = avc;
        }

        int count() {
            return samples.size();
        }

        int flags(int i) {
            return sync[i] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        /** The sample's bytes; an AVC sample's 4-byte NAL lengths become start codes. */
        ByteBuffer data(int i) {
            ByteBuffer src = samples.get(i).asByteBuffer().duplicate();
            if (!avc) {
                return src;
            }
            ByteBuffer out = ByteBuffer.allocate(src.remaining());
            while (src.remaining() >= 4) {
                int len = src.getInt();
                out.put(START_CODE);
                ByteBuffer nal = src.slice();
                nal.limit(Math.min(len, nal.remaining()));
                out.put(nal);
                src.position(src.position() + nal.limit());
            }
            out.flip();
            return out;
        }
    }

    public final String path;
    public final List<TrackData> tracks = new ArrayList<TrackData>();
    public final long durationUs;
    public final int width;
    public final int height;
    public final int rotation;
    /** ISO 6709, or null. */
    public final String location;

    private Mp4Media(String path) throws IOException {
        this.path = path;
        Movie movie = MovieCreator.build(path);
        long duration = 0;
        int w = 0;
        int h = 0;
        int rot = 0;
        for (Track t : movie.getTracks()) {
            long timescale = t.getTrackMetaData().getTimescale();
            long[] durations = t.getSampleDurations();
            int n = durations.length;
            long[] dts = new long[n];
            long[] pts = new long[n];
            long[] offsets = compositionOffsets(t, n);
            long time = 0;
            for (int i = 0; i < n; i++) {
                dts[i] = time * 1000000L / timescale;
                pts[i] = (time + offsets[i]) * 1000000L / timescale;
                time += durations[i];
            }
            duration = Math.max(duration, time * 1000000L / timescale);
            boolean[] sync = new boolean[n];
            long[] syncSamples = t.getSyncSamples();
            if (syncSamples == null || syncSamples.length == 0) {
                Arrays.fill(sync, true);
            } else {
                for (long s : syncSamples) {
                    sync[(int) s - 1] = true;
                }
            }
            SampleEntry entry = t.getSampleEntries().get(0);
            MediaFormat format;
            boolean avc = false;
            if (entry instanceof VisualSampleEntry) {
                VisualSampleEntry v = (VisualSampleEntry) entry;
                AvcConfigurationBox avcC = Path.getPath(v, "avcC");
                // A visual track without avcC is named "video/" plus its sample entry type, such
                // as video/hvc1, and gets no codec config, while Android names HEVC video/hevc and
                // gives its csd.
                String mime = avcC != null ? MediaFormat.MIMETYPE_VIDEO_AVC
                        : "video/" + v.getType();
                format = MediaFormat.createVideoFormat(mime, v.getWidth(), v.getHeight());
                if (avcC != null) {
                    avc = true;
                    format.setByteBuffer("csd-0", withStartCodes(avcC.getSequenceParameterSets()));
                    format.setByteBuffer("csd-1", withStartCodes(avcC.getPictureParameterSets()));
                }
                w = v.getWidth();
                h = v.getHeight();
                rot = rotation(t.getTrackMetaData().getMatrix());
                if (n > 1) {
                    format.setInteger(MediaFormat.KEY_FRAME_RATE,
                            (int) Math.round((n - 1) * 1000000.0 / (dts[n - 1] - dts[0])));
                }
            } else if (entry instanceof AudioSampleEntry) {
                AudioSampleEntry a = (AudioSampleEntry) entry;
                ESDescriptorBox esds = Path.getPath(a, "esds");
                // Any track with an esds box is named AAC here, and other audio becomes "audio/"
                // plus its entry type, such as audio/samr, while Android reads the object type in
                // esds and uses names such as audio/3gpp.
                String mime = esds != null ? MediaFormat.MIMETYPE_AUDIO_AAC : "audio/" + a.getType();
                format = MediaFormat.createAudioFormat(mime, (int) a.getSampleRate(),
                        a.getChannelCount());
                if (esds != null && esds.getEsDescriptor().getDecoderConfigDescriptor()
                        .getAudioSpecificInfo() != null) {
                    byte[] asc = esds.getEsDescriptor().getDecoderConfigDescriptor()
                            .getAudioSpecificInfo().getConfigBytes();
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(asc));
                }
            } else {
                format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, "application/" + entry.getType());
            }
            int maxSize = 0;
            for (Sample s : t.getSamples()) {
                maxSize = (int) Math.max(maxSize, s.getSize());
            }
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
            format.setLong(MediaFormat.KEY_DURATION, time * 1000000L / timescale);
            tracks.add(new TrackData(format, t.getSamples(), dts, pts, sync, avc));
        }
        durationUs = duration;
        width = w;
        height = h;
        rotation = rot;
        location = readLocation(path);
    }

    /**
     * @throws IOException when the file is missing or is no MP4.
     */
    public static Mp4Media open(String path) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new IOException("no file: " + path);
        }
        try {
            Mp4Media media = new Mp4Media(path);
            if (media.tracks.isEmpty()) {
                throw new IOException("no tracks: " + path);
            }
            return media;
        } catch (RuntimeException e) {
            throw new IOException("not an MP4 file: " + path, e);
        }
    }

    public TrackData video() {
        for (TrackData t : tracks) {
            if (t.format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                return t;
            }
        }
        return null;
    }

    private static long[] compositionOffsets(Track t, int n) {
        long[] offsets = new long[n];
        List<CompositionTimeToSample.Entry> entries = t.getCompositionTimeEntries();
        if (entries != null) {
            int i = 0;
            for (CompositionTimeToSample.Entry e : entries) {
                for (int c = 0; c < e.getCount() && i < n; c++) {
                    offsets[i++] = e.getOffset();
                }
            }
        }
        return offsets;
    }

    private static ByteBuffer withStartCodes(List<ByteBuffer> units) {
        int size = 0;
        for (ByteBuffer b : units) {
            size += 4 + b.remaining();
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        for (ByteBuffer b : units) {
            out.put(START_CODE).put(b.duplicate());
        }
        out.flip();
        return out;
    }

    private static int rotation(Matrix m) {
        if (Matrix.ROTATE_90.equals(m)) {
            return 90;
        } else if (Matrix.ROTATE_180.equals(m)) {
            return 180;
        } else if (Matrix.ROTATE_270.equals(m)) {
            return 270;
        }
        return 0;
    }

    /** From the udta box ©xyz, as phones write it, or loci, as ffmpeg writes it. */
    private static String readLocation(String path) throws IOException {
        try (IsoFile iso = new IsoFile(path)) {
            for (Box b : Path.<Box>getPaths(iso, "moov/udta/©xyz")) {
                if (b instanceof AppleGPSCoordinatesBox) {
                    return ((AppleGPSCoordinatesBox) b).getValue();
                }
            }
            LocationInformationBox loci = Path.getPath(iso, "moov/udta/loci");
            if (loci != null) {
                return String.format(Locale.US, "%+.4f%+.4f/", loci.getLatitude(),
                        loci.getLongitude());
            }
        }
        return null;
    }
}
