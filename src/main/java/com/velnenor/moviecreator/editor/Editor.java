package com.velnenor.moviecreator.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.velnenor.moviecreator.checker.AudioFrameChecker;
import com.velnenor.moviecreator.checker.AvailableStorageChecker;
import com.velnenor.moviecreator.checker.AvailableStorageCheckerForTsv;
import com.velnenor.moviecreator.checker.BframeChecker;
import com.velnenor.moviecreator.checker.CodecChecker;
import com.velnenor.moviecreator.checker.ConditionChecker;
import com.velnenor.moviecreator.checker.DrmChecker;
import com.velnenor.moviecreator.checker.FileAvailableChecker;
import com.velnenor.moviecreator.checker.VideoDurationChecker;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;
import com.velnenor.moviecreator.metadata.Metadata;
import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.moviecreator.util.MediaTrackInfoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A class for editing source video file.This class does not edit on
 * file but manage editing status on RAM, and save result to output file.
 */
public class Editor {

    /**
     * Enumeration of metadata key.
     */
    public enum MetaKey {
        DURATION(MediaMetadataRetriever.METADATA_KEY_DURATION),
        ROTATION(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
        WIDTH(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
        HEIGHT(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

        private final int mMediaMetadataRetrieverKeyCode;

        private MetaKey(int keyCode) {
            mMediaMetadataRetrieverKeyCode = keyCode;
        }
    }

    /**
     * Enumeration of option when getting frame from source file.
     */
    public enum GetFrameOption {
        CLOSEST(MediaMetadataRetriever.OPTION_CLOSEST),
        CLOSEST_SYNC(MediaMetadataRetriever.OPTION_CLOSEST_SYNC),
        NEXT_SYNC(MediaMetadataRetriever.OPTION_NEXT_SYNC),
        PREVIOUS_SYNC(MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);

        private final int mMediaMetadataRetrieverOption;

        private GetFrameOption(int option) {
            mMediaMetadataRetrieverOption = option;
        }
    }

    /**
     * EditorEditor allow add/remove {@link IInterval} to Editor.
     */
    public interface EditorEditor {
        /**
         * Add interval.
         * 
         * @param interval
         *          The interval to be added.
         */
        public void addInterval(IInterval interval);

        /**
         * Remove interval.
         * 
         * @param interval
         *          The interval to be removed.
         */
        public void removeInterval(IInterval interval);

        /**
         * Get intervals.
         * 
         * @return The intervals.
         */
        public List<IntervalContainer> getIntervals();

        /**
         * Apply change to Editor.
         */
        public void apply();

        /**
         * Cancel edit mode.
         */
        public void cancel();

        /**
         * Get applied counter.
         * 
         * @return The applied counter.
         */
        public int getAppliedCounter();
    }

    /**
     * The callback to receive save progress.
     */
    public interface SaveProgressListener {

        /**
         * The occurs when save completed.
         * 
         * @param uri
         *            The Uri of edited video.
         */
        public void onSaveCompleted(Uri uri);

        /**
         * The occurs when progressed saving.
         * 
         * @param p
         *            progress percents.
         */
        public void onSaveProgress(int p);

        /**
         * The occurs when error occurs.
         * 
         * @param msg
         *            error message.
         */
        public void onSaveFailed(String msg);

        /**
         * The occurs when saving canceled.
         */
        public void onSaveCanceled();
    }

    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "Editor";

    /**
     * Cap on undo snapshots. The top snapshot is the current state, so with 6 entries five undos
     * restore earlier states and a sixth only moves the last entry to the redo stack.
     */
    private static final int MAX_HISTORY_COUNT = 6;

    /**
     * Intervals in effect for saving and the timeline. EditorImpl edits a separate working copy
     * and writes back here on apply, undo and redo.
     */
    private IntervalManager mIntervalManager = new IntervalManager();

    private LinkedList<List<IntervalContainer>> mUndoStack = new LinkedList<List<IntervalContainer>>();

    private LinkedList<List<IntervalContainer>> mRedoStack = new LinkedList<List<IntervalContainer>>();

    private MediaExtractor mExtractor;

    private MediaMetadataRetriever mMetadataRetriever;

    private FrameTimetable mFrameTimetable;

    private SaveHandler mSaveHandler;

    private Uri mUri;

    /**
     * Source duration in microseconds, set by addSourceMediaFile.
     */
    private long mDuration;

    private Context mContext;

    private EditorImpl mEditorEditor;

    /**
     * The constructor.
     * 
     * @param context
     *            The application context.
     */
    public Editor(Context context) {
        mContext = context;
    }

    /**
     * Resume Editor.
     */
    public void resume() {
        LogUtil.logD(TAG, "resume() called.");
        // Rebuilds the extractor and frame timetable that suspend() released. The metadata
        // retriever is kept across suspend.
        createMediaExtractor();
    }

    private void createMediaExtractor() {
        // The audio extractor is created only when an audio track exists. A null mExtractor later
        // means sample times come from the video frame timetable.
        int audioTrackIndex = MediaTrackInfoUtil.getAudioTrackIndex(mContext, mUri);
        boolean audioNotFound = (audioTrackIndex == -1);
        if (!audioNotFound) {
            try {
                mExtractor = new MediaExtractor();
                mExtractor.setDataSource(mContext, mUri, null);
                mExtractor.selectTrack(audioTrackIndex);
            } catch (IOException e) {
                // If the audio source cannot be opened, no frame timetable is built either, so
                // both stay null.
                LogUtil.printStackTrace(e);
                mExtractor = null;
                mFrameTimetable = null;
                return;
            }
        }
        try {
            mFrameTimetable = new MediaExtractorFrameTimetable(mContext, mUri);
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
            if (mExtractor != null) {
                mExtractor.release();
            }
            mExtractor = null;
            mFrameTimetable = null;
        }
    }

    /**
     * Suspend Editor.
     */
    public void suspend() {
        // Cancel first so the save handler is idle before it is released below.
        cancelSaving();

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        if (mFrameTimetable != null) {
            mFrameTimetable.release();
            mFrameTimetable = null;
        }
        if (mSaveHandler != null) {
            mSaveHandler.release();
            mSaveHandler = null;
        }
    }

    /**
     * Release Editor.
     */
    public synchronized void release() {
        // Only the retriever is released here. Extractor, timetable and save handler are released
        // in suspend().
        if (mMetadataRetriever != null) {
            try {
                mMetadataRetriever.release();
            } catch (IOException e) {
                LogUtil.printStackTrace(e);
            }
            mMetadataRetriever = null;
        }
    }

    /**
     * Get metadata in source file.
     * 
     * @param uri Uri of source
     * @param key The metadata key of requested metadata.
     * @return The value of metadata.
     */
    public synchronized String extractMetadata(Uri uri, MetaKey key) {
        String result;
        // With no open retriever every key reads as "0", including width and height.
        if (mMetadataRetriever == null) {
            result = "0";
        } else {
            result = mMetadataRetriever.extractMetadata(key.mMediaMetadataRetrieverKeyCode);
            // Null values fall back to "0" for duration and rotation and "1" for width and height,
            // so the result always parses as a number.
            if (result == null) {
                switch (key) {
                    case DURATION:
                        result = "0";
                        LogUtil.logD(TAG, "duration is null");
                        break;
                    case ROTATION:
                        result = "0";
                        LogUtil.logD(TAG, "rotation is null");
                        break;
                    case WIDTH:
                        result = "1";
                        LogUtil.logD(TAG, "width is null");
                        break;
                    case HEIGHT:
                        result = "1";
                        LogUtil.logD(TAG, "height is null");
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Add source file to Editor Memorize duration in source file. Open
     * MediaMetadataRetriever of source file. Create
     * {@link MediaMetadataRetriever} only in this method and use the same
     * object until release.
     * 
     * @param uri
     *            Uri of source file.
     */
    public void addSourceMediaFile(Uri uri) {
        // Locked on this so getFrameAtTime and extractMetadata never see a half-initialised
        // retriever.
        synchronized (this) {
            try {
                // A retriever of an earlier source is released before it is replaced.
                release();
                mMetadataRetriever = new MediaMetadataRetriever();
                mMetadataRetriever.setDataSource(mContext, uri);
            } catch (IllegalArgumentException e) {
                // On failure mUri and mDuration keep their previous values.
                return;
            } catch (RuntimeException e) {
                return;
            }
        }
        mUri = uri;
        String duration = extractMetadata(mUri, MetaKey.DURATION);
        // Metadata duration is in milliseconds. Example: "12345" becomes 12,345,000 microseconds.
        mDuration = Long.parseLong(duration) * 1000;
    }

    /**
     * Get intervals. The intervals are used for Thumbnail Timeline View.
     * 
     * @return intervals
     */
    public List<IntervalContainer> getIntervals() {
        return mIntervalManager.getIntervals();
    }

    /**
     * Undo.
     */
    public void undo() {
        // Undo and redo do nothing until edit() has created the EditorImpl that owns the stack
        // logic.
        if (mEditorEditor != null && getUndoHistorySize() > 0) {
            mEditorEditor.undo();
        }
    }

    /**
     * Redo.
     */
    public void redo() {
        if (mEditorEditor != null && getRedoHistorySize() > 0) {
            mEditorEditor.redo();
        }
    }

    /**
     * Reset.
     */
    public void reset() {
        // Clears the applied intervals even when no EditorImpl exists yet. EditorImpl.reset also
        // drops its copies and all history.
        mIntervalManager.removeAllIntervals();
        if (mEditorEditor != null) {
            mEditorEditor.reset();
        }
    }

    /**
     * Get undo history stack size.
     * 
     * @return Undo history stack size. The maximum stack size is
     *         {@value #MAX_HISTORY_COUNT}.
     */
    public int getUndoHistorySize() {
        return mUndoStack.size();
    }

    /**
     * Get redo history stack size.
     * 
     * @return Redo history stack size. The maximum stack size is
     *         {@value #MAX_HISTORY_COUNT}.
     */
    public int getRedoHistorySize() {
        return mRedoStack.size();
    }

    /**
     * Save edited video to file.
     * 
     * @param path saved file path.
     * @param listener the callback to receive save progress.
     */
    public void saveToFile(String path, SaveProgressListener listener) {
        saveToFile(path, listener, false);
    }

    /**
     * Save edited video to file.
     * 
     * @param path saved file path.
     * @param listener the callback to receive save progress.
     */
    public void saveToFileUseGalleryMethod(String path, SaveProgressListener listener) {
        saveToFile(path, listener, true);
    }

    private void saveToFile(String path, SaveProgressListener listener, boolean isGalleryTrim) {
        if (path == null) {
            listener.onSaveFailed("invalid save path");
            return;
        }

        // Each save builds its own handler, bound to this call's path and listener. The handler
        // of an earlier save is released first.
        if (mSaveHandler != null) {
            mSaveHandler.release();
        }
        SaveHandler.Builder builder = new SaveHandler.Builder(mContext, path);
        mSaveHandler = builder.addSource(mUri)
                .setSaveProgressListener(new SaveHandler.InternalSaveProgressListener() {

                    @Override
                    public void onSaveProgress(int progress) {
                        if (listener != null) {
                            listener.onSaveProgress(progress);
                        }
                    }

                    @Override
                    public void onSaveFailed(String msg) {
                        if (listener != null) {
                            listener.onSaveFailed(msg);
                        }
                    }

                    @Override
                    public void onSaveCompleted(Uri uri) {
                        // SOMD flags are written into the destination file before the caller
                        // hears of completion.
                        Metadata metadata = new Metadata(Editor.this.mUri, path, Editor.this.mContext);
                        metadata.addSOMDFlagsInDestination();
                        if (listener != null) {
                            listener.onSaveCompleted(uri);
                        }
                    }

                    @Override
                    public void onSaveCanceled() {
                        if (listener != null) {
                            listener.onSaveCanceled();
                        }
                    }
                }).build();

        // The handler saves the currently applied intervals.
        mSaveHandler.clearAllTrimIntervals();
        mSaveHandler.addTrimIntervals(mIntervalManager.getIntervals());
        mSaveHandler.saveAsync(isGalleryTrim);
    }

    /**
     * Cancel save async.
     */
    public void cancelSaving() {
        if (mSaveHandler != null) {
            mSaveHandler.cancelSaving();
        }
    }

    /**
     * Cancels save async and release the resources.
     */
    public void cancelSavingReleaseSaveHandler() {
        if (mSaveHandler != null) {
            mSaveHandler.cancelSaving();
            mSaveHandler.release();
            mSaveHandler = null;
        }
    }

    /**
     * Returns {@link EditorEditor} instance of this Editor.
     * 
     * @return EditorEditor instance.
     */
    public EditorEditor edit() {
        // Created once. Its working copy is a snapshot of the applied intervals at this moment,
        // and it shares the undo and redo stacks with this Editor.
        if (mEditorEditor == null) {
            mEditorEditor = new EditorImpl(mIntervalManager, mUndoStack, mRedoStack);
        }

        return mEditorEditor;
    }

    /**
     * Search audio frame time
     * 
     * @param timeUs
     *            requested time in microseconds.
     * @return {@link IntervalBoundary} instance of audio frame time with type.
     */
    public IntervalBoundary searchSampleTime(long timeUs) {
        long sampleTime = 0;
        // If neither extractor nor timetable exists, the result is time 0 with a null type.
        IntervalBoundary.Type type = null;

        // Without an audio track the time snaps to the closest video frame. A request for exactly
        // the duration is kept as-is.
        if (mExtractor == null) {
            if (mFrameTimetable != null) {
                sampleTime = mFrameTimetable.searchFrameTime(timeUs,
                        FrameTimetable.SearchOption.CLOSEST);
                if (timeUs == mDuration) {
                    sampleTime = timeUs;
                }
                type = IntervalBoundary.Type.VIDEO_TIME;
            }
        } else {
            // Audio boundaries snap forward to the next sync sample.
            mExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            sampleTime = mExtractor.getSampleTime();
            // -1 means no sample at or after the time. It and any time past the duration are
            // clamped to the duration.
            if (sampleTime == -1 || sampleTime > mDuration) {
                sampleTime = mDuration;
                type = IntervalBoundary.Type.DURATION_TIME;
            } else {
                type = IntervalBoundary.Type.AUDIO_TIME;
            }
        }
        return new IntervalBoundary(sampleTime, type);
    }

    /**
     * Search video frame time
     * 
     * @param timeUs
     *            requested time in microseconds.
     * @return {@link IntervalBoundary} instance of video frame time with type.
     */
    public IntervalBoundary searchSyncSampleTime(long timeUs) {
        // Requires a frame timetable. A null mFrameTimetable fails here.
        long sampleTime = mFrameTimetable.searchFrameTime(timeUs, FrameTimetable.SearchOption.CLOSEST_SYNC);
        IntervalBoundary.Type type;

        if (mExtractor == null) {
            type = IntervalBoundary.Type.VIDEO_TIME_SYNC_FRAME;
        } else {
            // Steps back to the audio sync sample at or before the video sync frame, so the audio
            // cut never starts after it.
            mExtractor.seekTo(sampleTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            sampleTime = mExtractor.getSampleTime();
            type = IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME;
        }
        return new IntervalBoundary(sampleTime, type);
    }

    /**
     * Get video frame bitmap at time.
     * 
     * @param timeUs The requested time in microseconds.
     * @param option The option when getting frame.
     * @return The frame bitmap.
     */
    public synchronized Bitmap getFrameAtTime(long timeUs, GetFrameOption option) {
        return mMetadataRetriever.getFrameAtTime(timeUs, option.mMediaMetadataRetrieverOption);
    }

    /**
     * Get Video editor check list.
     * 
     * @param context context
     * @param uri source video uri
     * @return Check list of video editor
     */
    public static Collection<ConditionChecker> getConditionCheckers(Context context, Uri uri) {
        Collection<ConditionChecker> checkers = new ArrayList<ConditionChecker>();
        checkers.add(new FileAvailableChecker(0, context, uri));
        checkers.add(new CodecChecker(1, context, uri));
        checkers.add(new BframeChecker(1, context, uri));
        checkers.add(new AudioFrameChecker(1, context, uri));
        checkers.add(new DrmChecker(1, context, uri));
        checkers.add(new AvailableStorageChecker(2, context, uri));
        checkers.add(new VideoDurationChecker(3, context, uri));
        return checkers;
    }

    /**
     * Get Video editor checker list for TSV
     * 
     * @param context context
     * @param uri
     *            source file uri
     * @return Check list of video editor for TSV
     * @hide
     */
    public static Collection<ConditionChecker> getConditionCheckersForTsv(Context context, Uri uri) {
        // Same checks as getConditionCheckers except the storage check.
        Collection<ConditionChecker> checkers = new ArrayList<ConditionChecker>();
        checkers.add(new FileAvailableChecker(0, context, uri));
        checkers.add(new CodecChecker(1, context, uri));
        checkers.add(new BframeChecker(1, context, uri));
        checkers.add(new AudioFrameChecker(1, context, uri));
        checkers.add(new DrmChecker(1, context, uri));
        checkers.add(new AvailableStorageCheckerForTsv(2, context, uri));
        checkers.add(new VideoDurationChecker(3, context, uri));
        return checkers;
    }

    /**
     * Holds a working copy of the intervals that apply() commits to the Editor's manager. The undo
     * stack's first entry is the latest applied state.
     */
    private static class EditorImpl implements EditorEditor {

        private final IntervalManager mIntervalManager = new IntervalManager();

        /**
         * Intervals last applied, kept so that cancel() can restore the working copy.
         */
        private final List<IntervalContainer> mOriginalIntervals;

        private final IntervalManager mOriginalIntervalManager;

        private final LinkedList<List<IntervalContainer>> mUndoStack;

        private final LinkedList<List<IntervalContainer>> mRedoStack;

        private int mAppliedCounter = 0;

        public EditorImpl(IntervalManager intervalManager,
                LinkedList<List<IntervalContainer>> undoStack,
                LinkedList<List<IntervalContainer>> redoStack) {
            List<IntervalContainer> intervals = intervalManager.getIntervals();
            for (IntervalContainer container : intervals) {
                // Deep copies keep edits to the working copy away from the applied intervals until
                // apply().
                mIntervalManager.addInterval(container.createDeepCopy());
            }
            mOriginalIntervals = new ArrayList<IntervalContainer>(intervals);
            mOriginalIntervalManager = intervalManager;
            mUndoStack = undoStack;
            mRedoStack = redoStack;
        }

        @Override
        public void addInterval(IInterval interval) {
            if (interval == null) {
                return;
            }
            mIntervalManager.addInterval(interval);
        }

        @Override
        public void removeInterval(IInterval interval) {
            if (interval == null) {
                return;
            }
            mIntervalManager.removeInterval(interval);
        }

        @Override
        public List<IntervalContainer> getIntervals() {
            return mIntervalManager.getIntervals();
        }

        @Override
        public void cancel() {
            mIntervalManager.removeAllIntervals();

            // Copies again so the originals stay untouched by further edits.
            for (IntervalContainer container : mOriginalIntervals) {
                mIntervalManager.addInterval(container.createDeepCopy());
            }
        }

        @Override
        public void apply() {
            // Commits the working intervals to the Editor's manager.
            mOriginalIntervalManager.removeAllIntervals();
            mOriginalIntervalManager.addIntervals(mIntervalManager.getIntervals());
            mOriginalIntervals.clear();
            mOriginalIntervals.addAll(mOriginalIntervalManager.getIntervals());

            // History holds deep copies so later edits cannot change a stored snapshot.
            List<IntervalContainer> intervalList = new ArrayList<IntervalContainer>();
            for (IntervalContainer interval : mOriginalIntervals) {
                intervalList.add(interval.createDeepCopy());
            }
            mUndoStack.addFirst(intervalList);
            if (mUndoStack.size() > MAX_HISTORY_COUNT) {
                // Drops the oldest snapshot once the cap is exceeded.
                mUndoStack.removeLast();
            }
            // A new apply invalidates any redo history.
            mRedoStack.clear();
            ++mAppliedCounter;
        }

        /**
         * Undo.
         */
        private void undo() {
            // The first entry is the current state. It moves to the redo stack and the next one is
            // restored. Throws if the undo stack is empty, so callers check its size first.
            List<IntervalContainer> list = mUndoStack.removeFirst();
            mRedoStack.addFirst(list);
            list = mUndoStack.peekFirst();
            // When the popped entry was the only one, the intervals and the counter are left
            // unchanged.
            if (list == null) {
                return;
            }
            updateIntervals(list);
            --mAppliedCounter;
        }

        private void updateIntervals(List<IntervalContainer> intervalList) {
            // Stack entries are deep copied so the working copy, originals and Editor manager
            // never share objects with history.
            mOriginalIntervals.clear();
            for (IntervalContainer interval : intervalList) {
                mOriginalIntervals.add(interval.createDeepCopy());
            }

            mIntervalManager.removeAllIntervals();
            mIntervalManager.addIntervals(mOriginalIntervals);

            mOriginalIntervalManager.removeAllIntervals();
            mOriginalIntervalManager.addIntervals(mOriginalIntervals);
        }

        /**
         * Redo.
         */
        private void redo() {
            // Throws if the redo stack is empty, so callers check its size first.
            List<IntervalContainer> containers = mRedoStack.removeFirst();
            mUndoStack.addFirst(containers);
            // Peeks back the entry just pushed, which becomes the current state.
            containers = mUndoStack.peekFirst();
            updateIntervals(containers);
            ++mAppliedCounter;
        }

        /**
         * Reset.
         */
        private void reset() {
            mIntervalManager.removeAllIntervals();
            mOriginalIntervalManager.removeAllIntervals();
            mOriginalIntervals.clear();
            // Clears history so undo and redo start fresh after a reset.
            mUndoStack.clear();
            mRedoStack.clear();
            mAppliedCounter = 0;
        }

        @Override
        public int getAppliedCounter() {
            return mAppliedCounter;
        }
    }
}
