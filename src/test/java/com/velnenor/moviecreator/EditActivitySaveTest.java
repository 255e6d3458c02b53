/*
 * Robolectric tests that drive EditActivity through the Screens and Launch helpers: taking a
 * photo, saving with metadata, cancelling a save, sharing, the storage permission check,
 * multi-window and SD card removal. The static helpers at the top turn the activity's source Uri
 * into a file path and into the folder where edited videos land, so tests can check MediaStore
 * rows and count output files. Steps that start background work are followed by Launch.settle
 * before asserting.
 */
package com.velnenor.moviecreator;

import static com.velnenor.moviecreator.Screens.alert;
import static com.velnenor.moviecreator.Screens.chosen;
import static com.velnenor.moviecreator.Screens.click;
import static com.velnenor.moviecreator.Screens.clickActionBar;
import static com.velnenor.moviecreator.Screens.clickMenu;
import static com.velnenor.moviecreator.Screens.open;
import static com.velnenor.moviecreator.Screens.press;
import static com.velnenor.moviecreator.Screens.row;
import static com.velnenor.moviecreator.Screens.start;
import static com.velnenor.moviecreator.Screens.tap;
import static com.velnenor.moviecreator.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.velnenor.moviecreator.checker.PermissionCheckActivity;
import com.velnenor.moviecreator.checker.PermissionCheckActivityTest;
import com.velnenor.moviecreator.host.Host;
import com.velnenor.moviecreator.host.Launch;
import com.velnenor.moviecreator.photo.ScreenshotAnimation;
import com.velnenor.mp4metadatamanager.Mp4MetadataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditActivitySaveTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; it holds the long clip and
     * the fake SD card.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Resolves a MediaStore Uri to its file path through Host, using the application context.
     */
    private static String pathOf(Uri uri) {
        return Host.pathOf(RuntimeEnvironment.getApplication(), uri);
    }

    /**
     * The Uri the editor was started with, which is the clip being edited.
     */
    private static Uri source(Activity activity) {
        return activity.getIntent().getData();
    }

    /** Where SavePathGenerator puts the edited videos of the source. */
    private static File editedDir(Activity activity) {
        // Asks SavePathGenerator for a save path of the source and keeps only its parent, so tests
        // can list or count the files saved there.
        return new File(new SavePathGenerator().generateSavePathForMovieCreator(
                pathOf(source(activity)))).getParentFile();
    }

    @Test
    public void capturesAPhotoAndOffersToShareIt() throws Exception {
        Screens.installShareAndViewApps();
        EditActivity activity = open(EditActivity.class);
        tap(activity.findViewById(R.id.top_menu_screenshot));
        clickActionBar(activity, R.id.editor_check);
        Launch.settle(1500);

        View snackbar = activity.findViewById(R.id.share_snackbar_layout);
        assertEquals(View.VISIBLE, snackbar.getVisibility());
        click(activity.findViewById(R.id.share_snackbar_button));
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String photo = pathOf((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The path is the assertion message, so a failing run shows the actual file name.
        assertTrue(photo, photo.endsWith("_000000.jpg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the bounds, so the photo's size is checked without loading its pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, size);
        assertEquals(160, size.outWidth);
        assertEquals(120, size.outHeight);
        long sourceTaken = row(pathOf(source(activity))).getAsLong("datetaken");
        // datetaken is in milliseconds; the photo is expected exactly one later than its source.
        assertEquals(sourceTaken + 1, (long) row(photo).getAsLong("datetaken"));
    }

    @Test
    public void aSecondPhotoDuringTheAnimationFinishesEachOnce() throws Exception {
        // Created only, so that no preview runs beside the animations.
        ScreenshotAnimation animation = new ScreenshotAnimation(Robolectric.buildActivity(
                EditActivity.class, Launch.intentFor(EditActivity.class,
                        Launch.enterVideo(Screens.CLIP))).create().get());
        animation.setFrontView();
        // One counter per photo; each must end at exactly 1.
        final int[] finished = new int[2];
        final ScreenshotAnimation.SaveAnimationListener[] listeners =
                new ScreenshotAnimation.SaveAnimationListener[2];
        for (int i = 0; i < 2; i++) {
            // A final copy of the loop index, because the anonymous listener can capture only
            // effectively final locals.
            final int photo = i;
            listeners[i] = new ScreenshotAnimation.SaveAnimationListener() {
                @Override
                public void onFinished() {
                    finished[photo]++;
                }

                @Override
                public void onFailed() {
                }
            };
        }
        final Bitmap frame = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        animation.takeScreenshot(frame, listeners[0], true, true);
        // The second photo comes 200 ms into the first one's animation.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> animation.takeScreenshot(frame, listeners[1], true, true), 200);
        // Runs main-looper tasks for 5 s of simulated time, long enough for the delayed second
        // photo and both animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertArrayEquals(new int[] {1, 1}, finished);
    }

    @Test
    public void savesTheEditedVideoWithItsMetadata() throws Exception {
        EditActivity activity = EditActivityTest.openEdited();
        // The duration shown after editing, compared later with the saved file's real length.
        String edited = text(activity, R.id.duration);
        clickMenu(activity, R.id.action_save);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Launch.settle(8000);
        // A finished save closes the editor.
        assertTrue(activity.isFinishing());

        ContentValues saved = null;
        String sourcePath = pathOf(source(activity));
        // Keeps the row of the last file listed; assertNotNull below only requires that at least
        // one file in the folder has a row.
        for (File f : editedDir(activity).listFiles()) {
            saved = row(f.getPath());
        }
        assertNotNull(saved);
        String path = saved.getAsString(MediaStore.MediaColumns.DATA);
        // Duration in whole seconds formatted like the screen: 6400 ms becomes "00:06"; this holds
        // only for clips under a minute.
        assertEquals(edited, String.format("00:%02d", Screens.durationMs(path) / 1000));
        ContentValues src = row(sourcePath);
        assertTrue(saved.getAsLong("datetaken") > src.getAsLong("datetaken"));
        // Location must match the source within 1e-4 degrees.
        assertEquals(src.getAsDouble("latitude"), saved.getAsDouble("latitude"), 1e-4);
        assertEquals(src.getAsDouble("longitude"), saved.getAsDouble("longitude"), 1e-4);
        Mp4MetadataManager manager = Mp4MetadataManager.create(path);
        Mp4MetadataManager.SomcFlags flags =
                (Mp4MetadataManager.SomcFlags) manager.getSomcMetadata().get(0);
        // Released before asserting, so a failing assertion does not leave the file open.
        manager.release();
        assertTrue(flags.getFlag(Mp4MetadataManager.FlagValues.SOURCE_CAMERA));
    }

    @Test
    public void theClipsFileUriInANewIntentKeepsItSavable() throws Exception {
        ActivityController<EditActivity> controller =
                start(EditActivity.class, Launch.enterVideo(Screens.CLIP));
        EditActivity activity = EditActivityTest.edit(controller.get());
        File clip = new File(pathOf(source(activity)));
        File dir = editedDir(activity);
        // The folder may not exist yet, in which case the count starts at 0.
        int before = dir.exists() ? dir.list().length : 0;
        // New intents reach a running activity while it is paused, so the controller pauses,
        // delivers, then resumes.
        controller.pause().newIntent(new Intent(Intent.ACTION_EDIT, Uri.fromFile(clip))).resume();
        Launch.settle(500);
        clickMenu(activity, R.id.action_save);
        Launch.settle(8000);
        assertEquals(before + 1, dir.list().length);
    }

    @Test
    public void cancellingASaveLeavesNoFileAndStays() throws Exception {
        // A long clip, so that the save is still running when the cancel comes.
        EditActivity activity = Screens.start(EditActivity.class,
                Launch.enterVideo(Screens.longClip(mFolder.getRoot(), 100))).get();
        tap(activity.findViewById(R.id.top_menu_speed));
        click(activity.findViewById(R.id.menu_speed_half));
        clickActionBar(activity, R.id.editor_check);
        clickMenu(activity, R.id.action_save);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog's negative button cancels the save.
        press(progress, DialogInterface.BUTTON_NEGATIVE);
        Launch.settle(3000);
        assertEquals(activity.getString(R.string.movie_creator_strings_cancel_saving_toast_txt),
                ShadowToast.getTextOfLatestToast());
        File[] files = editedDir(activity).listFiles();
        // listFiles returns null when the folder was never created; either that or an empty folder
        // means nothing was left.
        assertTrue(files == null || files.length == 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharingAnUneditedClipSharesTheSource() throws Exception {
        Screens.installShareAndViewApps();
        EditActivity activity = open(EditActivity.class);
        clickMenu(activity, R.id.action_share);
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // An unedited clip is shared as its source Uri, with no save.
        assertEquals(source(activity), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharingAnEditedClipSavesItFirstEvenAfterACancelledSave() throws Exception {
        Screens.installShareAndViewApps();
        EditActivity activity = EditActivityTest.openEdited();
        clickMenu(activity, R.id.action_save);
        press((ProgressDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Launch.settle(2000);

        clickMenu(activity, R.id.action_share);
        // Sharing an edited clip first shows an alert; its positive button lets the save go ahead.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        Launch.settle(8000);
        Intent share = chosen(activity);
        assertNotNull(share);
        String saved = pathOf((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared file must be a new save in the edited folder, so the earlier cancel does not
        // block saving.
        assertEquals(editedDir(activity), new File(saved).getParentFile());
        assertTrue(new File(saved).isFile());
    }

    @Test
    public void aDeniedPermissionIsCheckedFirst() throws Exception {
        PermissionCheckActivityTest.denyStorage();
        ActivityController<EditActivity> controller =
                Screens.start(EditActivity.class, Launch.enterVideo(Screens.CLIP));
        EditActivity activity = controller.get();
        // With storage denied, the editor starts the permission check for a result before anything
        // else.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionCheckActivity.class.getName(), check.getComponent().getClassName());

        // The check is a translucent screen over the editor, which pauses meanwhile.
        controller.pause();
        // An OK result lets the editor load the clip, whose duration then shows as "00:06".
        shadowOf(activity).receiveResult(check, Activity.RESULT_OK, null);
        controller.resume();
        Launch.settle(500);
        assertEquals("00:06", text(activity, R.id.duration));
    }

    @Test
    public void goingToAppInfoOpensTheSettingsAndFinishes() throws Exception {
        PermissionCheckActivityTest.denyStorage();
        EditActivity activity = Screens.start(EditActivity.class,
                Launch.enterVideo(Screens.CLIP)).get();
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_FIRST_USER with the user-continue reason sends the user to the app's details in
        // Settings and closes the editor.
        shadowOf(activity).receiveResult(check, Activity.RESULT_FIRST_USER, new Intent()
                .putExtra(PermissionCheckActivity.EXTRA_REASON,
                        PermissionCheckActivity.REASON_CODE_USER_CONTINUE));
        Launch.settle(200);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multiWindowStartsTheCover() throws Exception {
        EditActivity activity = open(EditActivity.class);
        // Set first so that isInMultiWindowMode is already true when the callback runs.
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true);
        assertEquals(MultiWindowCoverActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingTheSdCardThatHoldsTheClipShowsTheError() throws Exception {
        File card = mFolder.newFolder("sdcard1");
        Screens.insertSdCard(card);
        EditActivity activity = start(EditActivity.class,
                Launch.enterVideo(Screens.CLIP, new File(card, "DCIM").getPath())).get();
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card)));
        Launch.settle(200);
        // Losing the card that holds the clip shows an alert.
        assertNotNull(alert());
    }

    @Test
    public void removingAnSdCardThatDoesNotHoldTheClipKeepsTheScreen() throws Exception {
        File card = mFolder.newFolder("sdcard1");
        Screens.insertSdCard(card);
        EditActivity activity = open(EditActivity.class);
        // The clip is not on this card, so removing it must leave the editor open with no alert.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        Launch.settle(200);
        assertNull(alert());
        assertFalse(activity.isFinishing());
    }
}
