package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;

import com.velnenor.moviecreator.util.FileUtil;

/**
 * Checker if there is enough space in external storage or not.<br>
 *
 */
public class AvailableStorageChecker extends AbstractChecker {

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public AvailableStorageChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        boolean isValid = false;
        final Cursor cursor = MediaStore.Video.query(mContext.getContentResolver(),
                mUri, null);
        // A null cursor or an empty result leaves the check failed.
        if (cursor != null) {
            if (cursor.moveToNext()) {
                long fileSize = cursor.getLong(cursor.getColumnIndex(Media.SIZE));
                cursor.close();

                // Space is measured on external storage, not on the volume that holds the source
                // file.
                String path = Environment.getExternalStorageDirectory().toString();
                // For a 300 MB file at least 600 MB must be free; exactly 600 MB passes.
                long availableSize = FileUtil.getAvailableStorageSize(path);

                // Available size should be at least twice the file size.
                isValid = availableSize >= 2 * fileSize;
            } else {
                // The cursor count is 0, there is no video found.
                cursor.close();
            }
        }

        return isValid;
    }

    @Override
    public String getErrorMessageForDebug() {
        return "Available storage not enough";
    }

}
