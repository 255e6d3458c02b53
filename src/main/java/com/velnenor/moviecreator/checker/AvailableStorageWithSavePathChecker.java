package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;

import java.io.File;

/**
 * Checker to check the available space for saving the shared file.<br>
 * The space at the parent directory of the save path is going to be checked.<br>
 *
 */
public class AvailableStorageWithSavePathChecker extends AbstractChecker {

    /**
     * Full path of the file to save; only its parent directory is measured.
     */
    String mSavePath;

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     * @param savePath Path for saving the shared file.
     */
    public AvailableStorageWithSavePathChecker(int priority, Context context, Uri uri, String savePath) {
        super(priority, context, uri);
        mSavePath = savePath;
    }

    @Override
    public boolean isValid() {
        boolean isValid = false;
        final Cursor cursor = MediaStore.Video.query(mContext.getContentResolver(),
                mUri, null);
        // No cursor or no row means the check fails.
        if (cursor != null) {
            if (cursor.moveToNext()) {
                long fileSize = cursor.getLong(cursor.getColumnIndex(Media.SIZE));
                cursor.close();

                final File file = new File(mSavePath);
                // A save path with no parent, such as a bare file name, leaves the check failed.
                final String parent = file.getParent();
                if (parent != null) {
                    // A 500 MB source needs at least 1000 MB usable in the save directory.
                    final long availableSize = getAvailableStorageSize(parent);
                    // Available size should be at least twice the file size.
                    isValid = availableSize >= 2 * fileSize;
                }
            } else {
                // The cursor count is 0, there is no video found.
                cursor.close();
            }
        }

        return isValid;
    }

    /**
     * Get available storage size that using path.<br>
     * if it is not existing path, make directory.
     * @param path target path.
     * @return available size[byte].
     */
    private long getAvailableStorageSize(final String path) {
        final File root = new File(path);
        // The check may create the directory as a side effect. If creation fails, 0 is returned,
        // so any source of nonzero size fails.
        if (!root.exists() && !root.mkdirs()) {
            return 0;
        }
        return root.getUsableSpace();
    }

    @Override
    public String getErrorMessageForDebug() {
        return "Available storage not enough";
    }

}
