/*
 * Runs a video trim screen that accepts only the TRIM camera action. It checks permissions and
 * source conditions, builds an Editor holding one whole-length TrimInterval, and lets the user
 * drag in and out pointers on a selection bar over a film roll of thumbnails. A TimePointHolder
 * built in updateTimeRelatedObjects holds the in, out, seek, start and end points and notifies the
 * time texts, the IntervalFactory and a listener that has the PreviewPlayer show a still frame.
 * Playback progress flows back through a handler that moves the seek point every 250 ms. Saving
 * applies the current trim interval and writes an mp4. mIsCheckingPermission and mErrorDialog gate
 * most lifecycle callbacks.
 */
package com.velnenor.moviecreator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseLongArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.moviecreator.checker.ConditionChecker;
import com.velnenor.moviecreator.checker.FileAvailableChecker;
import com.velnenor.moviecreator.checker.IframeChecker;
import com.velnenor.moviecreator.checker.PermissionCheckActivity;
import com.velnenor.moviecreator.checker.PermissionChecker;
import com.velnenor.moviecreator.editor.Editor;
import com.velnenor.moviecreator.editor.TrimInterval;
import com.velnenor.moviecreator.gatracking.TrackedActivity;
import com.velnenor.moviecreator.gatracking.TrackingUtil;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;
import com.velnenor.moviecreator.interval.IntervalType;
import com.velnenor.moviecreator.player.PreviewPlayer;
import com.velnenor.moviecreator.ui.FilmRollAdapter;
import com.velnenor.moviecreator.ui.IslandMenuLinearLayout;
import com.velnenor.moviecreator.ui.PlayPauseButtonBase;
import com.velnenor.moviecreator.ui.SelectionBar;
import com.velnenor.moviecreator.util.ContentsCheckUtil;
import com.velnenor.moviecreator.util.LayoutUtil;
import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.moviecreator.util.MovieCreatorUtil;
import com.velnenor.moviecreator.util.StorageUtil;
import com.velnenor.moviecreator.util.UriConverter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A activity class which enables video edit.
 */
public class TrimVideoActivity extends TrackedActivity {
    private static final String TAG = TrimVideoActivity.class.getSimpleName();

    /**
     * The request code of {@link com.velnenor.moviecreator.checker.PermissionCheckActivity}.
     */
    private static final int REQUEST_CODE_PERMISSIONCHECK = 1;

    /**
     * SimpleDateFormat pattern for saved file names; the quoted TRIM is copied literally, so a
     * name is TRIM, an underscore, date digits, an underscore and time digits, and
     * getSavedFilePath appends .mp4 to it.
     */
    private static final String TIME_STAMP_NAME = "'TRIM'_yyyyMMdd_HHmmss";

    /**
     * Passed to resetWithInOutPositionPercent when updateTimeRelatedObjects is called with
     * setDefaultRect true, which onResume does only when no time point holder exists yet, for a
     * first start or a new source Uri.
     */
    private static final int DEFAULT_TRIM_IN_POSITION_PERCENT = 15;
    private static final int DEFAULT_TRIM_OUT_POSITION_PERCENT = 85;
    /**
     * Content Uri of the source video; onCreate and onNewIntent convert any file Uri first, and
     * onNewIntent replaces it when a different video arrives.
     */
    private Uri mUri;
    /**
     * Null until initializeEditor succeeds, and set back to null whenever it is released in
     * teardown or error paths; most lifecycle methods reach it only when mErrorDialog is null.
     */
    private Editor mEditor;
    /**
     * Builds the trim interval from the current in and out points; it is registered as an update
     * listener on every new TimePointHolder so that it follows those points.
     */
    private IntervalFactory mIntervalFactory;
    private SelectionBar mSelectionBar;
    private TextureView mTextureView;
    private Surface mSurface;
    private PreviewPlayer mPreviewPlayer;

    /**
     * Shared maximum of the seek bar and the selection bar, so their positions use one scale;
     * startPreview compares seek progress directly with the out pointer position, which depends on
     * this.
     */
    private static final int TIME_BAR_MAX = 2000;

    /**
     * Fixed trim lengths in microseconds, so 5000000 is 5 seconds; they are stored in mViewTrimMap
     * and compared in updateTrimElements with the presentation duration to hide buttons longer
     * than the video.
     */
    private static final long FIXED_INTERVAL_5 = 5000000;
    private static final long FIXED_INTERVAL_10 = 10000000;
    private static final long FIXED_INTERVAL_30 = 30000000;

    /**
     * Created with the activity and holding it only through a weak reference; it drives seek bar
     * updates during playback.
     */
    private final UpDateSeekBarHandler mUpDateSeekBarHandler = new UpDateSeekBarHandler(this);

    private AudioManager mAudioManager;

    private TimeTextController mTimeTextController;

    /**
     * Maps trim menu view ids to fixed durations, 0 meaning custom. SparseLongArray keeps entries
     * ordered by view id, and the index loops below follow that order. Calling setupViewTrimMap
     * again after a re-inflation replaces values instead of adding duplicates.
     */
    private SparseLongArray mViewTrimMap = new SparseLongArray();

    /**
     * Created in initializeActivity, started in onStart or after permissions are granted, and
     * stopped in onStop.
     */
    private SdRemovalReceiver mSdRemovalReceiver;

    private ProgressDialog mProgressDialog;

    /**
     * Created in onCreateOptionsMenu; the save button that calls it exists only after that method
     * has set up the action bar.
     */
    private OptionMenuHandler mOptionMenuHandler;

    /**
     * Only TRIM exists; its strategy asks the IntervalFactory for a trim interval from the current
     * in and out points, used by startPreview and by the save click.
     */
    private enum EditMode {
        TRIM(new EditStrategy() {
            @Override
            public IInterval createInterval(TrimVideoActivity activity) {
                return activity.mIntervalFactory.createTrimInterval();
            }

            @Override
            public boolean onBackPressed(TrimVideoActivity activity) {
                return false;
            }
        });

        private final EditStrategy mStrategy;

        private interface EditStrategy {
            IInterval createInterval(TrimVideoActivity activity);

            boolean onBackPressed(TrimVideoActivity activity);
        }

        EditMode(EditStrategy strategy) {
            mStrategy = strategy;
        }

        /**
         * Delegates to the mode's strategy; the save path checks the result for null before adding
         * it to the editor session.
         */
        public IInterval createInterval(TrimVideoActivity activity) {
            return mStrategy.createInterval(activity);
        }
    }

    private EditMode mEditMode = EditMode.TRIM;

    /**
     * Edit session from mEditor.edit(); intervals are added to it, then apply or cancel is called,
     * and isDirty reads its applied counter.
     */
    private Editor.EditorEditor mEditorEditor;

    /**
     * Once set, it is never reset to null in this class, so a non-null value marks the session as
     * ended; dismissing the dialog in any way finishes the activity.
     */
    private Dialog mErrorDialog = null;

    private FrameLayout mPlayPauseButtonFrameLayout = null;

    private PlayPauseButtonBase mPlayPauseButton = null;

    private View mControlPanelLayout = null;

    private IslandMenuLinearLayout mMenuTrimLayout = null;

    private IslandMenuLinearLayout mTrimInOutTimeLayout = null;

    /**
     * Currently highlighted trim menu item; onConfigurationChanged reads its id to reselect the
     * same item after re-inflation.
     */
    private View mTrimCurrentView = null;

    private SeekBar mSeekBar;

    private TextView mDurationText = null;

    private TextView mSeekPositionText = null;

    private TextView mTrimInTime;

    private TextView mTrimIntervalTime;

    private TextView mTrimOutTime;

    private ImageView mVideoTypeIcon;

    private TextView mSeparatorTxt = null;

    private TimeBarPointerController mTimeBarPointerController;

    private FilmRollAdapter mFilmRollAdapter;

    /**
     * Microseconds of the latest playback position, written by onPreviewProgress and read by the
     * seek bar handler, which clamps it to the end point.
     */
    private long mCurrentSeekTime = 0;

    /**
     * Replaced on each updateTimeRelatedObjects call and set to null in onNewIntent so that
     * onResume builds a fresh one with default pointers.
     */
    private TimePointHolder mCurrentTimePointHolder;

    /**
     * Class and field looked up by reflection in getSystemUiFlagTransparent; when either is absent
     * the flag stays 0.
     */
    private final static String NAVIGATION_BAR_EXTENSIONS_CLASS =
            "com.sonyericsson.view.NavigationBarExtensions";
    private final static String FLAG_TRANSPARENT_FIELD = "SYSTEM_UI_FLAG_TRANSPARENT";
    /**
     * Evaluated once when the class loads and OR-ed into every setNavibarVisibility call; a value
     * of 0 leaves the flags unchanged.
     */
    private final static int SYSTEM_UI_FLAG_TRANSPARENT = getSystemUiFlagTransparent();

    private ActionBar mActionBar = null;

    private DisplayManager mDisplayManager;
    private static final String EXTRA_PREFIX_PACKAGE_URI = "package:";

    /**
     * Period in milliseconds between seek bar refreshes during playback, also the delay before the
     * first refresh after a preview starts.
     */
    private static final int UPDATE_SEEK_BAR_TIME = 250;

    /**
     * Milliseconds before the controls hide on their own during playback.
     */
    private static final long CLOSE_MENU_CONTAINER_DELAY = 3000;

    private static final int MSG_UPDATE_SEEK_BAR = 0;
    private static final int MSG_START_UPDATE_SEEK_BAR = 1;
    private static final int MSG_STOP_UPDATE_SEEK_BAR = 2;

    /**
     * Bound to the main thread's looper because the activity is constructed there; it runs the
     * auto-hide runnable and display listener callbacks.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted with CLOSE_MENU_CONTAINER_DELAY; because closeMenuContainer toggles, a run while the
     * controls are visible hides them.
     */
    private final Runnable mCloseMenuContainer = new Runnable() {
        @Override
        public void run() {
            closeMenuContainer();
        }
    };

    /**
     * Chooses which boundary the still-frame listener shows and whether showFrameAt runs in strict
     * mode; IN_STRICT and OUT_STRICT differ from IN and OUT only by that flag, and NONE returns
     * null so no frame is requested.
     */
    private enum FrameToShow {
        SEEK(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle timePoints) {
                return timePoints.seek.originalTime;
            }
        }, false),
        IN(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle timePoints) {
                return timePoints.in.originalTime;
            }
        }, false),
        IN_STRICT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle timePoints) {
                return timePoints.in.originalTime;
            }
        }, true),
        OUT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle timePoints) {
                return timePoints.out.originalTime;
            }
        }, false),
        OUT_STRICT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle timePoints) {
                return timePoints.out.originalTime;
            }
        }, true),
        NONE(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle timePoints) {
                return null;
            }
        }, false);

        private ShowStrategy mStrategy;
        private boolean mStrictMode;

        FrameToShow(ShowStrategy showStrategy, boolean strict) {
            mStrategy = showStrategy;
            mStrictMode = strict;
        }

        private interface ShowStrategy {
            IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle timePoints);
        }

        private IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle timePoints) {
            return mStrategy.getIntervalBoundary(timePoints);
        }

        private boolean useStrictMode() {
            return mStrictMode;
        }
    }

    /**
     * Reset to SEEK by setMode, startPreview and onStartSeek, changed by selection callbacks, and
     * set to NONE by the seek bar handler when playback ends.
     */
    private FrameToShow mFrameToShow = FrameToShow.SEEK;

    /**
     * True only between the end of onResume and onPause; it gates touch dispatch and decides
     * whether onConfigurationChanged work runs now or waits in mConfigChangeTaskAfterResumed.
     */
    private boolean mIsResumed = false;

    /**
     * Set by onConfigurationChanged when it runs while not resumed; onResume runs it once and
     * clears it.
     */
    private Runnable mConfigChangeTaskAfterResumed = null;

    /**
     * If true, application is checking permissions.
     */
    private boolean mIsCheckingPermission = false;

    /**
     * Recomputes the navigation bar margin whenever any display changes; registered in onStart
     * with mHandler so callbacks arrive on the main thread, and unregistered in onStop.
     */
    private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            LogUtil.logD(TAG, "onDisplayChanged---- <in>");
            setMarginForNavigationBar();
        }
    };

    /**
     * Snaps a time to a sample time from the editor; TimeBarPointerController receives it in reset
     * and resetWithInOutPositionPercent.
     */
    private TimeConverter.IntervalBoundaryCreator mIntervalBoundaryCreator
            = new TimeConverter.IntervalBoundaryCreator() {
        @Override
        public IntervalBoundary createBoundary(long steplessOriginalTime,
                TimeConverter.BoundaryType boundaryType) {
            return mEditor.searchSampleTime(steplessOriginalTime);
        }
    };
    /**
     * Used by the trimming time converter: an IN boundary snaps to a sync sample so the trimmed
     * result can begin on one, while OUT and other boundaries snap to any sample.
     */
    private TimeConverter.IntervalBoundaryCreator mIntervalBoundaryCreatorForTrim =
            new TimeConverter.IntervalBoundaryCreator() {
        @Override
        public IntervalBoundary createBoundary(long steplessOriginalTime,
                TimeConverter.BoundaryType boundaryType) {
            if (boundaryType == TimeConverter.BoundaryType.IN) {
                return mEditor.searchSyncSampleTime(steplessOriginalTime);
            } else {
                return mEditor.searchSampleTime(steplessOriginalTime);
            }
        }
    };

    /**
     * Full or transient loss of focus pauses playback; a loss that allows ducking keeps playing.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener
            = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange (int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    pausePreview();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pausePreview();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }
    };

    /**
     * Runs on each time point change but only when the player exists and is not playing. For SEEK
     * the frame is limited to the in to out range, for IN or OUT to the whole start to end range,
     * and for NONE nothing is shown.
     */
    private TimePointHolder.UpdateListener mTimePointUpdateListener = new TimePointHolder.UpdateListener() {
        public void onUpdate(TimePointHolder holder) {
            if (mPreviewPlayer != null
                    && mPreviewPlayer.getPreviewState() != PreviewPlayer.PreviewState.PLAYING) {
                TimePointHolder.TimePointBundle timePointBundle = holder.getCurrentTimePoints();
                IntervalBoundary boundary = mFrameToShow.getIntervalBoundary(timePointBundle);
                if (boundary != null) {
                    TimePointHolder.TimePointBundle currentBundle = mCurrentTimePointHolder.getCurrentTimePoints();
                    long startTime = currentBundle.start.originalTime.timeUs;
                    long endTime = currentBundle.end.originalTime.timeUs;
                    if (mFrameToShow == FrameToShow.SEEK) {
                        startTime = currentBundle.in.originalTime.timeUs;
                        endTime = currentBundle.out.originalTime.timeUs;
                    }
                    mPreviewPlayer.showFrameAt(boundary, mFrameToShow.useStrictMode(), startTime, endTime);
                }
            }
        }
    };

    /**
     * Toggles playback from the play/pause button; other ids given this listener, such as
     * top_menu_trim, do nothing here.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.playpause_button:
                    if (!isPreviewPlaying()) {
                        startPreview();
                    } else {
                        pausePreview();
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Player callbacks may arrive on another thread, so view and window changes go through
     * runOnUiThread, while seek bar work is passed to the handler as messages.
     */
    PreviewPlayer.PreviewListener mPreviewListener = new PreviewPlayer.PreviewListener() {
        @Override
        public void onPreviewStarted() {
            // The first refresh waits one period, after which the handler repeats while playing.
            mUpDateSeekBarHandler.sendEmptyMessageDelayed(
                    MSG_START_UPDATE_SEEK_BAR, UPDATE_SEEK_BAR_TIME);
            runOnUiThread(new Runnable() {
                public void run() {
                    setPlayingStatusForPlayPauseButton(true);
                    setWakelock(true);
                }
            });
        }

        @Override
        public void onPreviewFinished() {
            runOnUiThread(new Runnable() {
                public void run() {
                    setPlayingStatusForPlayPauseButton(false);
                    setWakelock(false);
                }
            });
            // Sets the handler's stopped flag so that the next pending update neither reposts nor
            // keeps the frame mode, which ends the refresh loop.
            mUpDateSeekBarHandler.sendEmptyMessage(MSG_STOP_UPDATE_SEEK_BAR);
        }

        @Override
        public void onPreviewProgress(long presentationTime) {
            // Only stored here; the handler reads it on its next tick.
            mCurrentSeekTime = presentationTime;
        }

        @Override
        public void onPreviewPaused() {
            runOnUiThread(new Runnable() {
                public void run() {
                    setPlayingStatusForPlayPauseButton(false);
                    setWakelock(false);
                }
            });
            // Dropping pending updates freezes the seek bar at its last position; onPreviewResumed
            // restarts the loop with a START message.
            mUpDateSeekBarHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            mUpDateSeekBarHandler.removeMessages(MSG_START_UPDATE_SEEK_BAR);
        }

        @Override
        public void onPreviewResumed() {
            runOnUiThread(new Runnable() {
                public void run() {
                    setPlayingStatusForPlayPauseButton(true);
                    setWakelock(true);
                }
            });
            mUpDateSeekBarHandler.sendEmptyMessage(MSG_START_UPDATE_SEEK_BAR);
        }

        public void onPreviewFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Failure is fatal for the screen: the dialog's dismiss listener finishes the
                    // activity.
                    mErrorDialog = createErrorDialog(R.string.movie_creator_strings_error_fatal_txt,
                            "Preview failed.");
                    mErrorDialog.show();
                }
            });
        }
    };

    /**
     * Static with a weak reference so that queued messages do not keep a finished activity alive;
     * messages arriving after it is collected are ignored.
     */
    private static class UpDateSeekBarHandler extends Handler {

        boolean mStopped;

        WeakReference<TrimVideoActivity> mRef;

        private UpDateSeekBarHandler(TrimVideoActivity activity) {
            mRef = new WeakReference<TrimVideoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TrimVideoActivity activity = mRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // START clears the stopped flag and falls through into the UPDATE work with no
                // break, so the loop begins at once.
                case MSG_START_UPDATE_SEEK_BAR:
                    mStopped = false;
                case MSG_UPDATE_SEEK_BAR:
                    // Repost while playing and not stopped; otherwise switch to NONE so the
                    // listener skips showFrameAt for this last seek update.
                    if (activity.isPreviewPlaying() && !mStopped) {
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_SEEK_BAR),
                                UPDATE_SEEK_BAR_TIME);
                    } else {
                        activity.mFrameToShow = FrameToShow.NONE;
                    }
                    TimePointHolder.TimePointBundle currentBundle = activity.mCurrentTimePointHolder.getCurrentTimePoints();
                    // Clamps the reported progress to the end point, so a progress of 10050000
                    // with an end of 10000000 places the seek point at 10000000.
                    activity.mCurrentTimePointHolder.updateSeekPoint(
                            new IntervalBoundary(Math.min(activity.mCurrentSeekTime, currentBundle.end.originalTime.timeUs),
                                    IntervalBoundary.Type.AUDIO_TIME), true);
                    break;
                case MSG_STOP_UPDATE_SEEK_BAR:
                    mStopped = true;
                    break;
                default:
                    break;
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.logD(TAG, "onCreate---- <in>");
        super.onCreate(savedInstanceState);

        // Fetched before the Uri check so onStart and onStop can register and unregister the
        // display listener whenever they run.
        mDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        setTheme(R.style.VideoEditorActionBarColor);

        // Only the TRIM action supplies a source; any other action leaves mUri null and the
        // activity finishes.
        if ("com.android.camera.action.TRIM".equals(getIntent().getAction())) {
            mUri = getIntent().getData();
        }
        if (mUri == null) {
            finish();
        } else {
            // Replace a "file://" Uri with the matching "content://" Uri.
            mUri = UriConverter.convertFileToContent(getContentResolver(), mUri);
            LogUtil.logD(TAG, "Content Uri: " + mUri.toString());

            PermissionChecker permissionChecker = new PermissionChecker(this);
            List<String> deniedPermissions = permissionChecker.checkDeniedPermissions();
            // With nothing denied, setup runs now; otherwise the flag makes other callbacks skip
            // their work until onActivityResult reports success.
            if (deniedPermissions == null || deniedPermissions.isEmpty()) {
                initializeActivity();
            } else {
                mIsCheckingPermission = true;
                Intent intent = new Intent(this, PermissionCheckActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PERMISSIONCHECK);
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.logD(TAG, "onDestroy---- <in>");
        super.onDestroy();
        // During a permission check nothing was built; otherwise the dialog is dismissed and the
        // adapter and editor are released.
        if (!mIsCheckingPermission) {
            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                mErrorDialog.dismiss();
            }
            initializeViewData();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.logD(TAG, "onRestoreInstanceState---- <in>");
        super.onRestoreInstanceState(savedInstanceState);
        // No editor exists while permissions are pending, so saved state cannot be applied yet.
        if (mIsCheckingPermission) {
            return;
        }
        RestoredInformation restoredInformation = new RestoredInformation(savedInstanceState);
        // Rebuilds the editor with the saved intervals; an empty list keeps the editor that
        // initializeActivity already made.
        if (restoredInformation.getAppliedInterval().size() > 0) {
            initializeEditor(restoredInformation.getAppliedInterval());
        }
        long previewProgress = restoredInformation.getPreviewProgress();
        // A saved progress of 0 leaves the current seek time untouched.
        if (previewProgress != 0) {
            mCurrentSeekTime = previewProgress;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.logD(TAG, "onSaveInstanceState---- <in>");
        super.onSaveInstanceState(outState);

        // Skipped after an error or during a permission check, when the editor may be null; it
        // saves the editor's intervals and the seek point in microseconds.
        if (mErrorDialog == null && !mIsCheckingPermission) {
            List<IntervalContainer> appliedIntervals = mEditor.getIntervals();
            RestoredInformation restoredInformation = new RestoredInformation();
            restoredInformation.setAppliedInterval(appliedIntervals);
            TimePointHolder.TimePointBundle timePointBundle = mCurrentTimePointHolder.getCurrentTimePoints();
            restoredInformation.setPreviewProgress(timePointBundle.seek.originalTime.timeUs);
            restoredInformation.writeToBundle(outState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.logD(TAG, "onNewIntent---- <in>");
        Uri uri = null;
        if ("com.android.camera.action.TRIM".equals(intent.getAction())) {
            uri = intent.getData();
        }

        // Stored even when the Uri is unusable, so getIntent reflects the latest request.
        setIntent(intent);

        if (uri == null) {
            finish();
        } else {
            // Replace a "file://" Uri with the matching "content://" Uri, as onCreate does.
            uri = UriConverter.convertFileToContent(getContentResolver(), uri);
            // The same video arriving again keeps the current editor and pointers.
            if (!mUri.equals(uri)) {
                mUri = uri;

                // Only the Uri is kept; initializeActivity uses it once permissions are granted.
                if (mIsCheckingPermission) {
                    return;
                }

                // prepare to call mEditor instance methods again after mEditor.release() has been called.
                mSelectionBar.setAdapter(null);
                if (mFilmRollAdapter != null) {
                    mFilmRollAdapter.release();
                    mFilmRollAdapter = null;
                }

                // The new Uri is checked before any rebuild; on failure the dialog is shown and
                // the editor released, and the dismiss listener finishes the activity.
                ConditionChecker illegalConditionChecker = checkIllegalCondition();
                if (illegalConditionChecker != null) {
                    mErrorDialog = createErrorDialog(
                            ConditionCheckerUtil.getErrorMessageId(illegalConditionChecker),
                            illegalConditionChecker.getErrorMessageForDebug());
                    mErrorDialog.show();

                    mEditor.release();
                    mEditor = null;
                    return;
                }

                // Releasing and nulling first makes initializeEditor create a new Editor for the
                // new Uri instead of resetting the old one.
                mEditor.release();
                mEditor = null;
                if (!initializeEditor()) {
                    mErrorDialog = createErrorDialog(
                            R.string.movie_creator_strings_error_video_format_txt,
                            "Failed to initialize editor");
                    mErrorDialog.show();
                    return;
                }
                // A null holder makes onResume build new time objects with default pointers, and
                // the seek time restarts at 0.
                mCurrentTimePointHolder = null;
                mCurrentSeekTime = 0;
            }
            LogUtil.logD(TAG, "onNewIntent---- <out> Content Uri: " + mUri.toString());
        }
    }

    @Override
    protected void onStart() {
        LogUtil.logD(TAG, "onStart---- <in>");
        super.onStart();

        mDisplayManager.registerDisplayListener(mDisplayListener, mHandler);
        setMarginForNavigationBar();

        // isIllegalCondition returns true only when every checker passes; otherwise it shows the
        // dialog. Receivers are registered only here on success, and onStop unregisters them only
        // while mErrorDialog is null.
        if (!mIsCheckingPermission && mErrorDialog == null && isIllegalCondition()) {
            long duration = Long.parseLong(mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION));
            TrackingUtil.setOriginalContentInfoForTrimVideo(duration);

            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mHeadsetReceiver, intentFilter);
            mSdRemovalReceiver.startReceiving();
        }
    }

    /**
     * The error dialog is shown, and the film roll and the editor released, only when the source
     * path lies under the SD card path. Otherwise editing goes on.
     */
    private void showErrorIfNecessaryWhenSdRemoved() {
        // Both paths may be null, and then nothing happens. This also runs when the preview player
        // fails to open its source.
        String absolutePath = StorageUtil.getAbsolutePathFromUri(this, mUri);
        String sdcardPath = StorageUtil.getSdCardPath(this);
        // For example, a source at /x/sd/a.mp4 with an SD path of /x/sd gives an error, while a
        // source elsewhere leaves editing running.
        if (absolutePath != null && sdcardPath != null && absolutePath.startsWith(sdcardPath)) {
            mErrorDialog = createErrorDialog(
                    R.string.movie_creator_strings_error_no_contents_txt,
                    "File doesn't exist.");
            mErrorDialog.show();
            // Releases the film roll and editor right away; the dialog's dismiss later finishes
            // the activity.
            initializeViewData();
        }
    };

    @Override
    protected void onStop() {
        LogUtil.logD(TAG, "onStop---- <in>");
        super.onStop();

        mDisplayManager.unregisterDisplayListener(mDisplayListener);

        if (!mIsCheckingPermission) {
            // Dismissing the error dialog fires its dismiss listener, so stopping while it shows
            // finishes the activity.
            if (mErrorDialog != null) {
                mErrorDialog.dismiss();
            } else {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Clears keep-screen-on in case a save was running, then undoes the registrations
                // made in onStart.
                unlockScreen();
                unregisterReceiver(mHeadsetReceiver);
                mSdRemovalReceiver.stopReceiving();
            }
        }
    }

    @Override
    protected void onResume() {
        LogUtil.logD(TAG, "onResume---- <in>");
        super.onResume();

        // Multi-window mode opens a cover activity; the rest of resume still runs.
        if (LayoutUtil.isInMultiWindowMode(this)) {
            MultiWindowCoverActivity.startActivity(this);
        }

        if (!mIsCheckingPermission && mErrorDialog == null) {
            // Resumes the editor, then rebuilds the preview surface from the stored width, height
            // and rotation, since onPause removed the TextureView.
            mEditor.resume();
            int width = Integer.parseInt(mEditor.extractMetadata(mUri, Editor.MetaKey.WIDTH));
            int height = Integer.parseInt(mEditor.extractMetadata(mUri, Editor.MetaKey.HEIGHT));
            float videoRotation = Float.parseFloat(mEditor.extractMetadata(mUri, Editor.MetaKey.ROTATION));
            setupPreviewSurface(this, mUri, width, height, videoRotation);

            // With no holder, the first call builds one and the film roll, and the second builds a
            // new holder from those points and applies the default in and out percents.
            if (mCurrentTimePointHolder == null) {
                updateTimeRelatedObjects(false);
                updateTimeRelatedObjects(true);
            }

            if (mFilmRollAdapter != null) {
                mFilmRollAdapter.resumeBitmapLoading();
            }

            // Stops any preview, highlights the custom item and sets the selection bar to custom
            // mode.
            setMode();
            // A refused focus request is only logged; the preview still works.
            int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                LogUtil.logD(TAG, "Audio focus cannot be gained");
            }

            // onPause clears this listener, so it is attached again on every resume.
            mTimeBarPointerController.setUserOperationListener(mTimeBarPointerOperationListener);

            // Runs layout work deferred by a configuration change that arrived while paused, now
            // that the editor has been resumed.
            if (mConfigChangeTaskAfterResumed != null) {
                mConfigChangeTaskAfterResumed.run();
                mConfigChangeTaskAfterResumed = null;
            }

            // Shows the 4K badge only for sizes that is4kVideo accepts.
            if (ContentsCheckUtil.is4kVideo(width, height)) {
                mVideoTypeIcon.setVisibility(View.VISIBLE);
            } else {
                mVideoTypeIcon.setVisibility(View.GONE);
            }

            // Set last, so touches dispatched before the activity is ready are dropped.
            mIsResumed = true;
        }
    }

    @Override
    protected void onPause() {
        LogUtil.logD(TAG, "onPause---- <in>");
        super.onPause();

        if (!mIsCheckingPermission) {
            if (mFilmRollAdapter != null) {
                mFilmRollAdapter.pauseBitmapLoading();
            }

            mIsResumed = false;

            if (mErrorDialog == null) {
                // Saves the seek position in microseconds before the player goes away.
                TimePointHolder.TimePointBundle timePointBundle = mCurrentTimePointHolder.getCurrentTimePoints();
                mCurrentSeekTime = timePointBundle.seek.originalTime.timeUs;

                mEditor.suspend();

                // Waits until the player has stopped before focus is released and the surface
                // removed.
                stopPreview();
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
                mTimeBarPointerController.setUserOperationListener(null);

                // Removing the TextureView destroys its SurfaceTexture, which fires
                // onSurfaceTextureDestroyed and releases the player and surface; onResume adds a
                // new view.
                FrameLayout layouter = (FrameLayout) findViewById(android.R.id.content);
                layouter.removeView(mTextureView);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.logD(TAG, "onConfigurationChanged---- <in>");
        super.onConfigurationChanged(newConfig);
        if (!mIsCheckingPermission) {
            // Don't need to handle configuration change, just need to update visual elements.
            if (mErrorDialog != null) {
                initializeViews();
                setMarginForNavigationBar();
                return;
            }

            // The id is read before setContentView replaces the views, and the new view with that
            // id is found later.
            final int selectedItemId = mTrimCurrentView.getId();

            // Listeners on the old views are detached and heavy bitmaps freed before the layout is
            // replaced.
            mTimeBarPointerController.setUserOperationListener(null);
            findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(null);
            mControlPanelLayout.setOnTouchListener(null);
            mPlayPauseButton.setOnLongClickListener(null);
            // Release heavy bitmaps in PlayPauseButtonBase.
            mPlayPauseButton.releaseBitmaps();

            findViewById(R.id.top_menu_trim).setOnClickListener(null);

            findViewById(android.R.id.content).setOnTouchListener(null);
            setOnClickListenerTrim(null);

            // The old adapter belongs to the old selection bar; with it null,
            // updateTimeRelatedObjects creates a new one for the new layout.
            mSelectionBar.setAdapter(null);
            if (mFilmRollAdapter != null) {
                mFilmRollAdapter.release();
                mFilmRollAdapter = null;
            }

            initializeViews();
            setMarginForNavigationBar();

            int width = Integer.parseInt(mEditor.extractMetadata(mUri, Editor.MetaKey.WIDTH));
            int height = Integer.parseInt(mEditor.extractMetadata(mUri, Editor.MetaKey.HEIGHT));
            float videoRotation = Float.parseFloat(mEditor.extractMetadata(mUri, Editor.MetaKey.ROTATION));
            setupPreviewSurface(this, mUri, width, height, videoRotation);

            // While paused, mode and time work wait until onResume; the 4K badge is then set by
            // onResume itself.
            if (!mIsResumed) {
                mConfigChangeTaskAfterResumed = new Runnable() {
                    @Override
                    public void run() {
                        setMode();
                        updateTimeRelatedObjects();
                        handleTrimItemClick(findViewById(selectedItemId));
                    }
                };
            } else {
                // Rebuilds the holder from the current points so the new views show the same in,
                // out and seek positions.
                updateTimeRelatedObjects();

                setMode();
                handleTrimItemClick(findViewById(selectedItemId));
                mTimeBarPointerController.setUserOperationListener(mTimeBarPointerOperationListener);

                if (ContentsCheckUtil.is4kVideo(width, height)) {
                    mVideoTypeIcon.setVisibility(View.VISIBLE);
                } else {
                    mVideoTypeIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        LogUtil.logD(TAG, "dispatchTouchEvent---- mIsResumed = " + mIsResumed);
        // Suppress any operation while the activity is not resumed.
        return mIsResumed && super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        LogUtil.logD(TAG, "onActivityResult()---- <in>" + " request: " + request + " result: " + result);
        // RESULT_OK starts normal setup, RESULT_FIRST_USER finishes (opening app settings first if
        // asked), and any other result, including a cancel, starts the permission check again.
        if (request == REQUEST_CODE_PERMISSIONCHECK) {
            if (result == Activity.RESULT_OK) {
                mIsCheckingPermission = false;
                initializeActivity();
                setMarginForNavigationBar();

                // As in onStart, a failed setup has shown its error dialog and left no editor.
                if (mErrorDialog == null && isIllegalCondition()) {
                    long duration = Long.parseLong(mEditor.extractMetadata(
                            mUri, Editor.MetaKey.DURATION));
                    TrackingUtil.setOriginalContentInfoForTrimVideo(duration);

                    IntentFilter intentFilter = new IntentFilter(
                            AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                    registerReceiver(mHeadsetReceiver, intentFilter);
                    mSdRemovalReceiver.startReceiving();

                    // Permissions have been granted, so refresh the options menu.
                    invalidateOptionsMenu();
                }
            } else if (result == Activity.RESULT_FIRST_USER) {
                // A missing reason defaults to user cancel; only USER_CONTINUE opens the app
                // settings, and every FIRST_USER result finishes.
                if (data != null) {
                    int resultReason = data.getIntExtra(PermissionCheckActivity.EXTRA_REASON,
                            PermissionCheckActivity.REASON_CODE_USER_CANCEL);
                    LogUtil.logD(TAG, "resultReason: " + resultReason);
                    // The user asked to open the application settings.
                    if (resultReason == PermissionCheckActivity.REASON_CODE_USER_CONTINUE) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The settings screen is addressed as package: followed by this app's
                        // package name.
                        intent.setData(Uri.parse(EXTRA_PREFIX_PACKAGE_URI + getPackageName()));
                        try {
                            startActivity(intent);
                        } catch (SecurityException e) {
                            LogUtil.logE(TAG, "Settings is not launched.");
                        }
                    }
                }
                finish();
            } else {
                // Any other result, including a cancel, starts the permission check again, so this
                // repeats until OK or FIRST_USER.
                Intent intent = new Intent(this, PermissionCheckActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PERMISSIONCHECK);
            }
        }
    }

    /**
     * An existing editor is reset and reused; otherwise a new one is created, and a
     * RuntimeException while adding the source releases it and returns false.
     */
    private boolean initializeEditor() {
        if (mEditor == null) {
            mEditor = new Editor(getApplicationContext());
            try {
                mEditor.addSourceMediaFile(mUri);
            } catch (RuntimeException e) {
                LogUtil.logE(TAG, "Failed to initialize editor", e);
                mEditor.release();
                mEditor = null;
                return false;
            }
        } else {
            mEditor.reset();
        }

        // Each call opens a new edit session, which later code uses to add, apply or cancel
        // intervals.
        mEditorEditor = mEditor.edit();

        // Metadata duration is in milliseconds and is multiplied to microseconds, so 12345 becomes
        // 12345000.
        long lengthInUs = Long.parseLong(mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION)) * 1000;
        // The starting edit is one trim interval covering the whole video, from 0 to its full
        // length.
        mEditorEditor.addInterval(new TrimInterval(0, IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,
                lengthInUs, IntervalBoundary.Type.AUDIO_TIME));
        // This apply is the first applied edit, which is why isDirty treats a counter above 1 as
        // changed.
        mEditorEditor.apply();

        return true;
    }

    private void initializeEditor(List<IntervalContainer> containers) {
        // Its return value is ignored here, so a failed creation would leave mEditorEditor from
        // before.
        initializeEditor();

        // Discards anything pending, then re-adds each saved interval and applies it separately;
        // the default one is skipped because initializeEditor has already applied it.
        mEditorEditor.cancel();

        for (IntervalContainer container : containers) {
            if (!isDefaultContainer(container)) {
                mEditorEditor.addInterval(container);
                mEditorEditor.apply();
            }
        }
    }

    /**
     * Matches exactly what initializeEditor adds: a trim interval from 0 to the full length in
     * microseconds with no internal intervals.
     */
    private boolean isDefaultContainer(IntervalContainer container) {
        long duration = Long.parseLong(mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION)) * 1000;
        return container.getType() == IntervalType.TrimInterval
                && container.getInBoundary().timeUs == 0L
                && container.getOutBoundary().timeUs == duration
                && container.getInternalIntervals().size() == 0;
    }

    private boolean initializeActivity() {
        boolean result = false;
        LogUtil.logD(TAG, "initializeActivity()");

        // Checks only that the file is available; the fuller checks run later in onStart or after
        // permissions are granted.
        FileAvailableChecker checker = new FileAvailableChecker(
                0, this, mUri);
        if (!checker.isValid()) {
            mErrorDialog = createErrorDialog(ConditionCheckerUtil.getErrorMessageId(checker),
                    checker.getErrorMessageForDebug());
            mErrorDialog.show();
        } else {
            mIntervalFactory = new IntervalFactory();

            // Views are inflated before the editor so the layout exists even when editor setup
            // fails and the error dialog shows.
            initializeViews();
            if (!initializeEditor()) {
                mErrorDialog = createErrorDialog(R.string.movie_creator_strings_error_video_format_txt,
                        "Failed to initialize editor");
                mErrorDialog.show();
            } else {
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // The receiver is created here but starts only in onStart, or after permissions
                // are granted.
                mSdRemovalReceiver = new SdRemovalReceiver(this);
                mSdRemovalReceiver.setListener(new SdRemovalReceiver.SdRemovalListener() {
                    @Override
                    public void onSdRemoved() {
                        showErrorIfNecessaryWhenSdRemoved();
                    }
                });
                LayoutUtil.setStatusBarColor(getWindow());
                // True only when the file check and editor setup both succeeded; callers ignore it
                // and rely on mErrorDialog instead.
                result = true;
            }
        }
        return result;
    }

    /**
     * Teardown in dependency order: detach the adapter from the bar, release the adapter, then
     * release the editor. Each step checks for null, so it works after a partial setup.
     */
    private void initializeViewData() {
        if (mSelectionBar != null) {
            mSelectionBar.setAdapter(null);
        }
        if (mFilmRollAdapter != null) {
            mFilmRollAdapter.release();
            mFilmRollAdapter = null;
        }
        if (mEditor != null) {
            mEditor.release();
            mEditor = null;
        }
    }

    private void initializeViews() {
        // setContentView replaces every view, so each view field and controller below is
        // reassigned on every call, including after configuration changes.
        setContentView(R.layout.main);

        View view = findViewById(android.R.id.content);
        view.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
        setNavibarVisibility(true);

        mControlPanelLayout = findViewById(R.id.layout_background);
        // Consuming touches on the control panel keeps them from reaching the content view's
        // background listener, which would toggle the controls.
        mControlPanelLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        mSelectionBar = (SelectionBar) findViewById(R.id.selectionbar);
        mSelectionBar.setMax(TIME_BAR_MAX);

        mPlayPauseButton = (PlayPauseButtonBase) findViewById(R.id.playpause_button);
        mPlayPauseButton.setOnClickListener(mOnClickListener);
        mPlayPauseButtonFrameLayout = (FrameLayout) findViewById(R.id.play_pause);

        findViewById(R.id.menu_top).setVisibility(View.GONE);

        mMenuTrimLayout = (IslandMenuLinearLayout) findViewById(R.id.menu_trim);

        view = findViewById(R.id.top_menu_trim);
        // The click listener ignores this id; the touch listener below manages the pressed state.
        view.setOnClickListener(mOnClickListener);
        view.setOnTouchListener(mOnTouchListenerForMenuButton);

        mDurationText = (TextView) findViewById(R.id.duration);
        mSeekPositionText = (TextView) findViewById(R.id.seekbar_position_time);
        mSeparatorTxt = (TextView) findViewById(R.id.separator);
        mSeparatorTxt.setText("/");

        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setMax(TIME_BAR_MAX);

        // Couples the seek bar and the selection bar; its user operation listener is attached in
        // onResume.
        mTimeBarPointerController = new TimeBarPointerController(mSeekBar, mSelectionBar);

        mTrimInOutTimeLayout = (IslandMenuLinearLayout) findViewById(R.id.trim_inout_time_layout);
        mTrimInTime = (TextView) findViewById(R.id.inpointer_time);
        mTrimIntervalTime = (TextView) findViewById(R.id.interval_time);
        mTrimOutTime = (TextView) findViewById(R.id.outpointer_time);
        mVideoTypeIcon = (ImageView) findViewById(R.id.video_type_icon);

        String hhmmssFormat = getResources().getString(R.string.time_format_for_duration_hhmmss);
        String mmssFormat = getResources().getString(R.string.time_format_for_duration_mmss);
        String sssdFormat = getResources().getString(R.string.movie_creator_time_format_for_duration_sssd);
        String stringSec = getResources().getString(R.string.movie_creator_sec_txt);

        // Built from resource formats and the time views; updateTimeRelatedObjects registers it on
        // each new holder.
        mTimeTextController = new TimeTextController(
                hhmmssFormat, mmssFormat, sssdFormat, stringSec,
                mSeekPositionText, mDurationText,
                mTrimInTime, mTrimOutTime, mTrimIntervalTime);

        setOnClickListenerPreviewSurface();

        setViewTrimText();

        setupViewTrimMap();
        // Attaches one click listener to every item in mViewTrimMap; onConfigurationChanged passes
        // null to detach them.
        setOnClickListenerTrim(mOnClickListenerTrim);
    }

    private void setMode() {
        LogUtil.logD(TAG, "setMode() called.");

        // Entering the mode stops playback first so frame updates are not mixed with a running
        // preview.
        stopPreview();

        if (mTrimCurrentView != null) {
            mTrimCurrentView.setBackground(null);
            mTrimCurrentView = null;
        }

        // The menu still stays hidden when fewer than two items are visible.
        setVisibilityTrimMenu(View.VISIBLE, false);

        mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.CUSTOM);
        mSelectionBar.setOutsideOverlayMode(SelectionBar.OutsideOverlayMode.GRAY_OUT);
        setSelectedItemForTrimMenu(R.id.menu_trim_custom);
        // Always ends in custom mode with the custom item highlighted and frames following the
        // seek point.
        mSelectionBar.setSelectionIndicatorDrawable(null);

        setActionbarForApply();

        mFrameToShow = FrameToShow.SEEK;
    }

    private int getEnabledTrimItemCount() {
        // Counts items whose views are visible, as set by updateTrimElements; this count chooses
        // the highlight shape and whether the menu shows.
        int itemCount = mViewTrimMap.size();
        int enableItemCount = 0;
        for (int i = 0; i < itemCount; i++) {
            int viewId = mViewTrimMap.keyAt(i);
            View view = findViewById(viewId);
            if (view.getVisibility() == View.VISIBLE) {
                enableItemCount++;
            }
        }
        return enableItemCount;
    }

    private void setSelectedItemForTrimMenu(int viewId) {
        int enableItemCount = getEnabledTrimItemCount();
        // With no visible items nothing is highlighted and mTrimCurrentView is left as it was.
        if (enableItemCount == 0) {
            // This code should never be reached. Just for safety.
            return;
        }
        // The index comes from the map order by view id. With three visible items, index 0 gets
        // the left piece, index 2 the right piece and index 1 the center; in RTL layouts left and
        // right swap.
        int index = mViewTrimMap.indexOfKey(viewId);
        int background = 0;
        if (enableItemCount == 1) {
            background = R.drawable.chosen_item_background_single;
        } else if (index == 0) {
            if (!isRtl()) {
                background = R.drawable.chosen_item_background_left;
            } else {
                background = R.drawable.chosen_item_background_right;
            }
        } else if (enableItemCount - 1 == index) {
            if (!isRtl()) {
                background = R.drawable.chosen_item_background_right;
            } else {
                background = R.drawable.chosen_item_background_left;
            }
        } else {
            background = R.drawable.chosen_item_background_center;
        }
        mTrimCurrentView = findViewById(viewId);
        mTrimCurrentView.setBackgroundResource(background);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        LogUtil.logD(TAG, "onCreateOptionsMenu---- <in>");
        // During a permission check the listed display options are cleared and no menu is shown.
        if (mIsCheckingPermission) {
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_TITLE);
            return false;
        }

        if (mErrorDialog != null) {
            return false;
        }

        // The action bar is kept so setActionbarForApply can install the custom save view; before
        // this it stays null and that method does nothing.
        mActionBar = getActionBar();
        mOptionMenuHandler = new OptionMenuHandler();
        setActionbarForApply();
        return true;
    }

    private class OptionMenuHandler {
        public void save() {
            // A second save request while the progress dialog shows is ignored.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                lockScreen();
                stopPreview();
                if (mProgressDialog == null) {
                    // The dialog is created once and reused for later saves.
                    mProgressDialog = createSaveProgressDialog();
                }
                mProgressDialog.show();
                mProgressDialog.setProgress(0);

                // The path is fixed before saving begins so onSaveCompleted can compare its
                // counter with the source's.
                final String outputFilePath = getSavedFilePath().getPath();
                mEditor.saveToFileUseGalleryMethod(
                        outputFilePath,
                        new Editor.SaveProgressListener() {
                            @Override
                            public void onSaveProgress(final int progress) {
                                // Progress may arrive off the UI thread, so the dialog is updated
                                // through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog.setProgress(progress);
                                    }
                                });
                            }

                            @Override
                            public void onSaveFailed(String reason) {
                                LogUtil.logD(TAG, "Save failed");
                                // A failed save releases keep-screen-on, records the source
                                // duration with the reason, and finishes the activity.
                                unlockScreen();
                                showSaveFailedToast();
                                long durationInMilliseconds = Long.parseLong(mEditor.extractMetadata(
                                        mUri, Editor.MetaKey.DURATION));
                                TrackingUtil.setContentInfoForTrimVideo(durationInMilliseconds, reason);
                                dismissAndFinishOnUiThread();
                            }

                            @Override
                            public void onSaveCompleted(Uri uri) {
                                LogUtil.logD(TAG, "saved: " + uri.toString());
                                SavePathGenerator gen = new SavePathGenerator();
                                // Offset from the save path counters, used to adjust the copied
                                // date taken.
                                long timeStampOffset = computeTimeStampOffset(gen,
                                        querySourceFilePath(), outputFilePath);
                                // Copies the source's date taken, adjusted by the offset, and its
                                // geotag onto the new item before recording durations.
                                MovieCreatorUtil.updateDateTakenWithOffset(
                                        TrimVideoActivity.this, mUri, uri, timeStampOffset);
                                MovieCreatorUtil.updateGeotag(TrimVideoActivity.this, mUri, uri);
                                long srcDuration = Long.parseLong(mEditor.extractMetadata(
                                                mUri, Editor.MetaKey.DURATION));
                                long destDuration = MovieCreatorUtil.getDurationFromUri(
                                        TrimVideoActivity.this, uri);
                                TrackingUtil.setContentInfoForTrimVideo(srcDuration, destDuration);
                                dismissAndFinishOnUiThread();
                                // Finish is posted to the UI thread first, then the saved video is
                                // opened for viewing when any activity can handle it.
                                sendSavedFileIntent(uri);
                            }

                            @Override
                            public void onSaveCanceled() {
                                LogUtil.logD(TAG, "Save canceled");
                                // The dialog's cancel listener has already reset the editor, so
                                // only the screen lock and a toast are left.
                                unlockScreen();
                                showSaveCanceledToast();
                            }
                        });
            }
        }
    }

    /**
     * @return True if the editor is missing or edits have been applied beyond
     *         the initial interval, otherwise false.
     */
    public boolean isDirty() {
        // initializeEditor applies once, so a counter of 1 means only the default whole-length
        // interval; the save click or restored intervals push it higher.
        return mEditorEditor == null || mEditorEditor.getAppliedCounter() > 1;
    }

    private void showSaveFailedToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TrimVideoActivity.this,
                        R.string.movie_creator_strings_cancel_saving_toast_txt,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSaveCanceledToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TrimVideoActivity.this,
                        R.string.movie_creator_strings_cancel_saving_toast_txt,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setViewTrimText() {
        // Each label is the length string followed by the seconds suffix.
        String stringSec = getString(R.string.movie_creator_sec_txt);

        TextView trim5 = (TextView) findViewById(R.id.menu_trim_5);
        String txt5Menu = getString(R.string.movie_creator_strings_trim_5_txt)
                + stringSec;
        trim5.setText(txt5Menu);

        TextView trim10 = (TextView) findViewById(R.id.menu_trim_10);
        String txt10Menu = getString(R.string.movie_creator_strings_trim_10_txt)
                + stringSec;
        trim10.setText(txt10Menu);

        TextView trim30 = (TextView) findViewById(R.id.menu_trim_30);
        String txt30Menu = getString(R.string.movie_creator_strings_trim_30_txt)
                + stringSec;
        trim30.setText(txt30Menu);
    }

    private void setupViewTrimMap() {
        // Custom maps to 0, which setFixedInterval treats as unlocking the in-out duration.
        mViewTrimMap.append(R.id.menu_trim_custom, 0);
        mViewTrimMap.append(R.id.menu_trim_5, FIXED_INTERVAL_5);
        mViewTrimMap.append(R.id.menu_trim_10, FIXED_INTERVAL_10);
        mViewTrimMap.append(R.id.menu_trim_30, FIXED_INTERVAL_30);
    }

    public void closeMenuContainer() {
        // Toggles the controls: when both are hidden they reappear with the navigation bar and a 3
        // second auto-hide is posted; otherwise both fade out, the navigation bar hides, and any
        // pending auto-hide is removed.
        if (mControlPanelLayout.getVisibility() != View.VISIBLE
                && mPlayPauseButtonFrameLayout.getVisibility() != View.VISIBLE) {
            mControlPanelLayout.setVisibility(View.VISIBLE);
            mPlayPauseButtonFrameLayout.setVisibility(View.VISIBLE);
            setNavibarVisibility(true);
            mHandler.postDelayed(mCloseMenuContainer, CLOSE_MENU_CONTAINER_DELAY);
        } else {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.play_pause_button_fadeout);
            mControlPanelLayout.startAnimation(anim);
            mControlPanelLayout.setVisibility(View.GONE);
            mPlayPauseButtonFrameLayout.startAnimation(anim);
            mPlayPauseButtonFrameLayout.setVisibility(View.GONE);
            setNavibarVisibility(false);
            mHandler.removeCallbacks(mCloseMenuContainer);
        }
    }

    private String querySourceFilePath() {
        String path = null;
        // Reads the DATA column of the source's first row; no cursor, no row or a null value all
        // give null.
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = getContentResolver().query(mUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
            if (path != null) {
                return path;
            }
        }
        return null;
    }

    private ProgressDialog createSaveProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.movie_creator_strings_dialog_body_saving_txt);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress is a percent from 0 to 100, and a null number format hides the count text.
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressNumberFormat(null);

        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel button and the back key both cancel the dialog and reach the
                        // same cancel listener.
                        dialog.cancel();
                    }

                });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Stops the save, resets the editor to its default whole-length interval, and
                // rebuilds the time objects from the current points.
                mEditor.cancelSavingReleaseSaveHandler();
                initializeEditor();
                updateTimeRelatedObjects();
                unlockScreen();
            }
        });
        return progressDialog;
    }

    private void setupPreviewSurface(final Context context, final Uri uri,
            final int videoWidth, final int videoHeight, final float videoRotation) {
        LogUtil.logD(TAG, "setupPreviewSurface width:" + videoWidth + "  height:" + videoHeight + "  orientation:" + videoRotation);

        FrameLayout layouter = (FrameLayout) findViewById(android.R.id.content);
        // Reuses an existing view with the preview id; otherwise adds a new TextureView at index 0
        // so it lies behind the controls.
        if (layouter.findViewById(R.id.preview_surface) == null) {
            mTextureView = new TextureView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            layouter.addView(mTextureView, 0, params);
            layouter.requestLayout();
        } else {
            mTextureView = (TextureView) findViewById(R.id.preview_surface);
        }

        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                LogUtil.logD(TAG, "onSurfaceTextureAvailable w,h = " + w + "," + h);
                // The player is created only once the SurfaceTexture exists, since it renders into
                // a Surface made from it.
                mSurface = new Surface(surface);
                try {
                    mPreviewPlayer = new PreviewPlayer(context, uri, mSurface);
                } catch (IOException e) {
                    // An IOException is treated as possible SD card removal, which shows an error
                    // only for sources on the card.
                    LogUtil.printStackTrace(e);
                    showErrorIfNecessaryWhenSdRemoved();
                    return;
                } catch (IllegalStateException e) {
                    LogUtil.printStackTrace(e);
                    mErrorDialog = createErrorDialog(R.string.movie_creator_strings_error_fatal_txt,
                            "Failed to initialize editor");
                    mErrorDialog.show();
                    return;
                }

                // Before any holder exists the first frame is shown at time 0 with a 0 to 0 range.
                long currentSeek = 0;
                long currentStart = 0;
                long currentEnd = 0;
                if (mCurrentTimePointHolder != null) {
                    TimePointHolder.TimePointBundle timePointBundle = mCurrentTimePointHolder.getCurrentTimePoints();
                    currentSeek = timePointBundle.seek.originalTime.timeUs;
                    currentStart = timePointBundle.start.originalTime.timeUs;
                    currentEnd = timePointBundle.end.originalTime.timeUs;
                }
                mPreviewPlayer.showFrameAt(new IntervalBoundary(currentSeek,
                            IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME),
                            false, currentStart, currentEnd);

                // Sizes the view from the video size, display size and rotation so the frame fits
                // the screen.
                ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
                Point p = new Point();
                getWindowManager().getDefaultDisplay().getSize(p);
                LayoutUtil.setLayoutParamsForTextureView(TrimVideoActivity.this, lp, videoWidth, videoHeight, p, videoRotation);
                mTextureView.setLayoutParams(lp);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                LogUtil.logD(TAG, "onSurfaceTextureDestroyed");
                if (mPreviewPlayer != null) {
                    mPreviewPlayer.release();
                    mPreviewPlayer = null;
                }

                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture after the player
                // and surface are freed.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
                LogUtil.logD(TAG, "onSurfaceTextureSizeChanged w,h = " + w + "," + h);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                LogUtil.logV(TAG, "onSurfaceTextureUpdated");
            }
        });
    }

    private void startPreview() {
        // Without a player, which exists only after the surface is ready, a play request does
        // nothing.
        if (mPreviewPlayer != null) {
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // A paused preview resumes where it was; otherwise playback starts fresh from a newly
            // built interval.
            if (mPreviewPlayer.getPreviewState() == PreviewPlayer.PreviewState.PAUSED) {
                mPreviewPlayer.resumePreview();
            } else {
                // Replaces any pending interval with one built from the current in and out points,
                // without applying it.
                mEditorEditor.cancel();
                mEditorEditor.addInterval(mEditMode.createInterval(this));

                List<IntervalContainer> containers = mEditorEditor.getIntervals();
                TimePointHolder.TimePointBundle timePointBundle = mCurrentTimePointHolder.getCurrentTimePoints();
                long previewStartTime = timePointBundle.seek.originalTime.timeUs;
                // Restart from the in point when the seek position has reached the out pointer.
                if (mSeekBar.getProgress() + 1 >= mSelectionBar.getPointerPosition(SelectionBar.POINTER_OUT)) {
                    previewStartTime = timePointBundle.in.originalTime.timeUs;
                }
                mHandler.postDelayed(mCloseMenuContainer, CLOSE_MENU_CONTAINER_DELAY);
                mFrameToShow = FrameToShow.SEEK;
                mPreviewPlayer.startPreview(containers, mPreviewListener, previewStartTime);
            }
        }
    }

    private void stopPreview() {
        if (mPreviewPlayer != null) {
            // Waits until stopped so later work does not race with the player.
            mPreviewPlayer.stopPreviewAndWaitUntilStopped();
        }

        // Drop any pending seek bar updates.
        mUpDateSeekBarHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
        mUpDateSeekBarHandler.removeMessages(MSG_START_UPDATE_SEEK_BAR);
    }

    private void pausePreview() {
        if (mPreviewPlayer != null) {
            mPreviewPlayer.pausePreview();
        }
    }

    private void setOnClickListenerPreviewSurface() {
        View view = findViewById(android.R.id.content);
        view.setOnTouchListener(mOnTouchListenerBackground);
    }

    private View.OnClickListener mOnClickListenerTrimVideoMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The interval is applied before saving so the saved file uses the current in and
                // out points.
                case R.id.trim_video_save: {
                    // Cancel current metadata to initialize editor for apply metadata.
                    mEditorEditor.cancel();
                    IInterval interval = mEditMode.createInterval(TrimVideoActivity.this);
                    if (interval != null) {
                        mEditorEditor.addInterval(interval);
                        mEditorEditor.apply();
                    }
                    mOptionMenuHandler.save();

                    TrackingUtil.trackSaveForTrimVideo();
                }
                break;
                default:
            }
        }
    };

    private void setOnClickListenerTrim(View.OnClickListener listener) {
        int totalItemCount = mViewTrimMap.size();
        for (int i = 0; i < totalItemCount; i++) {
            int viewId = mViewTrimMap.keyAt(i);
            findViewById(viewId).setOnClickListener(listener);
        }
    }

    private View.OnClickListener mOnClickListenerTrim = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleTrimItemClick(v);
        }
    };

    private void handleTrimItemClick(View v) {
        // A null view comes from a deferred lookup of an item id that no longer exists.
        if (v == null) {
            return;
        }
        // Clicking the already selected item keeps the preview running.
        if (v != mTrimCurrentView) {
            stopPreview();
        }

        if (mTrimCurrentView != null) {
            mTrimCurrentView.setBackground(null);
        }

        // An id missing from the map gives 0, which is handled as custom.
        long timeUs = mViewTrimMap.get(v.getId());
        setFixedInterval(timeUs);

        setSelectedItemForTrimMenu(v.getId());

        updateIslandMenuLayout(false);
    }

    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads a state extra with a default of 0, so a broadcast without that extra also
            // pauses playback.
            if (intent.getIntExtra("state", 0) == 0) {
                pausePreview();
            }
        }
    };

    private View.OnTouchListener mOnTouchListenerBackground = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only the down event toggles the controls; returning false leaves the touch
            // unconsumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.performClick();
                closeMenuContainer();
            }
            return false;
        }
    };

    private View.OnTouchListener mOnTouchListenerForMenuButton = new View.OnTouchListener() {
        private View mViewLastTouched = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Tracks the pressed state by hand and consumes every event, so the view's own touch
            // handling never runs.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mViewLastTouched != null) {
                        mViewLastTouched.setPressed(false);
                    }
                    mViewLastTouched = v;
                    mViewLastTouched.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    if (mViewLastTouched == v) {
                        mViewLastTouched.setPressed(false);
                        mViewLastTouched.callOnClick();
                        mViewLastTouched.performClick();
                        mViewLastTouched = null;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Release the pressed state once the finger leaves the view.
                    if (mViewLastTouched == v) {
                        Rect rect = new Rect();
                        mViewLastTouched.getLocalVisibleRect(rect);
                        if (!rect.contains((int) event.getX(), (int) event.getY())) {
                            mViewLastTouched.setPressed(false);
                            mViewLastTouched = null;
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // When the system bars reappear, the controls are shown too; auto-hide is scheduled
            // only during playback.
            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                if (mControlPanelLayout.getVisibility() != View.VISIBLE) {
                    mControlPanelLayout.setVisibility(View.VISIBLE);
                    if (isPreviewPlaying()) {
                        mHandler.postDelayed(mCloseMenuContainer, CLOSE_MENU_CONTAINER_DELAY);
                    } else {
                        mHandler.removeCallbacks(mCloseMenuContainer);
                    }

                    if (mPlayPauseButtonFrameLayout.getVisibility() != View.VISIBLE) {
                        mPlayPauseButtonFrameLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    private void updateTrimElements(long videoDuration) {
        int totalItemCount = mViewTrimMap.size();
        for (int i = 0; i < totalItemCount; i++) {
            int viewId = mViewTrimMap.keyAt(i);
            long fixedTime = mViewTrimMap.valueAt(i);
            // Hides fixed lengths longer than the video: an 8000000 µs duration hides the 10 and
            // 30 second items and keeps custom and 5.
            if (fixedTime > videoDuration) {
                findViewById(viewId).setVisibility(View.GONE);
            } else {
                findViewById(viewId).setVisibility(View.VISIBLE);
            }
        }
    }

    private int getThumbnailCount() {
        Resources res = getResources();
        int timeBarWidth = LayoutUtil.getDisplayWidth(this);
        int thumbnailWidth = res.getDimensionPixelSize(R.dimen.film_roll_image_width);
        // Zero or negative sizes give 0 thumbnails instead of dividing by zero.
        if (timeBarWidth <= 0 || thumbnailWidth <= 0) {
            return 0;
        }

        // Whole thumbnails across the display width, so 1080 pixels with 120-pixel thumbnails
        // gives 9.
        return timeBarWidth / thumbnailWidth;
    }

    /**
     * Set fixed interval for in and out pointer for selectionbar.
     *
     * @param fixTime
     *            0 for custom, otherwise the fixed duration in microseconds
     */
    private void setFixedInterval(long fixTime) {
        if (fixTime == 0) {
            mTimeBarPointerController.unlockInOutPresentationDuration();
            mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.CUSTOM);
        } else {
            // Locking keeps the in-out presentation duration at fixTime while the pointers move.
            mTimeBarPointerController.lockInOutPresentationDuration(fixTime);
            mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.FIXED);
        }
    }

    private static int getSystemUiFlagTransparent() {
        int systemUiFlagTransparent = 0;
        try {
            // The extension class may not exist on a device; each lookup failure is only logged
            // and leaves the flag at 0.
            Class<?> clazz = Class.forName(NAVIGATION_BAR_EXTENSIONS_CLASS);
            Field field = clazz.getDeclaredField(FLAG_TRANSPARENT_FIELD);
            systemUiFlagTransparent = field.getInt(null);
        } catch (ClassNotFoundException n) {
            LogUtil.logW(TAG, "ClassNotFoundException: " + n.getMessage());
        } catch (NoSuchFieldException e) {
            LogUtil.logW(TAG, "NoSuchFieldException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtil.logW(TAG, "IllegalAccessException: " + e.getMessage());
        }
        return systemUiFlagTransparent;
    }

    /**
     * Set navigation bar visibility.
     * @param visible
     *            if true, set navigation bar visibility to visible.
     */
    private void setNavibarVisibility(boolean visible) {
        // The layout flags are always set so content lays out under the bars and does not shift
        // when they show or hide; hiding adds the navigation and fullscreen flags.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!visible) {
            flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        flag |= SYSTEM_UI_FLAG_TRANSPARENT;
        View view = findViewById(android.R.id.content);
        view.setSystemUiVisibility(flag);
    }

    private void setActionbarForApply() {
        if (mActionBar != null) {
            // The custom save view is created once per action bar and reused afterwards.
            if (mActionBar.getCustomView() == null) {
                createApplyMenu();
            }

            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void createApplyMenu() {
        // Inflates the save menu into the action bar and wires its save button to the trim click
        // handler.
        mActionBar.setCustomView(R.layout.trim_video_menu);

        View actionBarView = mActionBar.getCustomView().findViewById(
                R.id.trim_video_save);
        if (actionBarView != null) {
            actionBarView.setOnClickListener(mOnClickListenerTrimVideoMenu);
        }
    }

    private ConditionChecker checkIllegalCondition() {
        List<ConditionChecker> checkerList = new ArrayList<ConditionChecker>();
        checkerList.addAll(Editor.getConditionCheckers(this, mUri));
        checkerList.addAll(getConditionCheckers());
        // Editor checkers and this screen's own are merged and sorted by their natural order; the
        // first that fails is returned, or null when all pass.
        Collections.sort(checkerList);
        // check condition
        for (ConditionChecker checker : checkerList) {
            if (!checker.isValid()) {
                return checker;
            }
        }
        return null;
    }

    private boolean isIllegalCondition() {
        LogUtil.logD(TAG, "isIllegalCondition()");
        // Returns true only when every checker passes; otherwise it records the failure for
        // tracking, shows the error dialog and returns false.
        boolean result = true;
        ConditionChecker illegalConditionChecker = checkIllegalCondition();
        if (illegalConditionChecker != null) {
            TrackingUtil.setOriginalContentInfoForTrimVideo(
                    ConditionCheckerUtil.getErrorMessageForGA(illegalConditionChecker));
            mErrorDialog = createErrorDialog(
                    ConditionCheckerUtil.getErrorMessageId(illegalConditionChecker),
                    illegalConditionChecker.getErrorMessageForDebug());
            mErrorDialog.show();
            result = false;
        }

        return result;
    }

    private Collection<ConditionChecker> getConditionCheckers() {
        Collection<ConditionChecker> checkList = new ArrayList<ConditionChecker>();
        // The only screen-specific checker, created with 4 and the source Uri.
        checkList.add(new IframeChecker(4, this, mUri));
        return checkList;
    }

    private Dialog createErrorDialog(int id, String msg) {
        StringBuffer message = new StringBuffer(
                getResources().getString(id));
        // Both the OK button and any dismissal finish the activity, so this dialog always ends the
        // screen.
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.movie_creator_strings_new_application_name_txt)
                .setMessage(message.toString())
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
    }

    private void updateIslandMenuLayout(boolean isScrubbingIn) {
        // Only a moving pointer resizes and places the time layout; with false nothing changes.
        if (isScrubbingIn) {
            adjustIslandMenuLayoutWidth(mTrimInOutTimeLayout);
            doLayoutIslandMenu(mTrimInOutTimeLayout);
        }
    }

    private void adjustIslandMenuLayoutWidth(IslandMenuLinearLayout menu) {
        int layoutOutsideMargin = getResources().getDimensionPixelSize(R.dimen.trim_inout_time_layout_outside_margin);
        int selectionBarWidth = LayoutUtil.getDisplayWidth(this);
        int inPointerPos = mSelectionBar.getPointerPosition(SelectionBar.POINTER_IN);
        int outPointerPos = mSelectionBar.getPointerPosition(SelectionBar.POINTER_OUT);
        // Pointer positions map to pixels as position times width over max: width 1080, in 300,
        // out 1700 and max 2000 give 162 and 918.
        int trimInPointerBasedOnSelectionBar = (int) ((float) selectionBarWidth * inPointerPos / mSelectionBar.getMax());
        int trimOutPointerBasedOnSelectionBar = (int) ((float) selectionBarWidth * outPointerPos / mSelectionBar.getMax());
        // The span between pointers plus a margin on each side, clamped between the width its
        // texts need and the display width.
        int width = trimOutPointerBasedOnSelectionBar - trimInPointerBasedOnSelectionBar
                + layoutOutsideMargin * 2;

        int minWidth = getTrimInOutTimeLayoutMinWidth();
        if (width < minWidth) {
            width = minWidth;
        } else if (width > selectionBarWidth) {
            width = selectionBarWidth;
        }
        menu.getLayoutParams().width = width;
    }

    private void doLayoutIslandMenu(IslandMenuLinearLayout menu) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int selectionBarWidth = LayoutUtil.getDisplayWidth(this);
        int inPointerPos = mSelectionBar.getPointerPosition(SelectionBar.POINTER_IN);
        int outPointerPos = mSelectionBar.getPointerPosition(SelectionBar.POINTER_OUT);
        int trimInPointerBasedOnSelectionBar = (int) ((float) selectionBarWidth * inPointerPos / mSelectionBar.getMax());
        int trimOutPointerBasedOnSelectionBar = (int) ((float) selectionBarWidth * outPointerPos / mSelectionBar.getMax());
        int trimInPointerBasedOnMainView;
        int trimOutPointerBasedOnMainView;
        // In RTL the bar runs from the right, so positions are mirrored: 162 becomes 1080 minus
        // 162, which is 918.
        if (!isRtl()) {
            trimInPointerBasedOnMainView = trimInPointerBasedOnSelectionBar;
            trimOutPointerBasedOnMainView = trimOutPointerBasedOnSelectionBar;
        } else {
        // RTL mode
            trimInPointerBasedOnMainView = selectionBarWidth - trimInPointerBasedOnSelectionBar;
            trimOutPointerBasedOnMainView = selectionBarWidth - trimOutPointerBasedOnSelectionBar;
        }
        int outBound = metrics.widthPixels;
        menu.doLayoutIslandMenu(trimInPointerBasedOnMainView, trimOutPointerBasedOnMainView, 0, outBound);
    }

    private int getTrimInOutTimeLayoutMinWidth() {
        int fixedMinWidth = getResources().getDimensionPixelSize(
                R.dimen.trim_inout_time_layout_fixed_minWidth);

        // Adds the measured width of each time text at its own size to a fixed minimum; the float
        // sums are truncated to int by the compound assignment.
        Paint paint = new Paint();
        TextView[] textViews = new TextView[] {
                mTrimInTime,
                mTrimOutTime,
                mTrimIntervalTime
        };
        for (TextView textView : textViews) {
            paint.setTextSize(textView.getTextSize());
            fixedMinWidth += paint.measureText(textView.getText().toString());
        }
        return fixedMinWidth;
    }

    private void startAnimation(int id, View v) {
        Animation anim = AnimationUtils.loadAnimation(this, id);
        // setAnimation only attaches the animation, which runs when the view is next drawn.
        v.setAnimation(anim);
    }

    private boolean isPreviewPlaying() {
        boolean isPlaying = false;
        // With no player yet, playback counts as not playing.
        if (mPreviewPlayer != null) {
            if (mPreviewPlayer.getPreviewState() == PreviewPlayer.PreviewState.PLAYING) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private void setPlayingStatusForPlayPauseButton(boolean isPlaying) {
        // Playing schedules the auto-hide of the controls; pausing cancels it so they stay
        // visible.
        if (isPlaying) {
            mPlayPauseButton.setPlaying(true);
            mHandler.postDelayed(mCloseMenuContainer, CLOSE_MENU_CONTAINER_DELAY);
        } else {
            mPlayPauseButton.setPausing(true);
            mHandler.removeCallbacks(mCloseMenuContainer);
        }
    }

    private void updateTimeRelatedObjects() {
        updateTimeRelatedObjects(false);
    }

    private void updateTimeRelatedObjects(boolean setDefaultRect) {
        updateTimeRelatedObjects(setDefaultRect, false);
    }

    private void updateTimeRelatedObjects(
            boolean setDefaultRect, boolean resetSeekPositionIfNecessary) {
        LogUtil.logD(TAG, "updateTimeRelatedObjects() called, setDefaultRect=" + setDefaultRect);

        // Trimming converter using the trim creator, so the in point snaps to sync samples; it
        // also supplies the presentation duration for the trim menu.
        final AdaptiveTimeConverter trimmingTimeConverter =
                new TrimmingAdaptiveTimeConverter(mEditor, mIntervalBoundaryCreatorForTrim);

        final TimePointHolder timePointHolder;
        // The first holder takes its defaults from the converter; later ones keep the previous in,
        // out and seek points.
        if (mCurrentTimePointHolder == null) {
            timePointHolder = new AdaptiveTimePointHolder(trimmingTimeConverter);
        } else {
            final TimePointHolder.TimePointBundle timePointBundle =
                    mCurrentTimePointHolder.getCurrentTimePoints();
            timePointHolder = new AdaptiveTimePointHolder(trimmingTimeConverter,
                    timePointBundle.in.originalTime,
                    timePointBundle.out.originalTime,
                    timePointBundle.seek.originalTime);
        }
        mCurrentTimePointHolder = timePointHolder;

        mTimeTextController.considerInOutAsAPresentationDuration(true);
        // Each new holder gets the time texts, the interval factory and the still-frame listener;
        // the old holder is simply replaced.
        timePointHolder.registerUpdateListener(mTimeTextController);
        timePointHolder.registerUpdateListener(mIntervalFactory);
        timePointHolder.registerUpdateListener(mTimePointUpdateListener);
        final boolean keepSeekPointInsideInOut = true;
        // The default rect places the pointers at the default percents; otherwise the controller
        // is reset to the holder's points.
        if (setDefaultRect) {
            mTimeBarPointerController.resetWithInOutPositionPercent(
                    timePointHolder,
                    mEditor.getIntervals(),
                    keepSeekPointInsideInOut,
                    mIntervalBoundaryCreator,
                    DEFAULT_TRIM_IN_POSITION_PERCENT,
                    DEFAULT_TRIM_OUT_POSITION_PERCENT);

        } else {
            mTimeBarPointerController.reset(
                    timePointHolder,
                    mEditor.getIntervals(),
                    keepSeekPointInsideInOut,
                    mIntervalBoundaryCreator);
        }

        final TimePointHolder.TimePointBundle timePointBundle = timePointHolder.getCurrentTimePoints();
        final long filmRollStartTimeUs = timePointBundle.start.originalTime.timeUs;
        final long filmRollEndTimeUs = timePointBundle.end.originalTime.timeUs;
        // The film roll covers start to end, and an existing adapter is refreshed instead of being
        // recreated.
        final int maxCount = getThumbnailCount();
        if (mFilmRollAdapter == null) {
            createFilmRollAdapter(filmRollStartTimeUs, filmRollEndTimeUs, maxCount);
        } else {
            mFilmRollAdapter.updateThumbnails(filmRollStartTimeUs, filmRollEndTimeUs, maxCount);
        }
        updateTrimElements(trimmingTimeConverter.getPresentationDuration());
    }

    private void createFilmRollAdapter(long filmRollStartTimeUs, long filmRollEndTimeUs, int maxCount) {
        FilmRollAdapter.DataSource dataSource = new FilmRollAdapter.DataSource() {
            @Override
            public Bitmap getFrameAtTime(long presentationTime, FilmRollAdapter.FilmPosition position) {
                Editor.GetFrameOption getFrameOption;
                // First and intermediate thumbnails use the previous sync frame; any other
                // position uses the closest sync frame.
                switch(position) {
                    case FIRST:
                    case INTERMEDIATE:
                        getFrameOption = Editor.GetFrameOption.PREVIOUS_SYNC;
                        break;
                    default:
                        getFrameOption = Editor.GetFrameOption.CLOSEST_SYNC;
                        break;
                }
                return mEditor.getFrameAtTime(presentationTime, getFrameOption);
            }
        };
        mFilmRollAdapter = new FilmRollAdapter(this, dataSource, filmRollStartTimeUs,
                filmRollEndTimeUs, maxCount);
        // The adapter is attached to the selection bar, which requests thumbnails through the data
        // source.
        mSelectionBar.setAdapter(mFilmRollAdapter);
    }

    private void lockScreen() {
        // Save callbacks may run off the UI thread, so window flag changes are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWakelock(true);
            }
        });
    }

    private void unlockScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWakelock(false);
            }
        });
    }

    /**
     * Keep-screen-on is a window flag and is active only while this window is visible.
     */
    private void setWakelock(boolean wakeLockOn) {
        if (wakeLockOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void dismissAndFinishOnUiThread() {
        // finish
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog may already be gone, for example after a cancel, so it is dismissed
                // only while showing.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                finish();
            }
        });
    }

    private void setVisibilityTrimMenu(int visibility, boolean withAnimation) {
        // With fewer than two visible items there is nothing to choose, so the menu stays hidden
        // whatever is asked; a 4 second video shows only custom.
        if (getEnabledTrimItemCount() < 2) {
            mMenuTrimLayout.setVisibility(View.GONE);
        } else if (withAnimation) {
            startAnimation(visibility == View.VISIBLE ? R.anim.fadein : R.anim.fadeout, mMenuTrimLayout);
            mMenuTrimLayout.setVisibility(visibility);
        } else {
            mMenuTrimLayout.setVisibility(visibility);
        }
    }

    private boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * A negative target counter gives 1; a source counter from 0 up to below the target gives
     * their difference; otherwise target plus 1. Source 2 and target 5 give 3, source 7 and target
     * 5 give 6.
     */
    static long computeTimeStampOffset(SavePathGenerator gen, String sourcePath, String outputPath) {
        int sourceCounter = gen.getCounterFromMovieCreatorSavePath(sourcePath);
        int targetCounter = gen.getCounterFromMovieCreatorSavePath(outputPath);
        long timeOffset;
        if (targetCounter < 0) {
            timeOffset = 1;
        } else {
            if (sourceCounter >= 0 && sourceCounter < targetCounter) {
                timeOffset = targetCounter - sourceCounter;
            } else {
                timeOffset = targetCounter + 1;
            }
        }
        return timeOffset;
    }

    private File getSavedFilePath() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(TrimVideoActivity.TIME_STAMP_NAME);
        String fileName = dateFormat.format(new Date(System.currentTimeMillis()));
        // Saves next to the source; a null or unwritable directory falls back to the public
        // Downloads folder.
        File storageDir = getSaveDirectory(getContentResolver(), mUri);

        // If don't have write authority, set storage path to download folder.
        if (storageDir == null || !storageDir.canWrite()) {
            String downloadDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).toString();
            storageDir = new File(downloadDir);
        }
        return new File(storageDir, fileName + ".mp4");
    }

    private File getSaveDirectory(ContentResolver resolver, Uri uri) {
        // A one-element array lets the anonymous callback hand back its result; it stays null when
        // the query fails or returns no row.
        final File[] dir = new File[1];
        querySource(resolver, uri, new String[]{ MediaStore.Files.FileColumns.DATA },
                new ContentResolverQueryCallback() {
                    @Override
                    public void onCursorResult(Cursor cursor) {
                        // A null DATA value makes File throw here, inside querySource's try, so
                        // the error is swallowed and the directory stays null.
                        dir[0] = new File(cursor.getString(0)).getParentFile();
                    }
                });
        return dir[0];
    }

    private interface ContentResolverQueryCallback {
        void onCursorResult(Cursor cursor);
    }

    private void querySource(ContentResolver resolver, Uri uri, String[] projection,
                             ContentResolverQueryCallback callback) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, null, null, null);
            // moveToNext on a new cursor moves to its first row, so only that row reaches the
            // callback; the cursor is closed in finally.
            if (cursor != null && cursor.moveToNext()) {
                callback.onCursorResult(cursor);
            }
        } catch (Exception e) {
            // Ignore query errors; the caller falls back to another directory.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void sendSavedFileIntent(Uri uri) {
        if (uri != null) {
            // Opens the saved video for viewing; the finish flag asks the viewer not to close when
            // playback completes.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);
            PackageManager pm = getPackageManager();
            // Starts only when some activity resolves the intent, so no activity-not-found error
            // is thrown.
            if (pm != null && intent.resolveActivity(pm) != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        LogUtil.logD(TAG, "onMultiWindowModeChanged---- <in>");
        if (LayoutUtil.isInMultiWindowMode(this)) {
            MultiWindowCoverActivity.startActivity(this);
        }
    }

    private void setMarginForNavigationBar() {
        // The display listener can fire before views are inflated, such as during a permission
        // check, when the control panel is still null.
        if (mControlPanelLayout != null) {
            LayoutUtil.setMarginForNavigationBar(this, mControlPanelLayout);
        }
    }

    private TimeBarPointerController.UserOperationListener
            mTimeBarPointerOperationListener = new TimeBarPointerController.UserOperationListener() {

        @Override
        public void onChangeSeekTime(SeekBar seekBar, IntervalBoundary seekTime) {
        }

        @Override
        public void onChangeSelectionTime(
                SelectionBar selectionBar, TimeBarPointerController.PointerType which, IntervalBoundary time) {
            // Each pointer move resizes and places the floating time layout over the pointers.
            updateIslandMenuLayout(true);
        }

        @Override
        public void onChangeSelectionTimeBoth(SelectionBar selectionBar, IntervalBoundary inTime, IntervalBoundary outTime) {
            updateIslandMenuLayout(true);
            stopPreview();
            // Moving both pointers together stops playback and shows the in frame, not strict.
            mFrameToShow = FrameToShow.IN;
        }

        @Override
        public void onStartSelection(long id, TimeBarPointerController.PointerType type) {
        }

        @Override
        public void onStartSelection(SelectionBar bar, TimeBarPointerController.PointerType which) {
            // Grabbing a pointer stops playback; the out pointer uses strict frame mode and the in
            // pointer uses normal mode.
            stopPreview();
            switch (which) {
                case OUT:
                    mFrameToShow = FrameToShow.OUT_STRICT;
                    break;
                case IN:
                default:
                    mFrameToShow = FrameToShow.IN;
                    break;
            }
            mTrimInOutTimeLayout.setVisibility(View.VISIBLE);
            // The trim menu fades out while the in-out time layout is shown above the pointers.
            setVisibilityTrimMenu(View.GONE, true);
            updateIslandMenuLayout(true);
        }

        @Override
        public void onChangeSelection(long id, TimeBarPointerController.PointerType type) {
        }

        @Override
        public void onFinishSelection(SelectionBar bar) {
            mTrimInOutTimeLayout.setVisibility(View.GONE);
            setVisibilityTrimMenu(View.VISIBLE, true);
            updateIslandMenuLayout(false);
            // Notifying listeners once more refreshes the still frame and time texts with the
            // final pointer points.
            mCurrentTimePointHolder.notifyToListeners();
        }

        @Override
        public void onFinishSelection() {
        }

        @Override
        public void onStartSeek(SeekBar bar) {
            // Seeking shows frames at the seek point and stops any preview so they are not mixed
            // with playback.
            mFrameToShow = FrameToShow.SEEK;
            stopPreview();
        }

        @Override
        public void onFinishSeek(SeekBar bar) {
        }
    };
}
