package com.velnenor.moviecreator.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Blocking front to the media scanner, for worker threads. scanFile waits until the scanner has
 * entered the file, so it must not be called on the main thread.
 */
public class MediaScannerHelper {

    private static final String TAG = MediaScannerHelper.class.getSimpleName();
    private static final long SCAN_TIMEOUT_SEC = 30;

    private final Context mContext;
    private final CountDownLatch mShutdown = new CountDownLatch(1);

    public MediaScannerHelper(Context context) {
        mContext = context;
    }

    /**
     * @return the content Uri of the scanned file, or null when the scan failed, timed out, or
     *         shutdown was called while waiting.
     */
    public Uri scanFile(String path, String mimeType) {
        final Uri[] result = new Uri[1];
        final CountDownLatch done = new CountDownLatch(1);
        MediaScannerConnection.scanFile(mContext, new String[] {path}, new String[] {mimeType},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        result[0] = uri;
                        done.countDown();
                    }
                });
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(SCAN_TIMEOUT_SEC);
        try {
            while (!done.await(100, TimeUnit.MILLISECONDS)) {
                if (mShutdown.getCount() == 0 || System.nanoTime() > deadline) {
                    LogUtil.logW(TAG, "scan not completed: " + path);
                    return null;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return result[0];
    }

    /**
     * Ends any wait in scanFile.
     */
    public void shutdown() {
        mShutdown.countDown();
    }
}
