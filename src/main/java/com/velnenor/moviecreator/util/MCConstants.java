package com.velnenor.moviecreator.util;

import android.os.Environment;

/**
 * Constants shared by the screens.
 */
public class MCConstants {

    /** The camera's folder, with a trailing separator so that it serves as a path prefix. */
    public static final String DIR_DCIM = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).getPath() + "/";

    private MCConstants() {
    }
}
