package com.velnenor.moviecreator.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;

/**
 * Static helpers for resizing bitmaps and for reading and copying video duration, date taken and
 * geotag through MediaStore.
 */
public class MovieCreatorUtil {
    /**
     * How a bitmap is scaled by {@link #resizeBitmap}.
     */
    public static enum ResizeBitmapScaleType {
        /** The case which uses fixed aspect ratio. */
        FIXED_ASPECT_RATIO,
        /** The case which does not use fixed aspect ratio. */
        FIT_XY
    }

    /**
     * Resize an Bitmap.
     * @param originalBitmap The Bitmap which will be resized. This object can't be null.
     * @param width The targetWidth.
     * @param height The targetHeight.
     * @param scaletype A scale type.
     * @return The resized bitmap.
     */
    public static Bitmap resizeBitmap(Bitmap originalBitmap, int width, int height, ResizeBitmapScaleType scaletype) {
        if (originalBitmap == null) {
            throw new IllegalArgumentException("originalBitmap is null");
        }

        int original_width = originalBitmap.getWidth();
        int original_height = originalBitmap.getHeight();
        Bitmap resizedBitmap = null;
        // When the size already matches, an immutable copy is returned instead of the original
        // bitmap.
        if (original_width == width && original_height == height) {
            resizedBitmap = originalBitmap.copy(originalBitmap.getConfig(), false);
        } else {
            float scale_w = (float) width / original_width;
            float scale_h = (float) height / original_height;
            if (scaletype == ResizeBitmapScaleType.FIXED_ASPECT_RATIO) {
                // The larger ratio is used, so the result covers the whole target size.
                float scale = scale_w < scale_h ? scale_h : scale_w;
                // The scaled size is truncated by the int cast. For example, 100 * 0.333 gives 33.
                resizedBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        (int) (original_width * scale),
                        (int) (original_height * scale),
                        true);
            } else {
                // Each axis is scaled on its own, so the aspect ratio is not kept.
                Matrix matrix = new Matrix();
                matrix.postScale(scale_w, scale_h);
                resizedBitmap = Bitmap.createBitmap(originalBitmap,
                        0, 0,
                        original_width, original_height,
                        matrix,
                        true);
            }
        }
        return resizedBitmap;
    }

    /**
     * Retrieves the duration in milliseconds from an Uri.
     * @param context A context.
     * @param uri The target content is specified by the Uri.
     * @return The duration from the Uri.
     */
    public static long getDurationFromUri(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = MediaStore.Video.query(cr, uri, null);
        // Stays 0 when there is no cursor, no row, or a null duration. A non-numeric value makes
        // parseLong throw NumberFormatException.
        long durationMSec = 0L;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    String durationStr = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    if(durationStr != null) {
                        durationMSec = Long.parseLong(durationStr);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released on every path, including the early
                // returns and exceptions.
                cursor.close();
            }
        }
        return durationMSec;
    }

    /**
     * Update the date taken by the offset.
     * @param context A context.
     * @param originalUri The source content is found by this Uri.
     * @param destUri The updated content is found by this Uri.
     * @param datetaken_offset A date offset.
     * @return Returns whether updating succeeded or not.
     */
    public static boolean updateDateTakenWithOffset(Context context, Uri originalUri, Uri destUri, long datetaken_offset) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = MediaStore.Video.query(cr, originalUri, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    // The offset is added to the source row's value and written to destUri. For
                    // example, 1000 plus 500 stores 1500.
                    long datetaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, datetaken + datetaken_offset);
                    // The returned row count is not checked. True only means a source row was
                    // found and the update was sent.
                    cr.update(destUri, values, null, null);
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Update geotag, get geotag from original video on Media DB, then set it to output video.
     * If the Media DB has none, the geotag stored in the output file is used.
     * @param context A context.
     * @param originalUri The source content is found by this Uri.
     * @param destUri The updated content is found by this Uri.
     */
    public static void updateGeotag(Context context, Uri originalUri, Uri destUri) {
        // The media DB value of the source takes priority. The file metadata of the output is read
        // only when the DB has no location.
        Pair<Double, Double> geotag = getLocationFromMediaDB(context, originalUri);
        if (geotag == null) {
            geotag = getLocationFromFile(context, destUri);
            if (geotag == null) {
                return;
            }
        }

        ContentValues values = new ContentValues();
        // Pair.first is the latitude and Pair.second the longitude, matching both lookup methods.
        values.put(MediaStore.Video.VideoColumns.LATITUDE, Double.toString(geotag.first));
        values.put(MediaStore.Video.VideoColumns.LONGITUDE, Double.toString(geotag.second));
        context.getContentResolver().update(destUri, values, null, null);
    }

    /**
     * Update the date taken by the offset.
     * @param context A context.
     * @param originalUri The source content is found by this Uri.
     * @param destUri The updated content is found by this Uri.
     * @param datetaken_offset A date offset.
     * @return Returns whether updating succeeded or not.
     */
    public static boolean updateDateTakenWithOffsetForImage(Context context, Uri originalUri, Uri destUri, long datetaken_offset) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = MediaStore.Video.query(cr, originalUri, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    long datetaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, datetaken + datetaken_offset);
                    cr.update(destUri, values, null, null);
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns (latitude, longitude) from the first row of the MediaStore query, or null when
     * either column is empty or no row is found.
     */
    public static Pair<Double, Double> getLocationFromMediaDB(Context context, Uri videoUri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = MediaStore.Video.query(cr, videoUri, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    String longitude = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LONGITUDE));
                    String latitude  = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LATITUDE ));
                    // Both columns are checked as strings first, so an empty column yields null
                    // instead of a number read from it.
                    if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                        return null;
                    } else {
                        double longitudeDTo = cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LONGITUDE));
                        double latitudeDTo  = cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LATITUDE ));
                        // The values are read longitude first but returned latitude first.
                        return new Pair<Double, Double>(latitudeDTo, longitudeDTo);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public static Pair<Double, Double> getLocationFromFile(Context context, Uri fileUri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // The retriever is released right after extraction, also when it fails. Only the string
        // is kept.
        String locationString;
        try {
            mmr.setDataSource(context, fileUri);
            locationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                LogUtil.printStackTrace(e);
            }
        }

        Pair<Double, Double> geotag = null;

        if (!TextUtils.isEmpty(locationString)) {
            // The longitude starts at the last sign character after the latitude.
            int indexForLongitude = locationString.lastIndexOf("+");
            // A result of 0 means the only '+' is the leading sign of the latitude, so the last
            // '-' is tried instead. Example: "+12.5-3.25" gives latitude "+12.5" and longitude
            // "-3.25".
            if (indexForLongitude <= 0) {
                indexForLongitude = locationString.lastIndexOf("-");
            }

            // A string with a single sign and no second number gives no split point, so the result
            // stays null.
            if (indexForLongitude > 0) {
                double sourceLatitude = Double.parseDouble(locationString.substring(0, indexForLongitude));
                double sourceLongitude = Double.parseDouble(locationString.substring(indexForLongitude));

                            geotag = new Pair<Double, Double>(sourceLatitude, sourceLongitude);
            }
        }

        return geotag;
    }

    /**
     * Calculates the total count from input array.
     * NOTE: This method is not judged any overflow.
     * @param list List of integer.
     * @return The total count.
     * @throws NullPointerException list is null.
     */
    public static int calcTotalCount(int[] list) {
        if (list == null) {
            throw new NullPointerException("list is null");
        }
        int total = 0;
        // An empty array gives 0. Sums past Integer.MAX_VALUE wrap, so MAX_VALUE plus 1 gives
        // MIN_VALUE.
        for (int i = 0; i < list.length; i++) {
            total += list[i];
        }
        return total;
    }
}
