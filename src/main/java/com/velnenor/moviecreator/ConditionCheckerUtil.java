/*
 * Maps each failed condition checker to two outputs: a string resource id for the error shown to
 * the user, and a fixed text label. Both methods test the checker against the same `instanceof`
 * chain in the same order, so the first matching type decides the result. Several checkers share
 * one user message but get separate labels. Any checker type not listed ends in an
 * IllegalArgumentException.
 */
package com.velnenor.moviecreator;

import com.velnenor.moviecreator.checker.AudioFrameChecker;
import com.velnenor.moviecreator.checker.AvailableStorageChecker;
import com.velnenor.moviecreator.checker.AvailableStorageCheckerForTsv;
import com.velnenor.moviecreator.checker.AvailableStorageWithSavePathChecker;
import com.velnenor.moviecreator.checker.BframeChecker;
import com.velnenor.moviecreator.checker.CodecChecker;
import com.velnenor.moviecreator.checker.ConditionChecker;
import com.velnenor.moviecreator.checker.DrmChecker;
import com.velnenor.moviecreator.checker.FileAvailableChecker;
import com.velnenor.moviecreator.checker.IframeChecker;
import com.velnenor.moviecreator.checker.PathChecker;
import com.velnenor.moviecreator.checker.VideoDurationChecker;

public class ConditionCheckerUtil {
    /**
     * Returns an `R.string` id. A null checker fails every `instanceof` test and so reaches the
     * exception branch.
     */
    public static int getErrorMessageId(ConditionChecker checker) {
        if (checker instanceof FileAvailableChecker) {
            return R.string.movie_creator_strings_error_no_contents_txt;
        } else if (checker instanceof BframeChecker) {
            // BframeChecker through VideoDurationChecker all resolve to the same video-format
            // message, so the user cannot tell these causes apart.
            return R.string.movie_creator_strings_error_video_format_txt;
        } else if (checker instanceof AudioFrameChecker) {
            return R.string.movie_creator_strings_error_video_format_txt;
        } else if (checker instanceof CodecChecker) {
            return R.string.movie_creator_strings_error_video_format_txt;
        } else if (checker instanceof DrmChecker) {
            return R.string.movie_creator_strings_error_video_format_txt;
        } else if (checker instanceof PathChecker) {
            return R.string.movie_creator_strings_error_video_format_txt;
        } else if (checker instanceof VideoDurationChecker) {
            return R.string.movie_creator_strings_error_video_format_txt;
        } else if (checker instanceof AvailableStorageChecker
                || checker instanceof AvailableStorageCheckerForTsv
                || checker instanceof AvailableStorageWithSavePathChecker) {
            // All three storage checker types share the memory-full message.
            return R.string.movie_creator_strings_error_memory_full_txt;
        } else if (checker instanceof IframeChecker) {
            // IframeChecker maps to the video-duration message rather than the video-format one.
            return R.string.movie_creator_strings_error_video_duration_txt;
        } else {
            // Thrown for any checker type not handled above, including null, so a new checker type
            // must be added here.
            throw new IllegalArgumentException(
                    "Unimplemented condition coming!");
        }
    }

    /**
     * Unlike getErrorMessageId, every checker type gets its own label here; the three storage
     * checkers are the only types that share one.
     */
    public static String getErrorMessageForGA(ConditionChecker checker) {
        if (checker instanceof FileAvailableChecker) {
            return "File Unavailable";
        } else if (checker instanceof BframeChecker) {
            return "BFrame Included";
        } else if (checker instanceof AudioFrameChecker) {
            return "Audio frame not enough";
        } else if (checker instanceof CodecChecker) {
            return "Unsupported Codec";
        } else if (checker instanceof DrmChecker) {
            return "under DRM";
        } else if (checker instanceof PathChecker) {
            return "Illegal Path";
        } else if (checker instanceof VideoDurationChecker) {
            return "Video too long";
        } else if (checker instanceof AvailableStorageChecker
                || checker instanceof AvailableStorageCheckerForTsv
                || checker instanceof AvailableStorageWithSavePathChecker) {
            return "Storage Shortage";
        } else if (checker instanceof IframeChecker) {
            return "IFrame not enough";
        } else {
            // As in getErrorMessageId, an unlisted or null checker ends here.
            throw new IllegalArgumentException(
                    "Unimplemented condition coming!");
        }
    }
}
