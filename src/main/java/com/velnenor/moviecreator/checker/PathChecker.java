package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.net.Uri;

import com.velnenor.moviecreator.util.MCConstants;
import com.velnenor.moviecreator.util.StorageUtil;

/**
 * Checker if input media file has the allowed path or not.<br>
 *
 */
public class PathChecker extends AbstractChecker {

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public PathChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        final String path = StorageUtil.getAbsolutePathFromUri(mContext, mUri);
        // A path the storage helper cannot resolve fails the check.
        if (path != null && isContentOfDcim(mContext, path)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if given path is under DCIM folder.
     * @param context : context.
     * @param path : path of target.
     * @return true, when the path is under DCIM folder, false otherwise.
     */
    private boolean isContentOfDcim(final Context context, final String path) {
        // DCIM/ is appended directly, so the SD card path is expected to end with a separator.
        final String pathInSd = StorageUtil.getSdCardPath(context) + "DCIM/";

        // Prefix match: anything below the internal DCIM directory or the SD card's DCIM directory
        // passes.
        return (path.startsWith(MCConstants.DIR_DCIM)
                || (pathInSd != null && path.startsWith(pathInSd)));
    }

    @Override
    public String getErrorMessageForDebug() {
        return "Path not allowed";
    }

}
