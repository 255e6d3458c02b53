/*
 * Robolectric tests of TrimVideoActivity driven through the Screens helpers: each test starts the
 * activity, acts on its views, menu or action bar, and checks the shown times, the play button's
 * label, dialogs, finishing and the activities it starts. The save test resolves the viewed Uri
 * with Host.pathOf and checks the new file's directory, name pattern, length and media database
 * values against the source. Tests that need their own clip or SD card directory make it in the
 * temporary folder rule.
 */
package com.velnenor.moviecreator;

import static com.velnenor.moviecreator.Screens.alert;
import static com.velnenor.moviecreator.Screens.click;
import static com.velnenor.moviecreator.Screens.clickActionBar;
import static com.velnenor.moviecreator.Screens.drag;
import static com.velnenor.moviecreator.Screens.open;
import static com.velnenor.moviecreator.Screens.press;
import static com.velnenor.moviecreator.Screens.row;
import static com.velnenor.moviecreator.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.moviecreator.checker.PermissionCheckActivity;
import com.velnenor.moviecreator.checker.PermissionCheckActivityTest;
import com.velnenor.moviecreator.host.Host;
import com.velnenor.moviecreator.host.Launch;
import com.velnenor.moviecreator.ui.PlayPauseButtonBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {

    /**
     * JUnit makes this folder fresh for each test and deletes it afterwards, so clips and card
     * directories made here never leak between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void opensWithThePointersAt15And85Percent() throws Exception {
        TrimVideoActivity activity = open(TrimVideoActivity.class);
        // The default clip must open without any alert before the pointer times are read.
        assertNull(alert());
        assertEquals("00:00", text(activity, R.id.inpointer_time));
        assertEquals("00:05", text(activity, R.id.outpointer_time));
        // The interval shows seconds with one decimal. The pointers at 15 and 85 percent span 70
        // percent of the clip, so 4.1 s means a clip of about 5.9 s.
        assertEquals("4.1", text(activity, R.id.interval_time));
        // duration shows the selection's length in mm:ss, so the 4.1 s selection reads 00:04.
        assertEquals("00:04", text(activity, R.id.duration));
        // The selection bar must have built child views, since the drag tests act on it.
        assertTrue(((ViewGroup) activity.findViewById(R.id.selectionbar)).getChildCount() > 0);
    }

    @Test
    public void anotherActionFinishes() throws Exception {
        Uri uri = Launch.enterVideo(Screens.CLIP);
        // ACTION_VIEW is not an action this activity accepts, so setup must leave it finishing.
        Intent view = new Intent(Intent.ACTION_VIEW, uri)
                .setClass(RuntimeEnvironment.getApplication(), TrimVideoActivity.class);
        TrimVideoActivity activity =
                Robolectric.buildActivity(TrimVideoActivity.class, view).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatIsNoVideoShowsTheErrorDialog() throws Exception {
        Screens.start(TrimVideoActivity.class, Screens.enterNotVideo());
        // A file that is not a video must bring up an alert.
        assertNotNull(alert());
    }

    @Test
    public void draggingThePointersUpdatesTheTimes() throws Exception {
        TrimVideoActivity activity = open(TrimVideoActivity.class);
        drag(activity.findViewById(R.id.selectionbar), 0.85f, 0.6f, 0.5f);
        // With the out pointer moved from 85 to 60 percent, the selection covers 45 percent of the
        // roughly 5.9 s clip: 2.6 s, with the out point at 00:03.
        assertEquals("00:03", text(activity, R.id.outpointer_time));
        assertEquals("2.6", text(activity, R.id.interval_time));
    }

    @Test
    public void presetsLockTheLengthAndCustomFreesIt() throws Exception {
        TrimVideoActivity activity = open(TrimVideoActivity.class);
        // For this clip only the 5 s preset is visible; the 10 and 30 s presets are gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_trim_5).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_trim_10).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_trim_30).getVisibility());

        click(activity.findViewById(R.id.menu_trim_5));
        // The preset sets the interval to exactly 5.0 s.
        assertEquals("5.0", text(activity, R.id.interval_time));
        // Locked, a pointer drag moves the whole selection.
        drag(activity.findViewById(R.id.selectionbar), 0.85f, 0.6f, 0.5f);
        assertEquals("5.0", text(activity, R.id.interval_time));

        // Custom frees the length, so the same drag must now change the interval.
        click(activity.findViewById(R.id.menu_trim_custom));
        drag(activity.findViewById(R.id.selectionbar), 0.85f, 0.6f, 0.5f);
        assertFalse("5.0".equals(text(activity, R.id.interval_time)));
    }

    @Test
    public void playStopsAtTheOutPoint() throws Exception {
        TrimVideoActivity activity = open(TrimVideoActivity.class);
        // Shortens the selection to about 2.6 s before playing.
        drag(activity.findViewById(R.id.selectionbar), 0.85f, 0.6f, 0.5f);
        PlayPauseButtonBase button = activity.findViewById(R.id.playpause_button);
        click(button);
        Launch.settle(1000);
        // Still playing after a second, so the button offers pause.
        assertEquals(PlayPauseButtonBase.LabelImage.PAUSE, button.getLabelImage());
        click(button);
        Launch.settle(500);
        // Pausing turns the label back to play.
        assertEquals(PlayPauseButtonBase.LabelImage.PLAY, button.getLabelImage());
        click(button);
        Launch.settle(4000);
        // After resuming, 4 s outlasts the rest of the 2.6 s selection, so play must have stopped
        // by itself at the out point.
        assertEquals(PlayPauseButtonBase.LabelImage.PLAY, button.getLabelImage());
        // The position counts within the selection, so at the out point it is the length.
        assertEquals(text(activity, R.id.duration), text(activity, R.id.seekbar_position_time));
    }

    @Test
    public void savesTheSelectedPartBesideTheSourceAndViewsIt() throws Exception {
        Screens.installShareAndViewApps();
        TrimVideoActivity activity = open(TrimVideoActivity.class);
        // The 5 s preset gives a known length to check the saved file against.
        click(activity.findViewById(R.id.menu_trim_5));
        clickActionBar(activity, R.id.trim_video_save);
        // A ProgressDialog is shown while the save runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Launch.settle(3000);
        assertTrue(activity.isFinishing());

        // The view of the saved clip is the next activity the finished activity started.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Both paths come from the media database's _data column, so the saved file must have been
        // entered there.
        String saved = Host.pathOf(activity, view.getData());
        String source = Host.pathOf(activity, activity.getIntent().getData());
        assertEquals(new File(source).getParent(), new File(saved).getParent());
        // The name must be TRIM_, 8 digits, an underscore, 6 digits and .mp4; the path is the
        // failure message.
        assertTrue(saved, new File(saved).getName().matches("TRIM_\\d{8}_\\d{6}\\.mp4"));
        long ms = Screens.durationMs(saved);
        // The cut starts at the sync frame before the in point: up to a second more.
        assertTrue(Long.toString(ms), 5000 <= ms && ms <= 6100);
        ContentValues src = row(source);
        ContentValues dst = row(saved);
        // The saved clip must be taken no earlier than the source and keep its latitude to within
        // 1e-4.
        assertTrue(dst.getAsLong("datetaken") >= src.getAsLong("datetaken"));
        assertEquals(src.getAsDouble("latitude"), dst.getAsDouble("latitude"), 1e-4);
    }

    @Test
    public void cancellingTheSaveLeavesNoFileAndKeepsEditing() throws Exception {
        // Long enough that the remux outlasts the 200 ms that SaveHandler waits before a cancel.
        File clip = Screens.longClip(mFolder.getRoot(), 500);
        TrimVideoActivity activity =
                Screens.start(TrimVideoActivity.class, Launch.enterVideo(clip)).get();
        // The source's directory, where a finished save would have put its TRIM_ file.
        File dir = new File(Host.pathOf(activity, activity.getIntent().getData())).getParentFile();
        clickActionBar(activity, R.id.trim_video_save);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The negative button of the progress dialog cancels the save.
        press(progress, DialogInterface.BUTTON_NEGATIVE);
        Launch.settle(3000);
        // A cancelled save keeps the activity open for more editing.
        assertFalse(activity.isFinishing());
        // No partial TRIM_ file may be left beside the source; the name is the failure message.
        for (String name : dir.list()) {
            assertFalse(name, name.startsWith("TRIM_"));
        }
    }

    @Test
    public void removingAnSdCardThatDoesNotHoldTheClipKeepsEditing() throws Exception {
        // A fresh directory in the temporary folder stands as the card that gets removed, while
        // the clip is entered from Screens.CLIP.
        File card = mFolder.newFolder("sdcard1");
        Screens.insertSdCard(card);
        Screens.removeAnotherSdCardAndComeBack(
                Screens.start(TrimVideoActivity.class, Launch.enterVideo(Screens.CLIP)), card);
    }

    @Test
    public void aDeniedPermissionIsCheckedAndMultiWindowIsCovered() throws Exception {
        PermissionCheckActivityTest.denyStorage();
        // With storage denied, opening must start PermissionCheckActivity for a result.
        TrimVideoActivity activity = open(TrimVideoActivity.class);
        assertEquals(PermissionCheckActivity.class.getName(), shadowOf(activity)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Entering multi-window mode must start another activity; only that some activity was
        // started is checked.
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
