/*
 * Host stand-in, for the tests and the start only: the device's media database (authority
 * "media"), one SQLite table of the files that were scanned, with the columns that the app reads
 * and updates. Robolectric has no MediaStore provider.
 */
package com.velnenor.moviecreator.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // Kept in memory only, so rows do not outlast this provider, unlike the device's database,
        // which keeps them on storage.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT UNIQUE, _display_name TEXT, title TEXT, _size INTEGER,"
                + " mime_type TEXT, duration INTEGER, width INTEGER, height INTEGER,"
                + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " latitude DOUBLE, longitude DOUBLE)");
        return true;
    }

    /** The Uri's row id as the first selection argument, when it names one row. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            return selectionArgs == null ? new String[] {last}
                    : DatabaseUtils.appendSelectionArgs(new String[] {last}, selectionArgs);
        }
        return selectionArgs;
    }

    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            return DatabaseUtils.concatenateWhere("_id = ?", selection);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // sortOrder is ignored and every collection Uri reads the same table, while Android sorts
        // as asked and keeps each collection to its own media type.
        return mDb.query("files", projection, where(uri, selection), args(uri, selectionArgs),
                null, null, null);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null,
                null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Enters a file, or updates its row when its path is known already. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        long id;
        try (Cursor c = mDb.query("files", new String[] {"_id"}, "_data = ?",
                new String[] {path}, null, null, null)) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (id == -1) {
            id = mDb.insert("files", null, values);
        } else {
            mDb.update("files", values, "_id = ?", new String[] {Long.toString(id)});
        }
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        // The Uri argument is ignored and any type not starting with image/ gets a video Uri,
        // while Android answers under the collection that was inserted into.
        Uri collection = mime != null && mime.startsWith("image/")
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(collection, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("files", where(uri, selection), args(uri, selectionArgs));
    }
}
