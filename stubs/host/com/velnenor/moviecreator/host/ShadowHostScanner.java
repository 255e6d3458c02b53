/*
 * Host stand-in, for the tests and the start only: the device's media scanner enters each file in
 * the media database stand-in and calls back with its content Uri. Robolectric's scanner never
 * calls back.
 */
package com.velnenor.moviecreator.host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowHostScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            String mime = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
            android.net.Uri uri = Host.enter(context, new File(paths[i]), mime);
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }
}
