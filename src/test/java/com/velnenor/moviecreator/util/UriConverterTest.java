/*
 * Robolectric test of UriConverter.convertFileToContent: a clip whose name has a space is entered
 * in the media database, a file Uri is built from the path its row holds, and the conversion must
 * lead back to the same content Uri.
 */
package com.velnenor.moviecreator.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.velnenor.moviecreator.host.Host;
import com.velnenor.moviecreator.host.Launch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UriConverterTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void aFileUriWithASpaceFindsItsContentUri() throws Exception {
        File clip = new File(mFolder.getRoot(), "my clip.mp4");
        // The space in the copy's name is the case under test.
        Files.copy(new File("src/test/resources/clip.mp4").toPath(), clip.toPath());
        Uri content = Launch.enterVideo(clip);
        Context context = RuntimeEnvironment.getApplication();
        // Host.pathOf reads the row's _data column, so this file Uri names exactly the path the
        // database holds.
        Uri file = Uri.fromFile(new File(Host.pathOf(context, content)));
        assertEquals(content, UriConverter.convertFileToContent(context.getContentResolver(), file));
    }
}
