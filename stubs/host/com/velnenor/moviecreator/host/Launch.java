/*
 * The start, for trying the app here: does what Android does when a user opens a video with it.
 * It registers the host stand-ins, enters the given MP4 file in the media database stand-in,
 * starts the named screen with the intent that the manifest declares for it, lets it settle,
 * prints the texts on the screen and writes a PNG of it. Not run by the normal test command:
 *
 *   mvn -q test -Dtest=Launch -Dvideo=clip.mp4 [-Dscreen=TrimVideoActivity] [-Dpng=screen.png]
 */
package com.velnenor.moviecreator.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.moviecreator.EditActivity;
import com.velnenor.moviecreator.MovieCreatorIntent;
import com.velnenor.moviecreator.TimeShiftVideoEditorActivity;
import com.velnenor.moviecreator.TrimVideoActivity;
import com.velnenor.moviecreator.util.MCConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private static final long STEP_MS = 20;

    /**
     * Copies the video under DCIM, as a camera leaves it, and enters it in the media database.
     */
    public static Uri enterVideo(File video) throws IOException {
        return enterVideo(video, MCConstants.DIR_DCIM);
    }

    /** The same, under the given DCIM folder, such as an SD card's. */
    public static Uri enterVideo(File video, String dcim) throws IOException {
        Host.install();
        File dir = new File(dcim, "100ANDRO");
        dir.mkdirs();
        File copy = new File(dir, video.getName());
        Files.copy(video.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Host.enter(RuntimeEnvironment.getApplication(), copy, null);
    }

    /** The intent that the manifest declares for the screen. */
    public static Intent intentFor(Class<? extends Activity> screen, Uri uri) {
        String action = screen == TrimVideoActivity.class ? "com.android.camera.action.TRIM"
                : screen == TimeShiftVideoEditorActivity.class
                        ? MovieCreatorIntent.ACTION_TIMESHIFT_VIDEO_EDITOR
                        : Intent.ACTION_EDIT;
        Intent intent = new Intent(action);
        intent.setDataAndType(uri, "video/mp4");
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return intent;
    }

    /**
     * Runs the main looper for the given time while the app's worker threads work, its clock
     * going with real time, as on a device.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void launch() throws Exception {
        String video = System.getProperty("video", "src/test/resources/clip.mp4");
        String screenName = System.getProperty("screen", "EditActivity");
        Class<? extends Activity> screen = Class.forName("com.velnenor.moviecreator." + screenName)
                .asSubclass(Activity.class);
        Uri uri = enterVideo(new File(video));
        Activity activity = Robolectric.buildActivity(screen, intentFor(screen, uri)).setup().get();
        settle(2000);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screenName + " on " + video
                + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getMessage() : dialog.toString()));
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        String png = System.getProperty("png", "target/" + screenName + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(png).getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
