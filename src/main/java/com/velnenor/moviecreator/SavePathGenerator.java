/*
 * Works out file paths for saved videos. Edited videos go into one fixed folder under primary
 * storage, named after the source with a three-digit counter one above the highest already there;
 * time-shift videos go beside their source under a changed name. Both builders return null instead
 * of a path when the name can't be parsed, the counter is used up, or a file already exists at the
 * result. The static helpers split names at the last '.' and the first '_'.
 */
package com.velnenor.moviecreator;

import android.os.Environment;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SavePathGenerator {

    private static final String REL_DIR_PATH_FOR_MOVIE_CREATOR = "DCIM/XPERIA/EDITED_VIDEO";
    /**
     * Built when each instance is created, from getPrimaryStoragePath(); every folder comparison
     * below is an exact string match against it.
     */
    private final String DIR_PATH_FOR_MOVIE_CREATOR =
            getPrimaryStoragePath() + "/" + REL_DIR_PATH_FOR_MOVIE_CREATOR;
    private static final String SM_SAVE_PATH_CASUAL_CHECK_KEYWORD = "/DCIM/";
    private static final String ADDITION_KEYWORD_TO_SM_FILENAME = "SM_P120F";
    static final int MC_SAVE_FILE_COUNTER_MAX = 999;
    /**
     * Any counter above 999 means no free number is left; generateCounter returns this one, 1000.
     */
    static final int MC_SAVE_FILE_COUNTER_ERROR = MC_SAVE_FILE_COUNTER_MAX + 1;

    SavePathGenerator() {
    }

    /**
     * Chains the steps, and any failing step gives null: strip an old counter from the name, pick
     * the next counter, format the path, then refuse it if the file exists. Example: re-editing
     * <folder>/clip_004.mp4 when clip_000 to clip_004 exist becomes clip.mp4, counter 5, and
     * <folder>/clip_005.mp4.
     */
    String generateSavePathForMovieCreator(String originalFilePath) {
        String savePath;
        String originalFileName = getOriginalFileName(originalFilePath);
        if (originalFileName == null) {
            savePath = null;
        } else {
            int counter = generateCounter(originalFileName);
            if (MC_SAVE_FILE_COUNTER_MAX < counter) {
                savePath = null;
            } else {
                savePath = formatSavePathForMovieCreator(originalFileName, counter);
                if (savePath == null) {
                    savePath = null;
                } else {
                    if (pathExist(savePath)) {
                        // fail safe
                        savePath = null;
                    }
                }
            }
        }

        return savePath;
    }

    String generatorSavePathForTimeShiftVideo(String originalFilePath) {
        String savePath = formatSavePathForTimeShiftVideo(originalFilePath);
        if (savePath == null) {
            savePath = null;
        } else {
            if (pathExist(savePath)) {
                // fail safe
                savePath = null;
            }
        }

        return savePath;

    }

    /**
     * Reads the counter back from a path this class produced, so <folder>/clip_042.mp4 gives 42; a
     * file outside the output folder, with no extension, or without three digits before the
     * extension gives -1.
     */
    int getCounterFromMovieCreatorSavePath(String saveFilePath) {
        int counter = -1;

        File saveFile = new File(saveFilePath);
        String dirPath = saveFile.getParent();
        if (DIR_PATH_FOR_MOVIE_CREATOR.equals(dirPath)) {
            String fileName = saveFile.getName();
            String extension = getFileExtension(fileName);
            if (extension != null) {
                Pattern pattern =
                        Pattern.compile("_([0-9][0-9][0-9])\\." + extension + "$");
                Matcher matcher = pattern.matcher(fileName);
                if (matcher.find()) {
                    try {
                        String counterString = matcher.group(1);
                        counter = Integer.parseInt(counterString);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return counter;
    }

    /**
     * Null for counters above 999 or for names lacking a base name or extension; clip.mp4 with 7
     * gives <folder>/clip_007.mp4, padded to three digits.
     */
    String formatSavePathForMovieCreator(String originalFileName, int counter) {
        String savePath = null;

        if (counter <= MC_SAVE_FILE_COUNTER_MAX) {
            String baseName = getFileBaseName(originalFileName);
            String extension = getFileExtension(originalFileName);

            if (baseName != null && extension != null) {
                savePath = String.format(Locale.US, "%s/%s_%03d.%s",
                        DIR_PATH_FOR_MOVIE_CREATOR, baseName, counter, extension);
            }
        }

        return savePath;
    }

    // extended description of save path
    // /storage/emulated/0/DCIM/Camera/VID_DateTime.mp4
    // ->
    // /storage/emulated/0/DCIM/Camera/VID_SM_P120F_DateTime.mp4
    String formatSavePathForTimeShiftVideo(String inputFilePath) {
        // Needs a prefix before the first '_', text between it and the last '.', an extension and
        // a parent folder; any missing part gives null.
        File originalFile = new File(inputFilePath);
        String originalFileName = originalFile.getName();
        String saveDirectory = originalFile.getParent();

        String dateFileTimeStr = getFileDateTimeString(originalFileName);
        String extension = getFileExtension(originalFileName);
        String fileFormatStr = getFileFormatStr(originalFileName);

        // The parent has no trailing '/', so a file directly in /storage/emulated/0/DCIM fails the
        // '/DCIM/' check; only files in a folder below DCIM, such as DCIM/Camera, get a path.
        if (fileFormatStr != null && dateFileTimeStr != null && extension != null &&
                saveDirectory != null) {
            // under /DCIM/ ?
            if (saveDirectory.contains(SM_SAVE_PATH_CASUAL_CHECK_KEYWORD)) {
                // i.e. : VID_SM_P120F_DateTime.mp4
                String savePath = String.format(Locale.US, "%s/%s_%s_%s.%s",
                        saveDirectory,
                        fileFormatStr,
                        ADDITION_KEYWORD_TO_SM_FILENAME,
                        dateFileTimeStr,
                        extension);
                return savePath;
            }
        }

        return null;
    }


    /**
     * Finds the highest counter among files in the output folder named base_NNN.ext for this name
     * and returns one more; base and extension are quoted so their characters match literally.
     * With no such file the result is 0, so the first save is _000; with clip_000 and clip_003
     * present it is 4. A highest of 999, or a name with no base or extension, gives
     * MC_SAVE_FILE_COUNTER_ERROR.
     */
    int generateCounter(String originalFileName) {
        int counter = 0;
        String baseName = getFileBaseName(originalFileName);
        String extension = getFileExtension(originalFileName);
        if (baseName != null && extension != null) {
            Pattern pattern = Pattern.compile("^" + Pattern.quote(baseName)
                    + "_([0-9][0-9][0-9])\\." + Pattern.quote(extension) + "$");
            String[] listedFileNames = listRelatedFileNames(originalFileName);
            counter = -1;
            if (listedFileNames != null) {
                for (String fileName : listedFileNames) {
                    Matcher matcher = pattern.matcher(fileName);
                    if (matcher.matches()) {
                        String counterString = matcher.group(1);
                        try {
                            int listedCounter = Integer.parseInt(counterString);
                            if (counter < listedCounter) {
                                counter = listedCounter;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                if (MC_SAVE_FILE_COUNTER_MAX <= counter) {
                    counter = MC_SAVE_FILE_COUNTER_ERROR;
                } else {
                    counter++;
                }
            }
        } else {
            counter = MC_SAVE_FILE_COUNTER_ERROR;
        }

        return counter;
    }

    /**
     * Everything before the last '.', so clip.v2.mp4 gives clip.v2; a name with no '.' gives null.
     */
    static String getFileBaseName(String fileName) {
        String baseName = null;
        int periodIndex = fileName.lastIndexOf('.');
        if (0 <= periodIndex) {
            baseName = fileName.substring(0, periodIndex);
        }
        return baseName;
    }

    static String getFileDateTimeString(String fileName) {
        String dateTimeString = null;

        // Everything after the prefix's underscore, so "VID_20160101_123456" keeps its date.
        int underbarIndex = fileName.indexOf('_');
        int periodIndex = fileName.lastIndexOf('.');
        if (0 <= periodIndex && 0 <= underbarIndex) {
            dateTimeString = fileName.substring(underbarIndex + 1, periodIndex);
        }
        return dateTimeString;
    }

    /**
     * Everything after the last '.'; null when there is no '.' or when it is the last character,
     * as in the name "clip.".
     */
    static String getFileExtension(String fileName) {
        String extension = null;
        int periodIndex = fileName.lastIndexOf('.');
        if (0 <= periodIndex && fileName.length() > periodIndex + 1) {
            extension = fileName.substring(periodIndex + 1);
        }
        return extension;
    }

    /**
     * Gets the part of a file name before the first underscore, like "VID".
     *
     * @return the prefix before the first "_", or null if there is none.
     */
    static String getFileFormatStr(String fileName) {
        String format = null;

        int underlineIndex = fileName.indexOf('_');
        if (0 <= underlineIndex) {
            format = fileName.substring(0, underlineIndex);
        }
        return format;
    }

    /**
     * Returns only the file name, or null for a bare name with no parent folder. For a file
     * directly in the output folder the '_NNN' before the extension is removed, so clip_004.mp4
     * becomes clip.mp4 and a new edit counts on from the same base; names elsewhere are kept
     * whole.
     */
    String getOriginalFileName(String originalFilePath) {
        String finalOriginalFileName = null;
        File parentFile = (new File(originalFilePath)).getParentFile();
        if (parentFile == null) {
            finalOriginalFileName = null;
        } else {
            finalOriginalFileName = (new File(originalFilePath)).getName();
            String dirPath = parentFile.toString();
            if (DIR_PATH_FOR_MOVIE_CREATOR.equals(dirPath)) {
                String extension = getFileExtension(finalOriginalFileName);
                Pattern pattern =
                        Pattern.compile("(_[0-9][0-9][0-9])\\." + extension + "$");
                Matcher matcher = pattern.matcher(finalOriginalFileName);
                if (matcher.find()) {
                    finalOriginalFileName =
                            matcher.replaceAll("." + extension);
                }
            }
        }
        return finalOriginalFileName;
    }

    boolean pathExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    String getPrimaryStoragePath() {
        return Environment.getExternalStorageDirectory().toString();
    }

    /**
     * dir.list() gives null when the folder is missing or can't be read; an empty array is
     * returned then, so callers can loop without a null check.
     */
    String[] listRelatedFileNames(String originalFileName) {
        File dir = new File(DIR_PATH_FOR_MOVIE_CREATOR);
        String[] newNames = dir.list();

        return (null == newNames) ? new String[0] : newNames;
    }

}
