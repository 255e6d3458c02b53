/*
 * Turns a file-scheme Uri into a MediaStore video content Uri by querying the external video table
 * for a row whose DATA column equals the file's canonical path, then appending that row's _ID.
 * Uris with any other scheme are returned unchanged.
 */
package com.velnenor.moviecreator.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Converts a file scheme Uri into a content scheme Uri.
 * If the file is found in MediaStore, its content Uri is returned; if not, the original Uri is kept.
 * A null or invalid Uri is replaced by a dummy content Uri.
 */
public class UriConverter {
    private static final String LOGTAG = UriConverter.class.getSimpleName();

    public static Uri convertFileToContent(ContentResolver contentResolver, Uri uri) {
        // The fallback is the external video content Uri with id 0 appended.
        final Uri dummyUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 0);
        Uri retUri = uri;
        if (uri == null) {
            retUri = dummyUri;
        } else if ("file".equals(uri.getScheme())) {
            try {
                File retFile = new File(uri.getPath());
                // The query needs an exact string match, so the path is canonicalized first. If
                // resolving it throws IOException, the dummy Uri is returned.
                String canonicalPath = retFile.getCanonicalPath();
                final String columns[] = new String[] {
                        MediaStore.Video.Media._ID
                };
                final String selection =
                        MediaStore.Video.Media.DATA + " = ?";
                final String selectionvalues[] = new String[] {
                        canonicalPath
                };

                long uriId = -1;
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            columns, selection, selectionvalues, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        uriId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Only a positive id counts as a match, so an empty result or a null cursor keeps
                // the original file Uri. For example, _ID 42 yields the external video content Uri
                // ending in /42.
                retUri = uriId > 0 ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, uriId) : uri;

            } catch (IOException e) {
                LogUtil.logE(LOGTAG, "Receive invalid Uri data in Intent: " + uri);
                retUri = dummyUri;
            } catch (IllegalArgumentException e) {
                LogUtil.logE(LOGTAG, "Receive invalid Uri data in Intent: " + uri);
                retUri = dummyUri;
            }
        }

        return retUri;
    }
}
