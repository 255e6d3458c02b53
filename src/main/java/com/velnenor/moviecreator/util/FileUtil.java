package com.velnenor.moviecreator.util;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * @return the bytes that this app may still write on the volume holding the path, 0 when the
     *         path does not exist.
     */
    public static long getAvailableStorageSize(String path) {
        return new File(path).getUsableSpace();
    }
}
