package com.velnenor.moviecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.velnenor.moviecreator.host.Host;
import com.velnenor.moviecreator.host.Launch;
import com.velnenor.moviecreator.util.MCConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    static final File CLIP = new File("src/test/resources/clip.mp4");

    static EditActivity open(Uri uri) {
        EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                Launch.intentFor(EditActivity.class, uri)).setup().get();
        Launch.settle(500);
        return activity;
    }

    static AlertDialog shownAlert() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void opensTheClipWithItsDuration() throws Exception {
        EditActivity activity = open(Launch.enterVideo(CLIP));
        assertEquals(null, shownAlert());
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.duration)).getText());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFileThatIsNoVideoShowsTheErrorDialog() throws Exception {
        Host.install();
        File notVideo = new File(MCConstants.DIR_DCIM, "broken.mp4");
        notVideo.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(notVideo)) {
            w.write("not a video");
        }
        Uri uri = Host.enter(RuntimeEnvironment.getApplication(), notVideo, "video/mp4");
        EditActivity activity = open(uri);
        AlertDialog dialog = shownAlert();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.settle(0);
        assertTrue(activity.isFinishing());
    }
}
