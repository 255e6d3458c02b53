/*
 * Supplies an AdapterView with evenly spaced video frames, loaded in the background from a
 * caller-provided DataSource. One worker thread runs a thumbnail task that appends resized bitmaps
 * to a shared list under its lock and posts a dataset change through a Handler. getView shows the
 * bitmaps already loaded and leaves the rest blank. updateThumbnails, pauseBitmapLoading and
 * release cancel or stop that work. Because the task resumes from the list's current size, a pause
 * followed by resumeBitmapLoading continues rather than restarts.
 */
package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.moviecreator.util.MovieCreatorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FilmRollAdapter extends BaseAdapter {

    private static final String TAG = "FilmRollAdapter";

    public static interface DataSource {

        public Bitmap getFrameAtTime(long timeUs, FilmPosition position);

    }

    public enum FilmPosition {
        FIRST,
        LAST,
        INTERMEDIATE
    }

    private Context mContext = null;
    private DataSource mDataSource = null;
    private int mThumbnailCount = 0;
    /**
     * Shared between the worker and getView; every access is synchronized on the list itself.
     */
    private final List<Bitmap> mBitmapList = new ArrayList<>();
    private LayoutInflater mLayoutInflater = null;
    private final ExecutorService mExecutorService;
    /**
     * Bound to the looper of the thread that constructs the adapter, so notifyDataSetChanged runs
     * on that thread.
     */
    private Handler mHandler = new Handler();
    private long mStartTime = 0;
    private long mEndTime = 0;
    private Future<?> mFuture = null;
    private final int mFilmRollImageWidth;
    private final int mFilmRollImageHeight;

    public FilmRollAdapter(Context context, DataSource source, long startTime, long endTime, int thumbnailCount) {

        LogUtil.logD(TAG, "Create FilmRollAdapter"
                + ", context=" + context
                + ", source=" + source
                + ", startTime=" + startTime
                + ", endTime=" + endTime
                + ", thumbnailCount=" + thumbnailCount);

        // Requires a non-null context and source, a non-negative time span and at least two
        // thumbnails.
        if (context == null
                || source == null
                || endTime < startTime
                || thumbnailCount < 2) {

            throw new IllegalArgumentException();

        }

        mContext = context;
        mDataSource = source;
        mThumbnailCount = thumbnailCount;

        mLayoutInflater = LayoutInflater.from(mContext);

        mExecutorService = Executors.newSingleThreadExecutor();

        mFilmRollImageWidth =
                (int) mContext.getResources().getDimension(
                        R.dimen.film_roll_image_width);

        mFilmRollImageHeight =
                (int) mContext.getResources().getDimension(
                        R.dimen.film_roll_image_height);

        // mThumbnailCount is already assigned, so this submits a load only when startTime or
        // endTime differs from the initial 0.
        updateThumbnails(startTime, endTime, mThumbnailCount);

    }

    @Override
    public int getCount() {

        LogUtil.logD(TAG, "getCount() called, mThumbnailCount=" + mThumbnailCount);

        return mThumbnailCount;

    }

    @Override
    public Object getItem(int position) {

        return null;

    }

    @Override
    public long getItemId(int position) {

        return 0L;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView iv = null;

        LogUtil.logD(TAG, "getView() called, position=" + position
                + ", convertView=" + convertView);

        if (convertView instanceof ImageView) {

            iv = (ImageView) convertView;

        } else {

            iv = (ImageView) mLayoutInflater.inflate(R.layout.film_roll_image, parent, false);

        }

        synchronized (mBitmapList) {

            LogUtil.logD(TAG, "getView() called"
                    + ", mBitmapList.size()=" + mBitmapList.size());

            // Positions whose bitmap has not been loaded yet show no image until the posted
            // notification redraws them.
            if (mBitmapList.size() > position) {
                iv.setImageBitmap(mBitmapList.get(position));
            } else {
                iv.setImageBitmap(null);
            }

        }

        return iv;

    }

    public void updateThumbnails(long startTime, long endTime, int thumbnailCount) {

        LogUtil.logD(TAG, "updateThumbnails() called"
                + ", startTime=" + startTime
                + ", endTime=" + endTime
                + ", thumbnailCount=" + thumbnailCount);

        // A call with the same range and count does nothing, so repeated calls do not restart
        // loading.
        if (mStartTime != startTime
                || mEndTime != endTime
                || mThumbnailCount != thumbnailCount) {

            if (endTime < startTime
                    || thumbnailCount < 2) {

                throw new IllegalArgumentException();

            }

            // cancel(true) interrupts the running task so it stops adding bitmaps before the list
            // is recycled.
            if (mFuture != null
                    && !mFuture.isDone()) {

                mFuture.cancel(true);

            }

            recycleBitmaps();

            mThumbnailCount = thumbnailCount;
            mStartTime = startTime;
            mEndTime = endTime;

            mFuture = mExecutorService.submit(new GetThumbnailTask(mStartTime, mEndTime, mThumbnailCount));

        }

    }

    /**
     * Submits a task even when one is still running; the single-thread executor runs it
     * afterwards, and it returns at once if the list is already full.
     */
    public void resumeBitmapLoading() {
        mFuture = mExecutorService.submit(new GetThumbnailTask(mStartTime, mEndTime, mThumbnailCount));
    }

    public void pauseBitmapLoading() {

        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(true);
        }

    }

    /**
     * shutdownNow interrupts the worker; a later resumeBitmapLoading or a changed updateThumbnails
     * would be rejected by the executor.
     */
    public void release() {

        LogUtil.logD(TAG, "release() called");

        mExecutorService.shutdownNow();

        recycleBitmaps();

    }

    private void recycleBitmaps() {

        synchronized (mBitmapList) {

            for (Bitmap bmp : mBitmapList) {

                if (bmp != null
                        && !bmp.isRecycled()) {

                    bmp.recycle();

                }

            }

            mBitmapList.clear();

            // Called with the list lock held, from the caller's thread.
            notifyDataSetChanged();

        }

    }

    /**
     * Holds its own copy of the range and count, so later changes to the adapter fields do not
     * affect a task already queued.
     */
    private class GetThumbnailTask implements Runnable {

        long mStartTime = 0;
        long mEndTime = 0;
        int mThumbnailCount = 0;

        public GetThumbnailTask(long startTime, long endTime, int thumbnailCount) {

            mStartTime = startTime;
            mEndTime = endTime;
            mThumbnailCount = thumbnailCount;

        }

        @Override
        public void run() {
            try {
                doRun();
            } catch (Throwable t) {
                LogUtil.printStackTrace(t);
            }
        }

        private void doRun() {
            int resumePoint = 0;

            synchronized (mBitmapList) {

                if(mBitmapList.size() >= mThumbnailCount) return;
                resumePoint = mBitmapList.size();

            }

            // With start 0, end 10,000,000 and count 5 the interval is 2,000,000, giving frames at
            // 0, 2M, 4M, 6M and 8M; the end time itself is not sampled.
            long intervalTime = (mEndTime - mStartTime) / mThumbnailCount;

            for (int targetPoint = resumePoint;
                 targetPoint < mThumbnailCount;
                 ++targetPoint) {

                long timeUs = (mStartTime + (intervalTime * targetPoint));

                // The loop stops at the first interrupt or refused add, and leaves the list at its
                // current size for a later resume.
                if (!Thread.currentThread().isInterrupted() && addBitmap(getFrameAtTime(timeUs, FilmPosition.INTERMEDIATE))) {

                    continue;

                }

                break;
            }

        }

        private boolean addBitmap(Bitmap b) {

            synchronized (mBitmapList) {

                // Rechecking the interrupt under the lock keeps a cancelled task from adding a
                // bitmap after recycleBitmaps has cleared the list.
                if (!Thread.currentThread().isInterrupted()) {

                    // A failed frame is added as null, so it keeps its position and shows blank.
                    mBitmapList.add(b);
                    notifyDataSetChangedOnUiThread();

                    return true;
                }
            }

            return false;
        }

    }

    private Bitmap getFrameAtTime(long timeUs, FilmPosition position) {

        Bitmap frame = null;
        Bitmap resized = null;

        frame = mDataSource.getFrameAtTime(timeUs, position);

        if (frame != null) {

            // The full frame is recycled once the resized copy exists, so only thumbnail-size
            // bitmaps are retained.
            resized = MovieCreatorUtil.resizeBitmap(frame,
                    mFilmRollImageWidth,
                    mFilmRollImageHeight,
                    MovieCreatorUtil.ResizeBitmapScaleType.FIXED_ASPECT_RATIO);

            frame.recycle();
            frame = null;

        } else {

            LogUtil.logW(TAG, "getFrameAtTime() failed!!");

        }

        return resized;

    }

    private void notifyDataSetChangedOnUiThread() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                notifyDataSetChanged();

            }
        });

    }

}
