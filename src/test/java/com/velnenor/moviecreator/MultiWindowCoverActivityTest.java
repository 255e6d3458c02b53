/*
 * Checks that the screen shown in multi-window mode displays its message with the app name filled
 * in, and that it finishes once multi-window mode ends.
 */
package com.velnenor.moviecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MultiWindowCoverActivityTest {

    @Test
    public void showsItsMessageWithTheAppNameAndLeavesWithMultiWindow() {
        ActivityController<MultiWindowCoverActivity> controller =
                Robolectric.buildActivity(MultiWindowCoverActivity.class).create().start();
        MultiWindowCoverActivity activity = controller.get();
        TextView text = activity.findViewById(R.id.multiWindowAlertMessage);
        String appName = activity.getString(R.string.movie_creator_strings_new_application_name_txt);
        // The message must begin with the app name and a space, and it must equal the string
        // resource formatted with that name.
        assertTrue(text.getText().toString().startsWith(appName + " "));
        assertEquals(activity.getString(R.string.movie_creator_strings_multi_window_not_support_txt,
                appName), text.getText().toString());

        // Leaving multi-window mode must finish this screen.
        activity.onMultiWindowModeChanged(false);
        assertTrue(activity.isFinishing());
    }
}
