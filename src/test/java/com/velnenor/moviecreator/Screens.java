package com.velnenor.moviecreator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.moviecreator.host.Host;
import com.velnenor.moviecreator.host.Launch;
import com.velnenor.moviecreator.util.MCConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Drives the screens as a user does, on the test clip entered in the media stand-in. */
final class Screens {

    static final File CLIP = new File("src/test/resources/clip.mp4");

    private Screens() {
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Uri uri) {
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, Launch.intentFor(screen, uri)).setup();
        Launch.settle(500);
        draw(controller.get());
        return controller;
    }

    static <T extends Activity> T open(Class<T> screen) throws Exception {
        return start(screen, Launch.enterVideo(CLIP)).get();
    }

    /** Draws the window once, as a device's display does; some views set up on first draw. */
    static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
    }

    /**
     * A finger's drag along ArcTimeBar's circle (portrait: centred below the bar), from one angle
     * to another in degrees, clockwise from the right.
     */
    static void arcDrag(View bar, double fromDegrees, double toDegrees) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        Resources res = bar.getResources();
        double cx = at[0] + bar.getWidth() / 2.0;
        double cy = at[1] + bar.getHeight()
                + res.getDimensionPixelSize(R.dimen.arcTimebar_normal_circle_offset);
        double r = res.getDimensionPixelSize(R.dimen.arcTimebar_circle_radius);
        View root = bar.getRootView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            double a = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * Math.min(i, 5) / 5);
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action,
                    (float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), 0));
        }
        Launch.settle(300);
    }

    /** The test clip repeated, as one long camera clip. */
    static File longClip(File dir, int times) throws Exception {
        File out = new File(dir, "long.mp4");
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(CLIP.getPath());
        MediaMuxer muxer = new MediaMuxer(out.getPath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        for (int t = 0; t < extractor.getTrackCount(); t++) {
            extractor.selectTrack(t);
            muxer.addTrack(extractor.getTrackFormat(t));
        }
        muxer.start();
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long clipUs = durationMs(CLIP.getPath()) * 1000;
        for (int i = 0; i < times; i++) {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (extractor.getSampleTrackIndex() >= 0) {
                int size = extractor.readSampleData(buffer, 0);
                info.set(0, size, i * clipUs + extractor.getSampleTime(),
                        extractor.getSampleFlags());
                muxer.writeSampleData(extractor.getSampleTrackIndex(), buffer, info);
                extractor.advance();
            }
        }
        muxer.stop();
        muxer.release();
        extractor.release();
        return out;
    }

    /** Enters a file that is no video, under DCIM, in the media stand-in. */
    static Uri enterNotVideo() throws IOException {
        Host.install();
        File notVideo = new File(MCConstants.DIR_DCIM, "broken.mp4");
        notVideo.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(notVideo)) {
            w.write("not a video");
        }
        return Host.enter(RuntimeEnvironment.getApplication(), notVideo, "video/mp4");
    }

    /** A mounted SD card at the given folder, as the device lists it. */
    static void insertSdCard(File card) {
        StorageManager storage = RuntimeEnvironment.getApplication()
                .getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sdcard1", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
    }

    /**
     * Removes an inserted SD card that does not hold the clip, then leaves and comes back to the
     * screen, which goes on editing.
     */
    static void removeAnotherSdCardAndComeBack(ActivityController<?> controller, File card) {
        controller.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        Launch.settle(200);
        controller.pause().resume();
        Launch.settle(500);
        assertNull(alert());
        assertFalse(controller.get().isFinishing());
    }

    /** A finger's tap: down and up at the view's centre, through its touch listeners. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Launch.settle(200);
    }

    /** A finger's drag along the view from one fraction of its width to another, near its top. */
    static void drag(View view, float from, float to) {
        drag(view, from, to, 0.125f);
    }

    /**
     * A finger's drag across the view at a fraction of its height, from one fraction of its width
     * to another, given to the window as a finger's touches are, so that the views above it see
     * them first.
     */
    static void drag(View view, float from, float to, float height) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        float y = at[1] + view.getHeight() * height;
        float x0 = at[0] + view.getWidth() * from;
        float x1 = at[0] + view.getWidth() * to;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
        Launch.settle(300);
    }

    static void click(View view) {
        view.performClick();
        Launch.settle(200);
    }

    static void clickActionBar(Activity activity, int id) {
        click(activity.getActionBar().getCustomView().findViewById(id));
    }

    static void clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Launch.settle(200);
    }

    /** Installs an app that shares and views images and videos, as a device has. */
    static void installShareAndViewApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName("org.example.gallery", "org.example.gallery.Main");
        pm.addActivityIfNotPresent(app);
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_VIEW}) {
            for (String type : new String[] {"image/*", "video/*"}) {
                IntentFilter filter = new IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                try {
                    filter.addDataType(type);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new IllegalArgumentException(e);
                }
                pm.addIntentFilterForActivity(app, filter);
            }
        }
        // Robolectric does not look up a content Uri's type when it resolves an intent.
        IntentFilter content = new IntentFilter(Intent.ACTION_VIEW);
        content.addCategory(Intent.CATEGORY_DEFAULT);
        content.addDataScheme("content");
        pm.addIntentFilterForActivity(app, content);
    }

    /** The intent inside the chooser that the screen started last. */
    static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The rows of the media stand-in, by their _data. */
    static ContentValues row(String path) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), null, "_data = ?",
                new String[] {path}, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    /** The duration in milliseconds that the retriever reads from a video file. */
    static long durationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        return Long.parseLong(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The alert dialog on the screen, or null. */
    static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Launch.settle(200);
    }
}
