/*
 * Exercises the slow-motion editor on a copy of the test clip saved under a camera-style file
 * name. Tests drag the section ends on the arc time bar, then check the resulting duration,
 * playback, saving and leaving. open copies the clip into a temporary folder, enters it, and
 * deletes any earlier saved output. saved rebuilds the output path from the screen's intent, so
 * the save tests can inspect the written file, its media row and its metadata.
 */
package com.velnenor.moviecreator;

import static com.velnenor.moviecreator.Screens.alert;
import static com.velnenor.moviecreator.Screens.arcDrag;
import static com.velnenor.moviecreator.Screens.click;
import static com.velnenor.moviecreator.Screens.press;
import static com.velnenor.moviecreator.Screens.row;
import static com.velnenor.moviecreator.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.velnenor.moviecreator.checker.PermissionCheckActivity;
import com.velnenor.moviecreator.checker.PermissionCheckActivityTest;
import com.velnenor.moviecreator.host.Host;
import com.velnenor.moviecreator.host.Launch;
import com.velnenor.mp4metadatamanager.Mp4MetadataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TimeShiftVideoEditorActivityTest {

    /**
     * The file name the clip is given on copy; the save tests expect output named SAVED next to
     * it.
     */
    private static final String NAME = "VID_20261217101500.mp4";
    private static final String SAVED = "VID_SM_P120F_20261217101500.mp4";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Opens the clip as the camera names it, under DCIM. */
    private TimeShiftVideoEditorActivity open() throws Exception {
        // The copy lives in the per-test temporary folder, so Files.copy never finds an existing
        // target.
        File camera = new File(mFolder.getRoot(), NAME);
        Files.copy(Screens.CLIP.toPath(), camera.toPath());
        Uri uri = Launch.enterVideo(camera);
        // DCIM stays where the first test of this JVM found it, so an earlier save may be there.
        new File(new File(Host.pathOf(RuntimeEnvironment.getApplication(), uri)).getParent(),
                SAVED).delete();
        // Leftovers are deleted before the screen starts, so the exists checks below see only this
        // test's save.
        return Screens.start(TimeShiftVideoEditorActivity.class, uri).get();
    }

    private static File saved(TimeShiftVideoEditorActivity activity) {
        // The output is looked for in the source file's folder, resolved from the Uri the screen
        // was started with.
        String source = Host.pathOf(activity, activity.getIntent().getData());
        return new File(new File(source).getParent(), SAVED);
    }

    @Test
    public void opensWithTheDefaultSlowSection() throws Exception {
        TimeShiftVideoEditorActivity activity = open();
        assertNull(alert());
        // 20% to 80% of the 6-second clip is slowed down.
        assertEquals("00:16", text(activity, R.id.duration));
    }

    @Test
    public void aFileThatIsNoVideoShowsTheErrorDialog() throws Exception {
        Screens.start(TimeShiftVideoEditorActivity.class, Screens.enterNotVideo());
        assertNotNull(alert());
    }

    @Test
    public void draggingASectionEndChangesTheLength() throws Exception {
        TimeShiftVideoEditorActivity activity = open();
        // The section runs from 228 to 312 degrees of the arc from 200 to 340.
        arcDrag(activity.findViewById(R.id.arcTimebar), 312, 290);
        assertEquals("00:13", text(activity, R.id.duration));
        // Once the finger is up, the preview shows the seek position again.
        Field frame = TimeShiftVideoEditorActivity.class.getDeclaredField("mFrameToShow");
        frame.setAccessible(true);
        // mFrameToShow is private, so it is read by reflection and compared through its string
        // form.
        assertEquals("SEEK", frame.get(activity).toString());
        // A new section drawn on the free part of the arc slows down more.
        arcDrag(activity.findViewById(R.id.arcTimebar), 205, 216);
        // 205 to 216 degrees lies before the existing section, adding a second slowed stretch and
        // giving 00:14.
        assertEquals("00:14", text(activity, R.id.duration));
    }

    @Test
    public void playPausesAndPlaysToTheEnd() throws Exception {
        TimeShiftVideoEditorActivity activity = open();
        // Pulling the end to 236 leaves a short section from 228 to 236, so playback finishes
        // sooner.
        arcDrag(activity.findViewById(R.id.arcTimebar), 312, 236);
        String length = text(activity, R.id.duration);
        View play = activity.findViewById(R.id.play_button);
        View pause = activity.findViewById(R.id.pause_button);
        click(play);
        Launch.settle(1000);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertNotEquals(View.VISIBLE, play.getVisibility());
        click(pause);
        Launch.settle(300);
        assertEquals(View.VISIBLE, play.getVisibility());
        click(play);
        // The wait is the duration's seconds plus one second, so playback has reached the end and
        // the position equals the length.
        Launch.settle(Integer.parseInt(length.substring(3)) * 1000 + 1000);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(length, text(activity, R.id.seekbar_position_time));
    }

    @Test
    public void savesTheSlowedVideoBesideTheSource() throws Exception {
        TimeShiftVideoEditorActivity activity = open();
        click(activity.findViewById(R.id.done_button));
        // Saving with the default section takes up to ten seconds before the screen finishes.
        Launch.settle(10000);
        assertTrue(activity.isFinishing());

        File saved = saved(activity);
        assertTrue(saved.isFile());
        // The saved file is about sixteen seconds long; integer division of the retriever's
        // milliseconds drops the fraction.
        assertEquals(16, Screens.durationMs(saved.getPath()) / 1000);
        ContentValues src = row(Host.pathOf(activity, activity.getIntent().getData()));
        ContentValues dst = row(saved.getPath());
        // The output's media row must have a date taken no earlier than the source's and the same
        // longitude within 1e-4.
        assertTrue(dst.getAsLong("datetaken") >= src.getAsLong("datetaken"));
        assertEquals(src.getAsDouble("longitude"), dst.getAsDouble("longitude"), 1e-4);
        Mp4MetadataManager manager = Mp4MetadataManager.create(saved.getPath());
        // The first Somc metadata entry of the output must carry the SOURCE_CAMERA flag, and the
        // manager is released afterwards.
        assertTrue(((Mp4MetadataManager.SomcFlags) manager.getSomcMetadata().get(0))
                .getFlag(Mp4MetadataManager.FlagValues.SOURCE_CAMERA));
        manager.release();
    }

    @Test
    public void withoutASlowSectionSaveJustFinishes() throws Exception {
        TimeShiftVideoEditorActivity activity = open();
        // Dragging the end back onto the start at 228 leaves no slowed section, so the duration is
        // the plain 00:06 and done writes no file.
        arcDrag(activity.findViewById(R.id.arcTimebar), 312, 228);
        assertEquals("00:06", text(activity, R.id.duration));
        click(activity.findViewById(R.id.done_button));
        Launch.settle(1000);
        assertTrue(activity.isFinishing());
        assertFalse(saved(activity).exists());
    }

    @Test
    public void backAsksToSave() throws Exception {
        TimeShiftVideoEditorActivity activity = open();
        activity.onBackPressed();
        Launch.settle(200);
        // As in the edit screen, the negative button keeps editing and the neutral button finishes
        // without writing output.
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Launch.settle(200);
        press(alert(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertFalse(saved(activity).exists());
    }

    @Test
    public void removingAnSdCardThatDoesNotHoldTheClipKeepsEditing() throws Exception {
        // The card folder is registered as a mounted removable volume, while the screen opens the
        // original clip, which is not on that card.
        File card = mFolder.newFolder("sdcard1");
        Screens.insertSdCard(card);
        Screens.removeAnotherSdCardAndComeBack(Screens.start(
                TimeShiftVideoEditorActivity.class, Launch.enterVideo(Screens.CLIP)), card);
    }

    @Test
    public void aDeniedPermissionIsChecked() throws Exception {
        // With storage permission denied, opening the editor must start PermissionCheckActivity
        // for a result.
        PermissionCheckActivityTest.denyStorage();
        TimeShiftVideoEditorActivity activity = open();
        assertEquals(PermissionCheckActivity.class.getName(), shadowOf(activity)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
