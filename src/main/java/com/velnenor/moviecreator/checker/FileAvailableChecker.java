package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

import java.io.File;

/**
 * Checker if file exists that are connected with the specified Uri.<br>
 *
 */
public class FileAvailableChecker extends AbstractChecker {
    private static final String[] PROJECTION = {
        MediaColumns.DATA
    };

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public FileAvailableChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    /**
     * Returns true when the file of the Uri exists.
     * @return true if the file exists, false otherwise.
     */
    @Override
    public boolean isValid() {
        String value = null;
        // Only the DATA column is read, and only from the first row.
        Cursor c = mContext.getContentResolver().query(mUri, PROJECTION, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(c.getColumnIndex(MediaColumns.DATA));
            }
            c.close();
        }

        // No cursor, no row, or a null path all count as a missing file.
        if (value == null) {
            return false;
        } else {
            File target = new File(value);
            // Existence is checked on the file system, so a media-store row whose file is gone
            // fails.
            return target.exists();
        }
    }

    @Override
    public String getErrorMessageForDebug() {
        return "File doesn't exist.";
    }

}
