package com.velnenor.moviecreator.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.moviecreator.util.MediaScannerHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The implementation of the Runnable class to save a photo to the file.
 */
public class PhotoSaveTask implements Runnable {

    private static final int MAX_QUALITY = 100;
    private static final int LONG_LENGTH_OF_4K = 3840;
    private static final int SHORT_LENGTH_OF_4K = 2160;
    private final PhotoSaveListener mListener;
    private Context mContext;
    private Bitmap mOutBitmap;
    private final String mOutFilePath;
    private final boolean mIs4k ;

    /** Callback when saving photo finished. */
    public interface PhotoSaveListener {

        /**
         * Photo saving has finished.
         *
         * @param uri
         *            {@link Uri} of output photo.
         * @param is4k
         *            Determines wether or not the photo has 4k quality.
         */
        void onFinished(Uri uri, boolean is4k);

        /**
         * Photo saving failed.
         */
        void onFailed();
    }

    /**
     * Constructor of PhotoSaveTask.
     *
     * @param context
     *            {@link Context}.
     * @param outBitmap
     *            {@link Bitmap} to be saved.
     * @param outFilePath
     *            Path of output photo file.
     * @param listener
     *            {@link PhotoSaveListener} to receive the callback when saving
     *            photo finished.
     */
    public PhotoSaveTask(Context context, Bitmap outBitmap,
            String outFilePath, PhotoSaveListener listener) {
        mContext = context;
        mOutBitmap = outBitmap;
        mOutFilePath = outFilePath;
        mListener = listener;

        // Sides are compared by length, not by width and height, so the check does not depend on
        // orientation. For example, 2160x3840 counts as 4k, but 3840x2100 does not.
        int long_length, short_length;
        if (outBitmap.getHeight() >= outBitmap.getWidth()) {
            long_length = outBitmap.getHeight();
            short_length = outBitmap.getWidth();
        } else {
            long_length = outBitmap.getWidth();
            short_length = outBitmap.getHeight();
        }

        if (long_length >= LONG_LENGTH_OF_4K && short_length >= SHORT_LENGTH_OF_4K) {
            mIs4k = true;
        } else {
            mIs4k = false;
        }
    }

    /**
     * Any Throwable from doRun(), including errors thrown while compressing the bitmap, is
     * reported to the listener as onFailed().
     */
    @Override
    public void run() {
        try {
            doRun();
        } catch (Throwable tr) {
            LogUtil.printStackTrace(tr);
            mListener.onFailed();
        }
    }

    /**
     * Reports onFailed() when there is no bitmap or no output path, or the file is not written.
     */
    private void doRun() {
        if (mOutBitmap == null || mOutFilePath == null) {
            mListener.onFailed();
            return;
        }

        final File file = new File(mOutFilePath);
        final String parentPathOfOutFile = file.getParent();

        if (parentPathOfOutFile == null) {
            mListener.onFailed();
            return;
        }

        final File outFileDirectory = new File(parentPathOfOutFile);

        // Missing parent directories are created first, and onFailed() is reported if they cannot
        // be made.
        if (!outFileDirectory.exists()) {
            if (!outFileDirectory.mkdirs()) {
                mListener.onFailed();
                return;
            }
        }

        FileOutputStream out = null;
        boolean compressed = false;

        try {
            out = new FileOutputStream(file);
            compressed = mOutBitmap.compress(Bitmap.CompressFormat.JPEG, MAX_QUALITY, out);
        } catch (FileNotFoundException e) {
            LogUtil.printStackTrace(e);
            mListener.onFailed();
            return;
        } finally {
            // A failed close() is reported as a failure, because the JPEG data may not have
            // reached the file.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.printStackTrace(e);
                    mListener.onFailed();
                    return;
                }
            }
        }

        // A bitmap that could not be written, e.g. on a full disk, is a failure too.
        if (!compressed) {
            mListener.onFailed();
            return;
        }

        // The scan registers the new file with the media store to obtain its Uri. The helper is
        // shut down before the listener is notified.
        MediaScannerHelper msHelper = new MediaScannerHelper(mContext);
        Uri uri = msHelper.scanFile(mOutFilePath, null);
        msHelper.shutdown();

        mListener.onFinished(uri, mIs4k);
    }
}
