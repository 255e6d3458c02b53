/*
 * Builds the path for a photo captured from a video: the source file's base name plus a six-digit
 * time, as a .jpg in one fixed folder under primary storage. Unlike the video path generator, it
 * doesn't check whether the file already exists.
 */
package com.velnenor.moviecreator;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class SavePathGeneratorForCapturedPhoto {

    private static final String REL_DIR_PATH_FOR_PHOTO_CAPTURE = "DCIM/XPERIA/CAPTURED_PHOTO";
    private final String DIR_PATH_FOR_PHOTO_CAPTURE =
            getPrimaryStoragePath() + "/" + REL_DIR_PATH_FOR_PHOTO_CAPTURE;
    private static final String PHOTO_EXTENSION = "jpg";

    SavePathGeneratorForCapturedPhoto() {
    }

    String getPrimaryStoragePath() {
        return Environment.getExternalStorageDirectory().toString();
    }

    // Description of save path
    // /storage/emulated/0/DCIM/XPERIA/CAPTURED_PHOTO/BaseName_012345.jpg
    String generateSavePathForMovieCreator(String originalFilePath, String timeString) {
        // Null when the source path has no parent folder or its name has no '.'; otherwise the
        // formatted path.
        String savePath;
        String originalFileName = getOriginalFileName(originalFilePath);
        if (originalFileName == null) {
            savePath = null;
        } else {
            savePath = formatSavePathForMovieCreator(originalFileName, timeString);
            if (savePath == null) {
                savePath = null;
            }
        }

        return savePath;
    }

    String getOriginalFileName(String originalFilePath) {

        // get file's parent directory.
        File originalFile = new File(originalFilePath);
        File parentFile = originalFile.getParentFile();
        if (parentFile == null) {
            return null;
        } else {
            return originalFile.getName();
        }
    }

    String formatSavePathForMovieCreator(String originalFileName, String timeString) {
        String savePath = null;
        String baseName = getFileBaseName(originalFileName);
        if (baseName == null) {
            savePath = null;
        } else {
            // time string contains ":" separators, so remove them.
            String withoutColon = timeString.replaceAll(":", "");
            // zero-pad to at least 6 digits (i.e. : 1:23:45 -> 012345).
            int convertedTime = Integer.parseInt(withoutColon);
            // Padding only adds zeros, so 0:05 becomes 5 and then 000005, while more than six
            // digits are kept whole.
            timeString = String.format(Locale.US, "%1$06d", convertedTime);

            // For example, /x/clip.mp4 with 12:34:56 gives <folder>/clip_123456.jpg; the source's
            // own extension is replaced by jpg.
            savePath = String.format(Locale.US, "%s/%s_%s.%s",
                    DIR_PATH_FOR_PHOTO_CAPTURE, baseName, timeString, PHOTO_EXTENSION);
        }

        return savePath;

    }

    /**
     * Same split as in SavePathGenerator: everything before the last '.', or null when there is
     * none.
     */
    static String getFileBaseName(String fileName) {
        String baseName = null;
        int periodIndex = fileName.lastIndexOf('.');
        if (0 <= periodIndex) {
            baseName = fileName.substring(0, periodIndex);
        }
        return baseName;
    }
}
