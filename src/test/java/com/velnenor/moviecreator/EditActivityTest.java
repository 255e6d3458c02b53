/*
 * Exercises the edit screen through Robolectric the way a user drives it, using the Screens
 * helpers to tap, click, drag and read text on the six-second test clip. Each test opens a fresh
 * screen, performs gestures or menu actions, and checks the duration label, the seek time or which
 * dialogs and menus appear. Launch.settle after an action gives the screen time to react before
 * the assertions run. Some tests read private state through reflection, so renaming those fields
 * breaks them.
 */
package com.velnenor.moviecreator;

import static com.velnenor.moviecreator.Screens.alert;
import static com.velnenor.moviecreator.Screens.click;
import static com.velnenor.moviecreator.Screens.clickActionBar;
import static com.velnenor.moviecreator.Screens.clickMenu;
import static com.velnenor.moviecreator.Screens.open;
import static com.velnenor.moviecreator.Screens.press;
import static com.velnenor.moviecreator.Screens.tap;
import static com.velnenor.moviecreator.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.moviecreator.host.Launch;
import com.velnenor.moviecreator.ui.PlayPauseButtonBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Reads the private mMenu field by reflection, because the undo and redo items' enabled state
     * is only visible on the menu the activity itself holds.
     */
    private static Menu menu(EditActivity activity) throws Exception {
        java.lang.reflect.Field field = EditActivity.class.getDeclaredField("mMenu");
        field.setAccessible(true);
        return (Menu) field.get(activity);
    }

    /** The clip trimmed to 5 seconds, then with a section at half speed. */
    static EditActivity openEdited() throws Exception {
        // Shared with other tests, so changing the edits made in edit changes what they start
        // from.
        return edit(open(EditActivity.class));
    }

    /**
     * Each editor is confirmed with the check button before the next top menu is tapped, so the
     * speed change applies to the already trimmed five-second clip.
     */
    static EditActivity edit(EditActivity activity) {
        tap(activity.findViewById(R.id.top_menu_trim));
        click(activity.findViewById(R.id.menu_trim_5));
        clickActionBar(activity, R.id.editor_check);
        tap(activity.findViewById(R.id.top_menu_speed));
        click(activity.findViewById(R.id.menu_speed_half));
        clickActionBar(activity, R.id.editor_check);
        return activity;
    }

    @Test
    public void opensTheClipWithItsDurationAndFilmRoll() throws Exception {
        EditActivity activity = open(EditActivity.class);
        // A readable clip opens without an error alert, and its duration label shows the full six
        // seconds.
        assertNull(alert());
        assertEquals("00:06", text(activity, R.id.duration));
        // The selection bar must have been filled with at least one child, which the initial draw
        // in Screens.start makes possible.
        assertTrue(((ViewGroup) activity.findViewById(R.id.selectionbar)).getChildCount() > 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFileThatIsNoVideoShowsTheErrorDialogWhoseOkFinishes() throws Exception {
        // Uses start rather than open so the screen receives the text file entered by
        // enterNotVideo instead of the test clip.
        EditActivity activity = Screens.start(EditActivity.class, Screens.enterNotVideo()).get();
        AlertDialog dialog = alert();
        assertNotNull(dialog);
        // The OK button is the positive button, and pressing it must finish the screen.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playPausesAndPlaysToTheEnd() throws Exception {
        EditActivity activity = open(EditActivity.class);
        PlayPauseButtonBase button = activity.findViewById(R.id.playpause_button);
        click(button);
        // After 1.5 seconds of playback the button shows the pause label and the position has
        // moved off 00:00.
        Launch.settle(1500);
        assertEquals(PlayPauseButtonBase.LabelImage.PAUSE, button.getLabelImage());
        String playing = text(activity, R.id.seekbar_position_time);
        assertNotEquals("00:00", playing);

        click(button);
        // Once paused, the position is read, and reading it again a second later must give the
        // same text, proving playback stopped.
        Launch.settle(1000);
        assertEquals(PlayPauseButtonBase.LabelImage.PLAY, button.getLabelImage());
        String paused = text(activity, R.id.seekbar_position_time);
        Launch.settle(1000);
        assertEquals(paused, text(activity, R.id.seekbar_position_time));

        click(button);
        // Six seconds is long enough to reach the end of the six-second clip, after which the
        // button returns to play and the position equals the full length.
        Launch.settle(6000);
        assertEquals(PlayPauseButtonBase.LabelImage.PLAY, button.getLabelImage());
        assertEquals("00:06", text(activity, R.id.seekbar_position_time));
    }

    @Test
    public void seekAndFrameSteps() throws Exception {
        EditActivity activity = open(EditActivity.class);
        View seekBar = activity.findViewById(R.id.seekbar);
        // Dragging from 2% to 50% of the bar's width lands at half of the six seconds, 00:03.
        Screens.drag(seekBar, 0.02f, 0.5f);
        assertEquals("00:03", text(activity, R.id.seekbar_position_time));

        // The frame sliders show in photo capture mode; the clip has 15 frames a second.
        Screens.drag(seekBar, 0.5f, 0f);
        // The bar is first dragged back to its start, so the frame steps below count from 00:00.
        tap(activity.findViewById(R.id.top_menu_screenshot));
        for (int i = 0; i < 15; i++) {
            click(activity.findViewById(R.id.next_frame_slider));
        }
        // Fifteen next-frame clicks at fifteen frames a second advance exactly one second, 00:01.
        assertEquals("00:01", text(activity, R.id.seekbar_position_time));
        for (int i = 0; i < 15; i++) {
            click(activity.findViewById(R.id.preview_frame_slider));
        }
        // Fifteen previous-frame clicks return to 00:00.
        assertEquals("00:00", text(activity, R.id.seekbar_position_time));
    }

    @Test
    public void trimPresetsAndApply() throws Exception {
        EditActivity activity = open(EditActivity.class);
        tap(activity.findViewById(R.id.top_menu_trim));
        // The default selection runs from 15% to 85% of the clip, on frames.
        assertEquals("4.1", text(activity, R.id.interval_time));
        // Only the five-second preset is visible, since the ten- and thirty-second presets are
        // longer than this clip.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_trim_5).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_trim_10).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_trim_30).getVisibility());

        click(activity.findViewById(R.id.menu_trim_5));
        // The five-second preset sets the selection to 5.0, and confirming it shortens the
        // duration to 00:05 and brings back the top menu.
        assertEquals("5.0", text(activity, R.id.interval_time));
        clickActionBar(activity, R.id.editor_check);
        assertEquals("00:05", text(activity, R.id.duration));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_top).getVisibility());
    }

    @Test
    public void cancellingATrimKeepsTheClip() throws Exception {
        EditActivity activity = open(EditActivity.class);
        tap(activity.findViewById(R.id.top_menu_trim));
        click(activity.findViewById(R.id.menu_trim_5));
        // The cancel button discards the selected trim, so the duration stays at 00:06.
        clickActionBar(activity, R.id.editor_cancel);
        assertEquals("00:06", text(activity, R.id.duration));

        tap(activity.findViewById(R.id.top_menu_trim));
        // Back while the trim editor is open also closes the editor without trimming and without
        // finishing the screen.
        activity.onBackPressed();
        Launch.settle(200);
        assertEquals("00:06", text(activity, R.id.duration));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_top).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void slowerSpeedsLengthenTheVideo() throws Exception {
        EditActivity activity = open(EditActivity.class);
        int previous = 6;
        // Each speed is applied on top of the previous one, so the duration must grow at every
        // step, starting from the six-second original.
        for (int id : new int[] {R.id.menu_speed_half, R.id.menu_speed_quarter,
                R.id.menu_speed_one_eight}) {
            tap(activity.findViewById(R.id.top_menu_speed));
            click(activity.findViewById(id));
            clickActionBar(activity, R.id.editor_check);
            // The duration text is in mm:ss form, so substring(3) keeps only the seconds; for
            // example, 00:12 gives 12, which holds only while durations stay under a minute.
            int seconds = Integer.parseInt(text(activity, R.id.duration).substring(3));
            assertTrue(text(activity, R.id.duration), seconds > previous);
            previous = seconds;
        }
    }

    @Test
    public void undoRedoAndReset() throws Exception {
        // The trim and half-speed edits make undo available and leave nothing to redo, and the
        // duration differs from the trimmed 00:05.
        EditActivity activity = openEdited();
        String edited = text(activity, R.id.duration);
        assertNotEquals("00:05", edited);
        assertTrue(menu(activity).findItem(R.id.action_undo).isEnabled());
        assertFalse(menu(activity).findItem(R.id.action_redo).isEnabled());

        // Undo removes only the speed step and returns to 00:05; redo puts it back and empties the
        // redo history again.
        clickMenu(activity, R.id.action_undo);
        assertEquals("00:05", text(activity, R.id.duration));
        assertTrue(menu(activity).findItem(R.id.action_redo).isEnabled());
        clickMenu(activity, R.id.action_redo);
        assertEquals(edited, text(activity, R.id.duration));
        assertFalse(menu(activity).findItem(R.id.action_redo).isEnabled());

        // Reset asks for confirmation, and its positive button restores the original six-second
        // clip.
        clickMenu(activity, R.id.action_reset);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("00:06", text(activity, R.id.duration));
    }

    @Test
    public void backWithEditsAsksToSave() throws Exception {
        EditActivity activity = open(EditActivity.class);
        tap(activity.findViewById(R.id.top_menu_trim));
        click(activity.findViewById(R.id.menu_trim_5));
        clickActionBar(activity, R.id.editor_check);

        // With an unsaved trim, back shows a dialog; its negative button keeps the screen open.
        activity.onBackPressed();
        Launch.settle(200);
        AlertDialog dialog = alert();
        assertNotNull(dialog);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Launch.settle(200);
        // A second back shows the dialog again, and its neutral button finishes the screen.
        press(alert(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutEditsFinishes() throws Exception {
        EditActivity activity = open(EditActivity.class);
        // Without edits, back finishes at once and shows no dialog.
        activity.onBackPressed();
        Launch.settle(200);
        assertNull(alert());
        assertTrue(activity.isFinishing());
    }
}
