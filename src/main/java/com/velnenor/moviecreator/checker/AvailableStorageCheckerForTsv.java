package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;

import com.velnenor.moviecreator.util.StorageUtil;

import java.io.File;

/**
 * Checker if there is required space at the path of the media file or not.<br>
 *
 */
public class AvailableStorageCheckerForTsv extends AbstractChecker {

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public AvailableStorageCheckerForTsv(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        boolean isValid = false;
        final Cursor cursor = MediaStore.Video.query(mContext.getContentResolver(),
                mUri, null);
        // No cursor or no row means the check fails.
        if (cursor != null) {
            if (cursor.moveToNext()) {
                final long fileSize = cursor.getLong(cursor.getColumnIndex(Media.SIZE));
                cursor.close();

                // Space is measured at the source file's own path rather than on external storage.
                final String path = StorageUtil.getAbsolutePathFromUri(mContext, mUri);

                // For a 1 GB file, 2 GB must be usable there; exactly 2 GB passes.
                final long availableSize = getAvailableStorageSize(path);

                // Available size should be at least twice the file size.
                isValid = (2 * fileSize <= availableSize);
            } else {
                // The cursor count is 0, there is no video found.
                cursor.close();
            }
        }
        return isValid;
    }

    /**
     * Get available storage size.
     *
     * @param path
     *            path.
     * @return available size [byte].
     */
    private long getAvailableStorageSize(final String path) {
        final File root = new File(path);
        // A missing path is first created as directories. If that fails, 0 is reported, so any
        // file of nonzero size fails the check.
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
