/*
 * Host stand-in, for the tests and the start only: sets up what a device gives the app, on top of
 * Robolectric: the media database, codecs with buffers as large as the samples, and the media
 * scanner's work. The shadows themselves are named in robolectric.properties.
 */
package com.velnenor.moviecreator.host;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Host {

    private static final int CODEC_BUFFER_SIZE = 512 * 1024;
    private static final int AAC_FRAME_SAMPLES = 1024;

    private Host() {
    }

    /** Registers the media database and the pass-through codecs. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(
                CODEC_BUFFER_SIZE, CODEC_BUFFER_SIZE, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                });
        ShadowMediaCodec.addDecoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
        // Decoding sound is the device's: each AAC frame gives 1024 frames of silent 16-bit PCM,
        // so that the PCM lasts as long as the sound.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(
                CODEC_BUFFER_SIZE, CODEC_BUFFER_SIZE, new ShadowMediaCodec.CodecConfig.Codec() {
                    private int mChannels = 1;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                            MediaCrypto crypto, int flags) {
                        mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (in.hasRemaining()) {
                            in.position(in.limit());
                            out.put(new byte[AAC_FRAME_SAMPLES * 2 * mChannels]);
                        }
                    }
                }));
    }

    /** The file behind a content Uri (its _data column) or a file Uri. */
    public static String pathOf(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Enters a file in the media database as the scanner does, with what it reads from the file.
     *
     * @return its content Uri, or null when the file does not exist.
     */
    public static Uri enter(Context context, File file, String mime) {
        if (!file.isFile()) {
            return null;
        }
        String name = file.getName();
        if (mime == null) {
            String lower = name.toLowerCase();
            mime = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                    : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, file.lastModified());
        if (mime.startsWith("video/")) {
            try {
                Mp4Media media = Mp4Media.open(file.getPath());
                values.put(MediaStore.Video.VideoColumns.DURATION, media.durationUs / 1000);
                values.put(MediaStore.MediaColumns.WIDTH, media.width);
                values.put(MediaStore.MediaColumns.HEIGHT, media.height);
                if (media.location != null) {
                    Matcher m = Pattern.compile("([+-][0-9.]+)([+-][0-9.]+)")
                            .matcher(media.location);
                    if (m.find()) {
                        values.put(MediaStore.Video.VideoColumns.LATITUDE,
                                Double.parseDouble(m.group(1)));
                        values.put(MediaStore.Video.VideoColumns.LONGITUDE,
                                Double.parseDouble(m.group(2)));
                    }
                }
            } catch (IOException e) {
                // Entered as a file that is no video, as the scanner does.
            }
        }
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"),
                values);
    }
}
