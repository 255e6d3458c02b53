/*
 * Runs the video editing screen: it takes one video from an edit or send intent and lets the user
 * trim it, add speed-change sections, capture still frames, and save or share the result. onCreate
 * resolves the content Uri and either starts a permission check or calls initializeActivity, which
 * builds the views, loads drawables and creates the Editor with a default whole-clip trim. The
 * lifecycle methods then create the preview surface, and updateTimeRelatedObjects rebuilds the
 * time point holder, pointer controller and film roll whenever the mode or edit history changes.
 * The EditMode and FrameToShow enums hold per-mode strategies for back presses, interval creation
 * and preview frame choice. The static mIsSaving and mIsAnimating flags block touches while a
 * capture is in flight.
 */
package com.velnenor.moviecreator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.moviecreator.checker.ConditionChecker;
import com.velnenor.moviecreator.checker.FileAvailableChecker;
import com.velnenor.moviecreator.checker.IframeChecker;
import com.velnenor.moviecreator.checker.PermissionCheckActivity;
import com.velnenor.moviecreator.checker.PermissionChecker;
import com.velnenor.moviecreator.editor.Editor;
import com.velnenor.moviecreator.editor.SpeedChangeInterval;
import com.velnenor.moviecreator.editor.TrimInterval;
import com.velnenor.moviecreator.gatracking.TrackedActivity;
import com.velnenor.moviecreator.gatracking.TrackingUtil;
import com.velnenor.moviecreator.interval.IInterval;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;
import com.velnenor.moviecreator.interval.IntervalType;
import com.velnenor.moviecreator.photo.PhotoSaveTask;
import com.velnenor.moviecreator.photo.ScreenshotAnimation;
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

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This is a main class of MovieCreator. User can trim, make speed change
 * interval, take screen shot, save, share, undo, redo, reset and exit. User can
 * also re-edit in this activity.
 */
public class EditActivity extends TrackedActivity {

    private static final String TAG = "EditActivity";

    /**
     * Message codes for UpDateSeekBarHandler. START clears its stopped flag and begins the
     * repeating loop, STOP sets the flag and ends the loop, and UPDATE is the repeating tick that
     * pushes the preview position into the time point holder.
     */
    private static final int MSG_UPDATE_SEEK_BAR = 0;
    private static final int MSG_START_UPDATE_SEEK_BAR = 1;
    private static final int MSG_STOP_UPDATE_SEEK_BAR = 2;

    /**
     * Milliseconds between seek bar refreshes while the preview plays. It is also the delay before
     * the first tick after onPreviewStarted.
     */
    private static final int UPDATE_SEEK_BAR_TIME = 250;
    /**
     * Milliseconds after which mCloseMenuContainer hides the control panel and play button. It is
     * scheduled when playback starts or when the controls are shown again by a tap.
     */
    private static final long CLOSE_MENU_CONTAINER_DELAY = 3000;

    /**
     * Resolution of both the seek bar and the selection bar, so their positions share one 0..2000
     * scale. getInPositionAfterTrimming and getOutPositionAfterTrimming scale microsecond offsets
     * onto this range.
     */
    private static final int TIME_BAR_MAX = 2000;

    /**
     * Fixed trim lengths in microseconds (5,000,000 µs is 5 s), stored per menu item in
     * mViewTrimMap. updateTrimElements hides any item longer than the current presentation
     * duration.
     */
    private static final long FIXED_INTERVAL_5 = 5000000;
    private static final long FIXED_INTERVAL_10 = 10000000;
    private static final long FIXED_INTERVAL_30 = 30000000;

    /**
     * Slide animation length of the share snackbar and the delay before mCloseRunnable hides it,
     * both in milliseconds.
     */
    private static final int DURATION_ANIMATION_SNACKBAR_TIME = 500;
    private static final int DURATION_DISMISS_SNACKBAR_TIME = 5000;

    /**
     * One handler per activity instance. It holds the activity only weakly, so queued seek bar
     * ticks do not keep a destroyed activity alive.
     */
    private final UpDateSeekBarHandler mUpDateSeekBarHandler = new UpDateSeekBarHandler(this);

    /**
     * Read once by reflection when the class loads. getSystemUiFlagTransparent returns 0 when the
     * class or field cannot be read, and OR-ing 0 into the visibility flags in
     * setNavibarVisibility then changes nothing.
     */
    private static final int SYSTEM_UI_FLAG_TRANSPARENT = getSystemUiFlagTransparent();
    private static final String FLAG_TRANSPARENT_FIELD = "SYSTEM_UI_FLAG_TRANSPARENT";
    private static final String NAVIGATION_BAR_EXTENSIONS_CLASS =
            "com.sonyericsson.view.NavigationBarExtensions";

    /**
     * Default in and out pointer positions, as percentages of the bar, used when
     * updateTimeRelatedObjects is asked for a default rectangle. That happens when TRIM, SPEED or
     * SCREENSHOT is entered from a different mode.
     */
    private static final int DEFAULT_TRIM_IN_POSITION_PERCENT = 15;
    private static final int DEFAULT_TRIM_OUT_POSITION_PERCENT = 85;

    /**
     * Pixel size of the smaller bitmap used for the capture animation: 1280 by 720 for rotation 0
     * or 180, and swapped for other rotations.
     */
    private static final int CAPTURE_ANIMATION_SHORT = 720;
    private static final int CAPTURE_ANIMATION_LONG = 1280;

    /**
     * Joined with getPackageName() to build the data Uri of the app details settings screen opened
     * after a permission refusal.
     */
    private static final String EXTRA_PREFIX_PACKAGE_URI = "package:";
    /**
     * Request code that onActivityResult matches to recognise the PermissionCheckActivity result.
     */
    private static final int REQUEST_CODE_PERMISSIONCHECK = 1;

    // In this app, saving and animation are asynchronous, but there is a case that they need to be
    // done one by one, static value is used to handle that.
    private static boolean mIsSaving = false;
    /**
     * Both flags make dispatchTouchEvent drop every touch, make SCREENSHOT ignore back presses,
     * and make recycleBitmap skip recycling while either is set.
     */
    private static boolean mIsAnimating = false;

    /**
     * Content Uri of the video being edited. onCreate and onNewIntent set it after converting any
     * file Uri, and every metadata read and the save path use it.
     */
    private Uri mUri;

    /**
     * Created in onCreateOptionsMenu, so it is null until the menu has been built. The save
     * confirm dialog's Save button calls save() on it.
     */
    private OptionMenuHandler mOptionMenuHandler;

    /**
     * Owns the source media, the applied intervals and the undo and redo history. It is null
     * before initializeActivity, after initializeViewData and after a failed editor init in
     * onNewIntent.
     */
    private Editor mEditor;
    /**
     * Edit session taken from mEditor.edit() on each initializeEditor call. addInterval followed
     * by apply commits an interval. cancel drops intervals added but not applied, such as the one
     * startPreview adds to preview an uncommitted edit.
     */
    private Editor.EditorEditor mEditorEditor;
    /**
     * Registered as an update listener on every new time point holder, and used by the EditMode
     * strategies to build trim and speed intervals from the current pointer positions.
     */
    private IntervalFactory mIntervalFactory;
    /**
     * Holds the seek, in, out, start and end points for the current mode. updateTimeRelatedObjects
     * replaces it. It is null before the first call and after onNewIntent, which makes onResume
     * rebuild it.
     */
    private TimePointHolder mCurrentTimePointHolder;

    private TimeBarPointerController mTimeBarPointerController;
    private PreviewPlayer mPreviewPlayer;
    private LinearLayout mDurationTextLayout;
    private LinearLayout mSliderButtonLayout;
    private TextView mTrimInTime;
    private TextView mTrimOutTime;
    private TextView mTrimIntervalTime;

    /**
     * Writes the seek, duration and trim times into the text views. It is registered as a listener
     * on each new time point holder.
     */
    private TimeTextController mTimeTextController;

    /*
     * SparseArray that associates a view id (speed menu item) with its value.
     * Used to know the current speed at any time
     */
    private SparseArray<Float> mViewSpeedMap = new SparseArray<Float>();

    /**
     * Selected-item background per speed item for left-to-right layouts. The BiDi map below swaps
     * the left and right end pieces for right-to-left layouts, and getSpeedSelectedBackgroundResId
     * chooses between the two.
     */
    private SparseIntArray mViewSpeedSelectedBackgroundMap = new SparseIntArray();
    private SparseIntArray mViewSpeedSelectedBackgroundMapBiDi = new SparseIntArray();

    /*
     * SparseArray that associates a view id (trim menu item) with its value.
     * Used to know the current trim segment duration at any time.
     */
    private SparseLongArray mViewTrimMap = new SparseLongArray();

    /**
     * Main-thread handler for the close-menu and snackbar runnables and for display listener
     * callbacks. It is created during field initialisation, so it uses the looper of the thread
     * that constructs the activity.
     */
    private final Handler mHandler = new Handler();

    private ActionBar mActionBar;
    private Menu mMenu;
    /**
     * Current editing mode, starting at TOP. Its strategy decides what a back press does and which
     * interval the apply button and startPreview create.
     */
    private EditMode mEditMode = EditMode.TOP;
    /**
     * Cleared by the dialog's dismiss listener, so each back press on a dirty edit builds a fresh
     * dialog.
     */
    private AlertDialog mSaveConfirmDialog = null;
    private Dialog mShareConfirmationDialog;
    private ProgressDialog mProgressDialog;
    /**
     * A non-null value marks the activity as failed. onStart, onStop, onResume, onPause and
     * onSaveInstanceState skip editor work while it is set. onNewIntent clears it before trying
     * again with a new Uri.
     */
    private Dialog mErrorDialog = null;

    /**
     * Preview view that setupPreviewSurface inserts at index 0 of the content frame, behind the
     * layout. onPause removes it.
     */
    private TextureView mTextureView;

    private Surface mSurface;
    private AudioManager mAudioManager;
    private FrameLayout mPlayPauseButtonFrameLayout = null;
    private PlayPauseButtonBase mPlayPauseButton = null;
    private ImageView mPreviewFrameSlider = null;
    private ImageView mNextFrameSlider = null;
    private SeekBar mSeekBar;
    private SelectionBar mSelectionBar;
    private ImageView mVideoTypeIcon;

    /**
     * Rebuilt each time initializeViews runs. The earlier instance's camera sound is released
     * first.
     */
    private ScreenshotAnimation mScreenshotAnimation = null;

    /**
     * Whether the share snackbar currently counts as shown. It decides whether a hide plays the
     * slide animation, and whether onConfigurationChanged shows the snackbar again after
     * rebuilding views.
     */
    private boolean mIsSnackBarVisible = false;

    private View mControlPanelLayout = null;

    private View mMenuTopLayout = null;
    private IslandMenuLinearLayout mMenuSpeedLayout = null;
    private IslandMenuLinearLayout mMenuTrimLayout = null;
    private IslandMenuLinearLayout mTrimInOutTimeLayout = null;

    /**
     * Highlighted item of the speed menu and of the trim menu. setMode clears their backgrounds
     * and nulls them on every mode change.
     */
    private View mSpeedCurrentView = null;
    private View mTrimCurrentView = null;
    /**
     * Speed indicator drawables for factors 2, 4 and 8. The first three mark the selection while
     * editing, and the Fixed ones mark applied speed sections in updateOverlayDrawer.
     */
    private NinePatchDrawable mSpeedIndicatorDrawable2;
    private NinePatchDrawable mSpeedIndicatorDrawable4;
    private NinePatchDrawable mSpeedIndicatorDrawable8;
    private NinePatchDrawable mSpeedIndicatorDrawableFixed2;
    private NinePatchDrawable mSpeedIndicatorDrawableFixed4;
    private NinePatchDrawable mSpeedIndicatorDrawableFixed8;

    private TextView mDurationText = null;
    private TextView mSeekPositionText = null;
    private TextView mSeparatorTxt = null;
    private View mSnackBarView = null;
    private FilmRollAdapter mFilmRollAdapter;
    /**
     * Last original-time position the preview reported. The seek bar handler pushes it, capped at
     * the end time, into the time point holder. onPause and onRestoreInstanceState also set it.
     */
    private long mCurrentSeekTime = 0;

    /**
     * Which boundary mTimePointUpdateListener shows when the time points change. The STRICT
     * variants pass true to showFrameAt, and NONE suppresses the frame request after playback
     * ends.
     */
    private FrameToShow mFrameToShow = FrameToShow.SEEK;

    /**
     * Width metadata of the video. Together with mVideoShortSide (height) it sets the full-size
     * capture bitmap and decides whether the 4K icon is shown.
     */
    private int mVideoLongSide;

    private int mVideoShortSide;

    /**
     * True from the end of onResume until onPause. dispatchTouchEvent drops touches while it is
     * false, and onConfigurationChanged defers mode restoration to onResume while it is false.
     */
    private boolean mIsResumed = false;

    /**
     * Work saved by onConfigurationChanged while paused. onResume runs it once and then clears it.
     */
    private Runnable mConfigChangeTaskAfterResumed = null;

    /**
     * True while PermissionCheckActivity is showing. Views and the editor do not exist yet, so the
     * lifecycle methods skip their work until onActivityResult clears it.
     */
    private boolean mIsCheckingPermission = false;

    /**
     * Uri of the last saved capture, used by the snackbar share button. Any hide of the snackbar
     * clears it.
     */
    private Uri mShareUri;

    /**
     * Toggles the controls through closeMenuContainer after CLOSE_MENU_CONTAINER_DELAY, which
     * hides them when they are showing.
     */
    private final Runnable mCloseMenuContainer = new Runnable() {
        @Override
        public void run() {
            closeMenuContainer();
        }
    };

    /**
     * Refreshed from LayoutUtil in onResume. The frame slider buttons use it to swap previous and
     * next.
     */
    private boolean mIsRtl = false;

    /**
     * Applies the navigation bar margins again when a display changes, for example on rotation.
     * onStart registers it on mHandler and onStop unregisters it.
     */
    private DisplayManager.DisplayListener mDisplayListener =
            new DisplayManager.DisplayListener() {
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
     * Snaps a stepless original time to a sample time through the editor. It is used for speed,
     * top and screenshot timelines and by the pointer controller.
     */
    private TimeConverter.IntervalBoundaryCreator mIntervalBoundaryCreator
            = new TimeConverter.IntervalBoundaryCreator() {
        @Override
        public IntervalBoundary createBoundary(
                long stepLessOriginalTimeUs, TimeConverter.BoundaryType type) {
            return mEditor.searchSampleTime(stepLessOriginalTimeUs);
        }
    };

    /**
     * Trim variant: an IN boundary snaps with searchSyncSampleTime, and every other boundary type
     * snaps with searchSampleTime.
     */
    private TimeConverter.IntervalBoundaryCreator mIntervalBoundaryCreatorForTrim
            = new TimeConverter.IntervalBoundaryCreator() {
        @Override
        public IntervalBoundary createBoundary(
                long stepLessOriginalTimeUs, TimeConverter.BoundaryType type) {
            return type == TimeConverter.BoundaryType.IN
                    ? mEditor.searchSyncSampleTime(stepLessOriginalTimeUs)
                            : mEditor.searchSampleTime(stepLessOriginalTimeUs);
        }
    };

    /**
     * A full or transient loss of audio focus pauses the preview. A duck-able loss is ignored, so
     * playback goes on.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                pausePreview();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePreview();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            default:
                break;
            }
        }
    };

    /**
     * When the time points change and the preview is not playing, asks the player to draw the
     * frame chosen by mFrameToShow. The play range passed along is start to end, except in TRIM
     * with a plain seek, where it is in to out.
     */
    private TimePointHolder.UpdateListener mTimePointUpdateListener =
            new TimePointHolder.UpdateListener() {

        @Override
        public void onUpdate(TimePointHolder timePoint) {
            // During playback no frame is requested, so pointer updates from the seek bar handler
            // do not fight the running preview.
            if (mPreviewPlayer != null &&
                    mPreviewPlayer.getPreviewState() != PreviewPlayer.PreviewState.PLAYING) {
                TimePointHolder.TimePointBundle bundle = timePoint.getCurrentTimePoints();
                final IntervalBoundary boundary = mFrameToShow.getIntervalBoundary(bundle);
                // FrameToShow.NONE returns null, and then nothing is drawn.
                if (boundary != null) {
                    TimePointHolder.TimePointBundle currentTimePointBundle =
                            mCurrentTimePointHolder.getCurrentTimePoints();

                    long start = currentTimePointBundle.start.originalTime.timeUs;
                    long end = currentTimePointBundle.end.originalTime.timeUs;
                    // In TRIM with a non-strict seek, the range passed to the player is the
                    // trimmed in to out section instead of the whole timeline.
                    if (mEditMode == EditMode.TRIM && mFrameToShow == FrameToShow.SEEK) {
                        start = currentTimePointBundle.in.originalTime.timeUs;
                        end = currentTimePointBundle.out.originalTime.timeUs;
                    }
                    mPreviewPlayer.showFrameAt(
                            boundary, mFrameToShow.useStrictMode(), start, end);
                }
            }
        }
    };

    /**
     * Handles the frame slider buttons, the three top menu items and play or pause. Every click
     * first hides the share snackbar.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setShareSnackbarVisibility(View.GONE);
            switch (v.getId()) {
            case R.id.preview_frame_slider:
                stopPreview();
                setShareSnackbarVisibility(View.GONE);
                // Stepping one frame switches to the strict seek frame, so showFrameAt is asked
                // for strict display.
                mFrameToShow = FrameToShow.SEEK_STRICT;
                // In right-to-left layouts the two slider buttons swap, so the visually left
                // button steps forward.
                if (!mIsRtl) {
                    mTimeBarPointerController
                            .moveFrameBySlideAction(TimeBarPointerController.SlideType.PREVIOUS);
                } else {
                    mTimeBarPointerController
                            .moveFrameBySlideAction(TimeBarPointerController.SlideType.NEXT);
                }
                break;

            case R.id.next_frame_slider:
                stopPreview();
                setShareSnackbarVisibility(View.GONE);
                mFrameToShow = FrameToShow.SEEK_STRICT;
                if (!mIsRtl) {
                    mTimeBarPointerController
                            .moveFrameBySlideAction(TimeBarPointerController.SlideType.NEXT);
                } else {
                    mTimeBarPointerController
                            .moveFrameBySlideAction(TimeBarPointerController.SlideType.PREVIOUS);
                }
                break;

            case R.id.top_menu_trim:
                setMode(EditMode.TRIM);
                break;

            case R.id.top_menu_speed:
                setMode(EditMode.SPEED);
                break;

            case R.id.top_menu_screenshot:
                setMode(EditMode.SCREENSHOT);
                break;

            case R.id.playpause_button:
                if (!isPreviewPlaying()) {
                    startPreview();
                } else {
                    pausePreview();
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Preview callbacks. UI changes go through runOnUiThread so they run on the main thread
     * whatever thread calls back. The seek bar handler messages are sent directly.
     */
    PreviewPlayer.PreviewListener mPreviewListener = new PreviewPlayer.PreviewListener() {

        @Override
        public void onPreviewStarted() {
            // The first tick comes UPDATE_SEEK_BAR_TIME ms after start. START clears the handler's
            // stopped flag before the loop begins.
            mUpDateSeekBarHandler.sendEmptyMessageDelayed(MSG_START_UPDATE_SEEK_BAR,
                    UPDATE_SEEK_BAR_TIME);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayingStatusForPlayPauseButton(true);
                    setWakelock(true);
                }
            });
        }

        @Override
        public void onPreviewFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayingStatusForPlayPauseButton(false);
                    setWakelock(false);
                }
            });
            // STOP sets the stopped flag, so a tick already queued updates once and does not
            // reschedule.
            mUpDateSeekBarHandler.sendEmptyMessage(MSG_STOP_UPDATE_SEEK_BAR);
        }

        @Override
        public void onPreviewProgress(long originalTimeUs) {
            // Only stores the position. The next handler tick pushes it into the time point
            // holder.
            mCurrentSeekTime = originalTimeUs;
        }

        @Override
        public void onPreviewPaused() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayingStatusForPlayPauseButton(false);
                    setWakelock(false);
                }
            });
            // Removing queued ticks ends the loop while the stopped flag stays false.
            // onPreviewResumed sends START at once to restart the loop.
            mUpDateSeekBarHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            mUpDateSeekBarHandler.removeMessages(MSG_START_UPDATE_SEEK_BAR);
        }

        @Override
        public void onPreviewResumed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayingStatusForPlayPauseButton(true);
                    setWakelock(true);
                }
            });
            mUpDateSeekBarHandler.sendEmptyMessage(MSG_START_UPDATE_SEEK_BAR);
        }

        @Override
        public void onPreviewFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The error dialog finishes the activity when it is confirmed or cancelled.
                    mErrorDialog = createErrorDialog(R.string.movie_creator_strings_error_fatal_txt,
                            "Preview failed.");
                    mErrorDialog.show();
                }
            });
        }
    };

    /**
     * A touch down on the background toggles the control panel and play button. It returns false,
     * so the event keeps going to other handlers.
     */
    private OnTouchListener mOnTouchListenerBackground = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.performClick();
                closeMenuContainer();
            }
            return false;
        }
    };

    /**
     * When the system bars become visible again, shows the control panel and play button. The
     * auto-hide is scheduled only while the preview plays, and any pending hide is cancelled
     * otherwise.
     */
    private OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener =
            new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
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

    /**
     * Custom press tracking for the top menu items. Only the last view touched down is marked
     * pressed. Lifting on the same view fires its click, and moving outside its visible rectangle
     * cancels the press. Every event is consumed.
     */
    private OnTouchListener mOnTouchListenerForMenuButton = new OnTouchListener() {
       private View mViewLastTouched = null;

       @Override
       public boolean onTouch(View v, MotionEvent event) {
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
               if (mViewLastTouched == v) {
                   Rect r = new Rect();
                   mViewLastTouched.getLocalVisibleRect(r);

                   if (!r.contains((int) event.getX(), (int) event.getY())) {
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

    private OnClickListener mOnClickListenerSpeed = new OnClickListener() {
        @Override
        public void onClick(View view) {
            handleSpeedItemClick(view);
        }
    };

    private OnClickListener mOnClickListenerTrim = new OnClickListener() {
        @Override
        public void onClick(View view) {
            handleTrimItemClick(view);
        }
    };

    /**
     * Apply bar. Check drops the preview interval, builds the mode's interval and commits it if
     * there is one. TOP and SCREENSHOT return null, so nothing is committed. It then redraws
     * overlays, returns to TOP and refreshes the menu state. Cancel only drops pending intervals.
     */
    private OnClickListener mOnClickListenerApplyMenu = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.editor_check:
                // cancel comes first so an interval that startPreview added but never applied is
                // not committed along with the new one.
                mEditorEditor.cancel();
                IInterval appliedInterval = mEditMode.createInterval(EditActivity.this);
                if (appliedInterval != null) {
                    mEditorEditor.addInterval(appliedInterval);
                    mEditorEditor.apply();
                    TrackingUtil.trackApply(appliedInterval);
                }
                updateOverlayDrawer();
                setMode(EditMode.TOP);
                redrawOptionMenu();
                break;

            case R.id.editor_cancel:
                mEditorEditor.cancel();
                setMode(EditMode.TOP);
                break;

            default:
                break;
            }
        }
    };

    /**
     * Capture button. It sets both busy flags, stops preview and takes two bitmaps: a full-size
     * one saved by PhotoSaveTask on a new thread, and a smaller one for the screenshot animation
     * that runs at the same time. Each listener clears its own flag and then calls recycleBitmap
     * on its bitmap.
     */
    private OnClickListener mOnClickListenerSaveAsPhotoMenu = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setShareSnackbarVisibility(View.GONE);
            final Context context = getApplicationContext();
            switch (v.getId()) {
            case R.id.editor_check:
                // The flags are set before any work starts, so touches and back presses are
                // blocked from the moment the capture begins.
                setIsSaving(true);
                setIsAnimating(true);
                stopPreview();
                final Bitmap bitmap = getBitmapFromTextureView();
                final Bitmap bitmapAnimation = getBitmapFromTextureViewForAnimation();
                final String outputFilePath = generateOutputFilePathForCapturedPhoto();
                PhotoSaveTask.PhotoSaveListener photoSaveListener
                        = new PhotoSaveTask.PhotoSaveListener() {
                    @Override
                    public void onFinished(Uri shareUri, boolean is4kVideo) {
                        mShareUri = shareUri;
                        photoSaveFinished();
                        TrackingUtil.trackCapture(is4kVideo);
                        setIsSaving(false);
                        // recycleBitmap recycles only when neither busy flag is set. Here the
                        // saving flag was just cleared, and the animating flag may still be set.
                        recycleBitmap(bitmap);
                    }

                    @Override
                    public void onFailed() {
                        photoSaveFailed();
                        mShareUri = null;
                        setIsSaving(false);
                        recycleBitmap(bitmap);
                    }
                };
                new Thread(new PhotoSaveTask(
                        context, bitmap, outputFilePath, photoSaveListener)).start();
                ScreenshotAnimation.SaveAnimationListener saveAnimationListener
                        = new ScreenshotAnimation.SaveAnimationListener() {

                    @Override
                    public void onFinished() {
                        setIsAnimating(false);
                        recycleBitmap(bitmapAnimation);
                    }

                    @Override
                    public void onFailed() {
                        setIsAnimating(false);
                        recycleBitmap(bitmapAnimation);
                    }
                };
                mScreenshotAnimation.takeScreenshot(
                        bitmapAnimation, saveAnimationListener, true, true);
                break;

            default:
                break;
            }
        }
    };

    /**
     * Hides the share snackbar. setShareSnackbarVisibility posts it DURATION_DISMISS_SNACKBAR_TIME
     * after showing it, and several paths remove it.
     */
    private Runnable mCloseRunnable = new Runnable() {
        @Override
        public void run() {
            setShareSnackbarVisibility(View.GONE);
        }
    };

    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY. When the intent has no state extra the value
     * defaults to 0, and 0 pauses the preview.
     */
    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", 0);
            switch (state) {
            case 0:
                pausePreview();
                break;

            case 1:
                break;

            default:
                break;
            }
        }
    };

    /**
     * Reacts to user drags on the seek bar and selection bar. It stops playback and picks the
     * frame to show for the pointer being moved.
     */
    private TimeBarPointerController.UserOperationListener mTimeBarPointerOperationListener =
            new TimeBarPointerController.UserOperationListener() {

        // Starting a seek switches to the plain seek frame and stops playback, so the drag shows
        // frames instead of the running preview.
        @Override
        public void onStartSeek(SeekBar seekBar) {
            mFrameToShow = FrameToShow.SEEK;
            stopPreview();
            setShareSnackbarVisibility(View.GONE);
        }

        @Override
        public void onChangeSeekTime(SeekBar seekBar, IntervalBoundary intervalBoundary) {
        }

        @Override
        public void onFinishSeek(SeekBar seekBar) {
        }

        // The out pointer shows a strict frame in SPEED and TRIM. The in pointer shows a strict
        // frame only in SPEED. In TRIM the in and out time labels replace the trim menu while
        // dragging.
        @Override
        public void onStartSelection(SelectionBar selectionBar,
                TimeBarPointerController.PointerType type) {
            stopPreview();
            switch (type) {
            case OUT:
                if (mEditMode == EditMode.SPEED || mEditMode == EditMode.TRIM) {
                    mFrameToShow = FrameToShow.OUT_STRICT;
                } else {
                    mFrameToShow = FrameToShow.OUT;
                }
                break;

            case IN:
            default:
                if (mEditMode == EditMode.SPEED) {
                    mFrameToShow = FrameToShow.IN_STRICT;
                } else {
                    mFrameToShow = FrameToShow.IN;
                }
                break;
            }

            if (mEditMode == EditMode.TRIM) {
                mTrimInOutTimeLayout.setVisibility(View.VISIBLE);
                setVisibilityTrimMenu(View.GONE, true);
            }
            updateIslandMenuLayout(true);
        }

        @Override
        public void onChangeSelectionTime(SelectionBar selectionBar,
                TimeBarPointerController.PointerType type, IntervalBoundary intervalBoundary) {
            updateIslandMenuLayout(true);
        }

        // Both pointers moved together, as in a locked fixed-length interval, show the in frame.
        // It is strict in SPEED.
        @Override
        public void onChangeSelectionTimeBoth(SelectionBar selectionBar,
                IntervalBoundary inTime, IntervalBoundary outTime) {
            updateIslandMenuLayout(true);
            stopPreview();
            mFrameToShow = (mEditMode == EditMode.SPEED) ? FrameToShow.IN_STRICT : FrameToShow.IN;
        }

        // Ending a selection brings back the trim menu, lays out the island menu, and notifies
        // listeners so the frame and the time texts refresh for the final positions.
        @Override
        public void onFinishSelection(SelectionBar selectionBar) {
            if (mEditMode == EditMode.TRIM) {
                mTrimInOutTimeLayout.setVisibility(View.GONE);
                setVisibilityTrimMenu(View.VISIBLE, true);
            }
            updateIslandMenuLayout(false);
            mCurrentTimePointHolder.notifyToListeners();
        }

        @Override
        public void onStartSelection(long sectionId, TimeBarPointerController.PointerType type) {
        }

        @Override
        public void onChangeSelection(long sectionId, TimeBarPointerController.PointerType type) {
        }

        @Override
        public void onFinishSelection() {
        }
    };

    /**
     * The video Uri comes from the data of ACTION_EDIT or the EXTRA_STREAM of ACTION_SEND. With
     * none, the activity finishes. If any permission is denied, PermissionCheckActivity starts and
     * initializeActivity waits for onActivityResult.
     */
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.logD(TAG, "onCreate---- <in>");
        super.onCreate(savedInstanceState);

        // Fetched before the Uri checks because onStart and onStop register and unregister the
        // display listener whatever the permission or error state.
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        setTheme(R.style.VideoEditorActionBarColor);

        String action = getIntent().getAction();

        if (Intent.ACTION_EDIT.equals(action)) {
            mUri = getIntent().getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            mUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if (mUri == null) {
            finish();
        } else {
            // File Uris become content Uris here, so later MediaStore queries and comparisons in
            // onNewIntent use one form.
            mUri = UriConverter.convertFileToContent(getContentResolver(), mUri);
            LogUtil.logD(TAG, "Content Uri: " + mUri.toString());

            PermissionChecker permissionChecker = new PermissionChecker(this);
            List<String> deniedPermissions = permissionChecker.checkDeniedPermissions();
            if (deniedPermissions != null && !deniedPermissions.isEmpty()) {
                mIsCheckingPermission = true;
                Intent intent = new Intent(this, PermissionCheckActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PERMISSIONCHECK);
            } else {
                initializeActivity();
            }
        }
    }

    /**
     * Skipped while the permission check is pending. Otherwise it dismisses any dialog still
     * showing, then initializeViewData releases the film roll adapter, the editor and the capture
     * sound.
     */
    protected void onDestroy() {
        LogUtil.logD(TAG, "onDestroy---- <in>");
        super.onDestroy();
        if (!mIsCheckingPermission) {
            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                mErrorDialog.dismiss();
            }
            if (mSaveConfirmDialog != null && mSaveConfirmDialog.isShowing()) {
                mSaveConfirmDialog.dismiss();
            }
            if (mShareConfirmationDialog != null && mShareConfirmationDialog.isShowing()) {
                mShareConfirmationDialog.dismiss();
            }

            initializeViewData();
        }
    }

    /**
     * Rebuilds the editor from the saved intervals only when at least one was saved. A saved
     * progress of 0 is ignored, so mCurrentSeekTime keeps its value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.logD(TAG, "onRestoreInstanceState---- <in>");
        super.onRestoreInstanceState(savedInstanceState);

        if (!mIsCheckingPermission) {
            RestoredInformation restoredInformation = new RestoredInformation(savedInstanceState);

            List<IntervalContainer> savedContainer = restoredInformation.getAppliedInterval();
            // The list overload resets the editor and adds back every saved container except the
            // default whole-clip trim.
            if (savedContainer.size() > 0 && initializeEditor(savedContainer)) {
                updateOverlayDrawer();
                redrawOptionMenu();
            }

            long progress = restoredInformation.getPreviewProgress();
            if (progress != 0) {
                mCurrentSeekTime = progress;
            }
        }
    }


    /**
     * Saves the applied intervals and the current seek time. It is skipped in the error state and
     * during the permission check, because mEditor and the time point holder may not exist then.
     */
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.logD(TAG, "onSaveInstanceState---- <in>");
        super.onSaveInstanceState(outState);

        if (!mIsCheckingPermission && mErrorDialog == null) {
            List<IntervalContainer> savedAppliedContainer = mEditor.getIntervals();

            RestoredInformation restoredInformation = new RestoredInformation();
            restoredInformation.setAppliedInterval(savedAppliedContainer);
            TimePointHolder.TimePointBundle savedTimeBundle = mCurrentTimePointHolder.getCurrentTimePoints();
            restoredInformation.setPreviewProgress(savedTimeBundle.seek.originalTime.timeUs);
            restoredInformation.writeToBundle(outState);
        }
    }

    /**
     * With the same Uri only the intent is replaced. With a new Uri it closes dialogs, releases
     * the film roll and editor, checks the new file, builds a new editor, forces TOP mode and
     * clears overlays. onResume then rebuilds the time objects because the holder is nulled.
     */
    protected void onNewIntent(Intent intent) {
        LogUtil.logD(TAG, "onNewIntent---- <in>");
        Uri uri = null;

        String action = intent.getAction();
        if (Intent.ACTION_EDIT.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        setIntent(intent);

        if (uri == null) {
            finish();
        } else {
            // Replace a "file://" Uri with the matching "content://" Uri, as onCreate does.
            uri = UriConverter.convertFileToContent(getContentResolver(), uri);
            if (mUri == null || !mUri.equals(uri)) {
                mUri = uri;

                // While the permission check is pending only the Uri is remembered.
                // onActivityResult initializes the activity with it.
                if (mIsCheckingPermission) {
                    return;
                }

                // If a dialog is opened, close it.
                if (mSaveConfirmDialog != null) {
                    LogUtil.logD(TAG, "mSaveConfirmDialog is not null");
                    if (mSaveConfirmDialog.isShowing()) {
                        mSaveConfirmDialog.dismiss();
                    }
                    mSaveConfirmDialog = null;
                }
                if (mShareConfirmationDialog != null) {
                    LogUtil.logD(TAG, "mShareConfirmationDialog is not null");
                    if (mShareConfirmationDialog.isShowing()) {
                        mShareConfirmationDialog.dismiss();
                    }
                    mShareConfirmationDialog = null;
                }
                // After an earlier error the views or editor may not exist, so initializeActivity
                // builds them again before going on.
                if (mErrorDialog != null) {
                    LogUtil.logD(TAG, "mErrorDialog is not null");
                    if (mErrorDialog.isShowing()) {
                        mErrorDialog.dismiss();
                    }
                    mErrorDialog = null;

                    // Reset from an invalid-status.
                    if (!initializeActivity()) {
                        return;
                    }
                    invalidateOptionsMenu();
                }

                // Cause to release a previous adapter data.
                mSelectionBar.setAdapter(null);
                if (mFilmRollAdapter != null) {
                    mFilmRollAdapter.release();
                    mFilmRollAdapter = null;
                }

                // Check condition for a new uri.
                ConditionChecker checker = checkIllegalCondition();
                if (checker != null) {
                    mErrorDialog = createErrorDialog(
                            ConditionCheckerUtil.getErrorMessageId(checker),
                            checker.getErrorMessageForDebug());
                    mErrorDialog.show();

                    if (mEditor != null) {
                        mEditor.release();
                        mEditor = null;
                    }
                    return;
                }

                // Reset the editor.
                if (mEditor != null) {
                    mEditor.release();
                    mEditor = null;
                }
                if (!initializeEditor()) {
                    mErrorDialog = createErrorDialog(
                            R.string.movie_creator_strings_error_video_format_txt,
                            "Failed to initialize editor");
                    mErrorDialog.show();
                    return;
                }

                // A null holder makes onResume call updateTimeRelatedObjects for the new video,
                // and the seek position restarts at 0.
                mCurrentTimePointHolder = null;
                mCurrentSeekTime = 0;

                // Reset menu layout when mode is not EditMode.TOP.
                if (mEditMode != EditMode.TOP) {
                    mEditMode = EditMode.TOP;
                    mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.HIDE);
                    setActionbar();
                    mMenuTopLayout.setVisibility(View.VISIBLE);
                    mMenuTrimLayout.setVisibility(View.GONE);
                    mMenuSpeedLayout.setVisibility(View.GONE);
                    setShareSnackbarVisibilityImmediately(View.GONE);
                    mSelectionBar.setSelectionIndicatorDrawable(null);
                    setMode(mEditMode);
                }

                // Delete overlay.
                mSelectionBar.removeAllOverlayDrawable();

                redrawOptionMenu();
            }

            LogUtil.logD(TAG, "onNewIntent---- <out> Content Uri: " + mUri.toString());
        }
    }

    /**
     * Registers the display listener and applies navigation bar margins. When the activity is
     * ready and every condition checker passes, it records the duration and starts the noisy-audio
     * and SD removal receivers. onStop undoes them under the same mErrorDialog and permission
     * condition.
     */
    protected void onStart() {
        LogUtil.logD(TAG, "onStart---- <in>");
        super.onStart();

        mDisplayManager.registerDisplayListener(mDisplayListener, mHandler);
        setMarginForNavigationBar();

        // isIllegalCondition returns true only when no checker fails. On a failure it sets
        // mErrorDialog, so onStop then skips the unregister calls just as this block skipped the
        // register calls.
        if (!mIsCheckingPermission && mErrorDialog == null && isIllegalCondition()) {
            // DURATION metadata is parsed as a long. initializeEditor multiplies the same value by
            // 1000 to get microseconds.
            long duration = Long.parseLong(
                    mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION));
            TrackingUtil.setOriginalContentInfo(duration, false);

            IntentFilter intf = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mHeadsetReceiver, intf);
            mSdRemovalReceiver.startReceiving();
        }
    }

    /**
     * Created in initializeActivity. Its listener calls showErrorIfNecessaryWhenSdRemoved.
     */
    private SdRemovalReceiver mSdRemovalReceiver;

    private DisplayManager mDisplayManager;

    /**
     * Shows the missing-file error only when the edited file's absolute path starts with the SD
     * card path. It then releases the film roll adapter and the editor.
     */
    private void showErrorIfNecessaryWhenSdRemoved() {
        LogUtil.logD(TAG, "showErrorIfNecessaryWhenSdRemoved()");
        String editedFilePath = StorageUtil.getAbsolutePathFromUri(this, mUri);
        String sdPrefixChecker = StorageUtil.getSdCardPath(this);
        if (editedFilePath != null && sdPrefixChecker != null &&
                editedFilePath.startsWith(sdPrefixChecker)) {
            // The file doesn't exist.
            mErrorDialog = createErrorDialog(
                    R.string.movie_creator_strings_error_no_contents_txt, "File doesn't exist.");
            mErrorDialog.show();
            initializeViewData();
        }
    }

    /**
     * Always unregisters the display listener. The screen-on flag, headset receiver and SD
     * receiver are undone only when onStart could have set them up.
     */
    protected void onStop() {
        LogUtil.logD(TAG, "onStop---- <in>");
        super.onStop();
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
        if (!mIsCheckingPermission && mErrorDialog == null) {
            unlockScreen();
            unregisterReceiver(mHeadsetReceiver);
            mSdRemovalReceiver.stopReceiving();
        }
    }

    /**
     * Opens the multi-window cover when needed. When ready it resumes the editor, reads size and
     * rotation, creates the preview surface, rebuilds time objects if needed, resumes thumbnails,
     * requests audio focus, reattaches the pointer listener, runs any deferred configuration task
     * and marks the activity resumed.
     */
    protected void onResume() {
        LogUtil.logD(TAG, "onResume---- <in>");
        super.onResume();

        if (LayoutUtil.isInMultiWindowMode(this)) {
            MultiWindowCoverActivity.startActivity(this);
        }

        if (!mIsCheckingPermission && mErrorDialog == null) {
            mEditor.resume();

            // WIDTH and HEIGHT metadata are stored as the long and short side. They size the
            // preview, the capture bitmap and the 4K check.
            mVideoLongSide = Integer.parseInt(
                    mEditor.extractMetadata(mUri, Editor.MetaKey.WIDTH));
            mVideoShortSide = Integer.parseInt(
                    mEditor.extractMetadata(mUri, Editor.MetaKey.HEIGHT));
            float orientation = Float.parseFloat(
                    mEditor.extractMetadata(mUri, Editor.MetaKey.ROTATION));
            setupPreviewSurface(this, mUri, mVideoLongSide, mVideoShortSide, orientation);

            // The holder survives pause and resume. It is null only on the first resume and after
            // onNewIntent.
            if (mCurrentTimePointHolder == null) {
                updateTimeRelatedObjects(mEditMode);
            }

            if (mFilmRollAdapter != null) {
                mFilmRollAdapter.resumeBitmapLoading();
            }

            int result = mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                LogUtil.logD(TAG, "Audio focus cannot be gained");
            }

            // The listener is detached in onPause, so pointer events while paused do not stop
            // playback or change the frame to show.
            mTimeBarPointerController.setUserOperationListener(mTimeBarPointerOperationListener);

            if (mConfigChangeTaskAfterResumed != null) {
                mConfigChangeTaskAfterResumed.run();
                mConfigChangeTaskAfterResumed = null;
            }

            if (ContentsCheckUtil.is4kVideo(mVideoLongSide, mVideoShortSide)) {
                mVideoTypeIcon.setVisibility(View.VISIBLE);
            } else {
                mVideoTypeIcon.setVisibility(View.GONE);
            }
            // Set last, so dispatchTouchEvent accepts touches only once the surface, time objects
            // and listeners are ready.
            mIsResumed = true;

            mIsRtl = LayoutUtil.isRtlLayout(this);

            mScreenshotAnimation.setFrontView();
        }
    }

    /**
     * Pauses thumbnail loading. When not in error, it keeps the seek time, suspends the editor,
     * closes the progress dialog, stops preview, gives up audio focus and detaches the pointer
     * listener. Removing the TextureView ends its SurfaceTexture, and the surface listener then
     * releases the player.
     */
    protected void onPause() {
        LogUtil.logD(TAG, "onPause---- <in>");
        super.onPause();
        if (!mIsCheckingPermission) {
            if (mFilmRollAdapter != null) {
                mFilmRollAdapter.pauseBitmapLoading();
            }

            mIsResumed = false;

            if (mErrorDialog == null) {
                // The seek time is copied before stopping so onResume and onSaveInstanceState can
                // restore it.
                TimePointHolder.TimePointBundle timeBundle = mCurrentTimePointHolder.getCurrentTimePoints();
                mCurrentSeekTime = timeBundle.seek.originalTime.timeUs;

                mEditor.suspend();

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                stopPreview();
                mAudioManager.abandonAudioFocus(mAudioFocusListener);

                mTimeBarPointerController.setUserOperationListener(null);

                FrameLayout layouter = (FrameLayout) findViewById(android.R.id.content);
                layouter.removeView(mTextureView);

                mScreenshotAnimation.cancelAnimation();

                mScreenshotAnimation.releaseFrontView();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.logD(TAG, "onConfigurationChanged---- <in>");
        super.onConfigurationChanged(newConfig);

        if (!mIsCheckingPermission) {
            if (mErrorDialog != null) {
                // In the error state only the layout is reloaded. No editor work is done.
                setContentView(R.layout.main);
            } else {
                /*
                 * Layout changed (portrait <-> landscape) on fixed editing.
                 * Currently only focused view id can be saved for fixed
                 * editing.
                 */
                int selectedEditingResId = -1;

                if (mEditMode == EditMode.SPEED) {
                    selectedEditingResId = mSpeedCurrentView.getId();
                } else if (mEditMode == EditMode.TRIM) {
                    selectedEditingResId = mTrimCurrentView.getId();
                }

                // Every listener on the old views is detached and the film roll released before
                // initializeViews calls setContentView and builds new views and listeners.
                mTimeBarPointerController.setUserOperationListener(null);

                View view = findViewById(android.R.id.content);
                view.setOnSystemUiVisibilityChangeListener(null);
                mControlPanelLayout.setOnTouchListener(null);
                mPlayPauseButton.setOnLongClickListener(null);
                mPlayPauseButton.releaseBitmaps();
                mPreviewFrameSlider.setOnLongClickListener(null);
                mNextFrameSlider.setOnLongClickListener(null);
                findViewById(R.id.top_menu_screenshot).setOnClickListener(null);
                findViewById(R.id.top_menu_speed).setOnClickListener(null);
                findViewById(R.id.top_menu_trim).setOnClickListener(null);
                findViewById(android.R.id.content).setOnTouchListener(null);
                setOnClickListenerSpeed(null);
                setOnClickListenerTrim(null);

                mSelectionBar.setAdapter(null);
                if (mFilmRollAdapter != null) {
                    mFilmRollAdapter.release();
                    mFilmRollAdapter = null;
                }

                mScreenshotAnimation.releaseFrontView();

                initializeViews();
                setMarginForNavigationBar();
                initializeResources();

                mVideoLongSide = Integer.parseInt(
                        mEditor.extractMetadata(mUri, Editor.MetaKey.WIDTH));
                mVideoShortSide = Integer.parseInt(
                        mEditor.extractMetadata(mUri, Editor.MetaKey.HEIGHT));

                float orientation = Float.parseFloat(
                        mEditor.extractMetadata(mUri, Editor.MetaKey.ROTATION));

                setupPreviewSurface(this, mUri, mVideoLongSide, mVideoShortSide, orientation);

                // While paused, restoring the mode waits for onResume. The runnable keeps the
                // saved item id in resId.
                if (!mIsResumed) {
                    final int resId = selectedEditingResId;
                    mConfigChangeTaskAfterResumed = new Runnable() {
                        @Override
                        public void run() {
                            setMode(mEditMode);
                            if (mEditMode == EditMode.SPEED) {
                                handleSpeedItemClick(findViewById(resId));
                            } else if (mEditMode == EditMode.TRIM) {
                                handleTrimItemClick(findViewById(resId));
                            }
                            updateOverlayDrawer();
                        }
                    };
                } else {
                    // Re-create TimePointHolder since action mode (landscape <-> portrait) was changed.
                    updateTimeRelatedObjects(mEditMode);
                    // setMode runs with the current mode, so no default rectangle is applied.
                    // handleSpeedItemClick or handleTrimItemClick then moves the selection from
                    // the default item back to the saved one.
                    setMode(mEditMode);
                    if (mEditMode == EditMode.SPEED) {
                        handleSpeedItemClick(findViewById(selectedEditingResId));
                    }
                    if (mEditMode == EditMode.TRIM) {
                        handleTrimItemClick(findViewById(selectedEditingResId));
                    }

                    updateOverlayDrawer();

                    mTimeBarPointerController.setUserOperationListener(mTimeBarPointerOperationListener);

                    if (ContentsCheckUtil.is4kVideo(mVideoLongSide, mVideoShortSide)) {
                        mVideoTypeIcon.setVisibility(View.VISIBLE);
                    } else {
                        mVideoTypeIcon.setVisibility(View.GONE);
                    }

                    // A snackbar that was showing a capture share is shown again on the rebuilt
                    // views with a fresh dismiss timer.
                    if (mIsSnackBarVisible && mShareUri != null) {
                        mHandler.removeCallbacks(mCloseRunnable);
                        photoSaveFinished();
                    }

                    mScreenshotAnimation.setFrontView();
                }
            }
        }
    }

    /**
     * The mode's strategy goes first. TRIM and SPEED drop pending work and return to TOP, and
     * SCREENSHOT returns to TOP unless busy. Only TOP is left unhandled, and it then asks to save
     * when dirty or leaves normally.
     */
    @Override
    public void onBackPressed() {
        setShareSnackbarVisibility(View.GONE);
        boolean handled = mEditMode.onBackPressed(this);
        if (!handled) {
            if (isDirty()) {
                if (mSaveConfirmDialog == null) {
                    mSaveConfirmDialog = createSaveConfirmDialog();
                }
                mSaveConfirmDialog.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Touches are dropped while a capture is animating or saving, or while the activity is not
     * resumed.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        LogUtil.logD(TAG, "dispatchTouchEvent---- mIsResumed = " + mIsResumed);
        return !(mIsAnimating || mIsSaving || !mIsResumed) && super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logD(TAG, "onActivityResult()---- <in> request: " + requestCode + " result: " + resultCode );
        if (requestCode == REQUEST_CODE_PERMISSIONCHECK) {
            // Success clears the flag and initializes. onStart already ran with the flag set and
            // skipped its receivers, so they are registered here when the conditions pass.
            if (resultCode == Activity.RESULT_OK) {
                // activity which has checked permission result.
                mIsCheckingPermission = false;
                if (initializeActivity()) {
                    setMarginForNavigationBar();
                    if (isIllegalCondition()) {
                        long duration = Long.parseLong(
                                mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION));
                        TrackingUtil.setOriginalContentInfo(duration, false);
                        IntentFilter intf = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                        registerReceiver(mHeadsetReceiver, intf);
                        mSdRemovalReceiver.startReceiving();
                        invalidateOptionsMenu();
                    }
                }
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                if (data != null) {
                    int resultReason = data.getIntExtra(PermissionCheckActivity.EXTRA_REASON,
                            PermissionCheckActivity.REASON_CODE_USER_CANCEL);
                    LogUtil.logD(TAG, "resultReason: " + resultReason);
                    // This result always finishes. On continue the app's settings screen is
                    // opened first, and a SecurityException from that launch is only logged.
                    if (resultReason == PermissionCheckActivity.REASON_CODE_USER_CONTINUE) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse(EXTRA_PREFIX_PACKAGE_URI + getPackageName()));
                        try {
                            startActivity(intent);
                        } catch (java.lang.SecurityException e) {
                            LogUtil.logE(TAG, "Settings is not launched.");
                        }
                    }
                }
                finish();
            } else {
                Intent intent = new Intent(this, PermissionCheckActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PERMISSIONCHECK);
            }
        }
    }

    /**
     * Three buttons. Cancel only closes the dialog. No runs the mode's back handling or the
     * default back action without saving. Save starts OptionMenuHandler.save, which finishes the
     * activity when saving ends.
     */
    private AlertDialog createSaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        mSaveConfirmDialog = null;
                    }
                })
                .setMessage(R.string.movie_creator_strings_dialog_body_save_txt)
                 .create();

        String positive = getResources().getString(R.string.movie_creator_strings_save_txt);
        String neutral = getResources().getString(R.string.movie_creator_strings_no_txt);
        String negative = getResources().getString(android.R.string.cancel);

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negative, (DialogInterface.OnClickListener) null);

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutral, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean handled = mEditMode.onBackPressed(EditActivity.this);
                if (!handled) {
                    EditActivity.super.onBackPressed();
                }
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mOptionMenuHandler.save();
            }
        });

        return dialog;
    }

    /**
     * Creates the editor and adds the source, or resets an existing editor, then opens a new edit
     * session and commits a trim over the whole clip. A DURATION of "12000" gives the interval 0
     * to 12,000,000 µs. That first apply is what isDirty and the undo check treat as the base
     * state.
     */
    private boolean initializeEditor() {
        LogUtil.logD(TAG, "initializeEditor()");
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

        mEditorEditor = mEditor.edit();

        // Default IntervalFormat : TrimInterval {0, duration}
        long duration = Long.parseLong(mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION)) * 1000;
        IInterval defTrimInterval = new TrimInterval(
                0, IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,
                duration, IntervalBoundary.Type.AUDIO_TIME);

        mEditorEditor.addInterval(defTrimInterval);
        mEditorEditor.apply();

        return true;
    }

    /**
     * After the base setup, each saved container except the default one is added and applied on
     * its own, so the history grows by one entry per container.
     */
    private boolean initializeEditor(List<IntervalContainer> savedContainer) {
        boolean ret = true;
        if (initializeEditor()) {
            mEditorEditor.cancel();
            Iterator<IntervalContainer> iterator = savedContainer.iterator();

            while (iterator.hasNext()) {
                IntervalContainer container = iterator.next();
                if (!isDefaultContainer(container)) {
                    mEditorEditor.addInterval(container);
                    mEditorEditor.apply();
                }
            }
        } else {
            mErrorDialog = createErrorDialog(R.string.movie_creator_strings_error_fatal_txt,
                    "Failed to initialize editor");
            mErrorDialog.show();
            ret = false;
        }
        return ret;
    }

    /**
     * Matches the shape initializeEditor commits: a trim from 0 to the full duration in
     * microseconds with no inner intervals.
     */
    private boolean isDefaultContainer(IntervalContainer container) {
        long duration = Long.parseLong(mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION)) * 1000;
        return container.getType() == IntervalType.TrimInterval
                && container.getInBoundary().timeUs == 0
                && container.getOutBoundary().timeUs == duration
                && container.getInternalIntervals().size() == 0;
    }

    /**
     * Checks file availability first. Views and resources are built before the editor, and the
     * audio manager, SD receiver and status bar colour are set only after the editor is created.
     * Returns true only on full success.
     */
    private boolean initializeActivity() {
        boolean initialized = false;
        LogUtil.logD(TAG, "initializeActivity()");
        FileAvailableChecker checker = new FileAvailableChecker(0, this, mUri);
        if (!checker.isValid()) {
            mErrorDialog = createErrorDialog(
                    ConditionCheckerUtil.getErrorMessageId(checker),
                    checker.getErrorMessageForDebug());
            mErrorDialog.show();
        } else {
            mIntervalFactory = new IntervalFactory();

            initializeViews();
            initializeResources();

            if (!initializeEditor()) {
                mErrorDialog = createErrorDialog(
                        R.string.movie_creator_strings_error_video_format_txt,
                        "Failed to initialize editor");
                mErrorDialog.show();
            } else {
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mSdRemovalReceiver = new SdRemovalReceiver(this);
                mSdRemovalReceiver.setListener(
                        new SdRemovalReceiver.SdRemovalListener() {
                    @Override
                    public void onSdRemoved() {
                        showErrorIfNecessaryWhenSdRemoved();
                    }
                });
                LayoutUtil.setStatusBarColor(getWindow());
                initialized = true;
            }
        }
        return initialized;
    }

    /**
     * Loads the six nine-patch speed indicators used for the live selection and for applied
     * overlays.
     */
    private void initializeResources() {
        LogUtil.logD(TAG, "initializeResources()");
        Context context = getApplicationContext();
        mSpeedIndicatorDrawable2 = (NinePatchDrawable) LayoutUtil.getDrawable(context, R.drawable.cam_edit_speed_color_selected_blue1_icn);
        mSpeedIndicatorDrawable4 = (NinePatchDrawable) LayoutUtil.getDrawable(context, R.drawable.cam_edit_speed_color_selected_blue2_icn);
        mSpeedIndicatorDrawable8 = (NinePatchDrawable) LayoutUtil.getDrawable(context, R.drawable.cam_edit_speed_color_selected_blue3_icn);
        mSpeedIndicatorDrawableFixed2 = (NinePatchDrawable) LayoutUtil.getDrawable(context, R.drawable.cam_edit_speed_color_done_blue1_icn);
        mSpeedIndicatorDrawableFixed4 = (NinePatchDrawable) LayoutUtil.getDrawable(context, R.drawable.cam_edit_speed_color_done_blue2_icn);
        mSpeedIndicatorDrawableFixed8 = (NinePatchDrawable) LayoutUtil.getDrawable(context, R.drawable.cam_edit_speed_color_done_blue3_icn);
    }

    /**
     * Releases what the editor and film roll hold. The null checks let it run even when
     * initialization stopped early.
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

        if (mScreenshotAnimation != null) {
            mScreenshotAnimation.releaseCameraSound();
        }
    }

    /**
     * Builds the layout and connects all listeners. The order matters: the speed and trim maps
     * must be filled before setOnClickListenerSpeed and setOnClickListenerTrim, which look up
     * views by the map keys.
     */
    private void initializeViews() {
        LogUtil.logD(TAG, "initializeViews()");

        setContentView(R.layout.main);

        View view = findViewById(android.R.id.content);
        view.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
        setNavibarVisibility(true);

        mControlPanelLayout = findViewById(R.id.layout_background);
        // The control panel consumes its touches, so taps on it do not reach the content view's
        // background listener, which would toggle the panel.
        mControlPanelLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        mSelectionBar = (SelectionBar) findViewById(R.id.selectionbar);
        // The selection bar and the seek bar share TIME_BAR_MAX, so a pointer position and a
        // progress value on the same scale can be compared in startPreview.
        mSelectionBar.setMax(TIME_BAR_MAX);

        mPlayPauseButton = (PlayPauseButtonBase) findViewById(R.id.playpause_button);
        mPlayPauseButton.setOnClickListener(mOnClickListener);
        mPlayPauseButtonFrameLayout = (FrameLayout) findViewById(R.id.play_pause);

        mPreviewFrameSlider = (ImageView) findViewById(R.id.preview_frame_slider);
        mPreviewFrameSlider.setOnClickListener(mOnClickListener);
        mNextFrameSlider = (ImageView) findViewById(R.id.next_frame_slider);
        mNextFrameSlider.setOnClickListener(mOnClickListener);

        mMenuTopLayout = findViewById(R.id.menu_top);
        mMenuSpeedLayout = (IslandMenuLinearLayout) findViewById(R.id.menu_speed);
        mMenuTrimLayout = (IslandMenuLinearLayout) findViewById(R.id.menu_trim);

        view = findViewById(R.id.top_menu_screenshot);
        view.setOnClickListener(mOnClickListener);
        view.setOnTouchListener(mOnTouchListenerForMenuButton);
        view = findViewById(R.id.top_menu_speed);
        view.setOnClickListener(mOnClickListener);
        view.setOnTouchListener(mOnTouchListenerForMenuButton);
        view = findViewById(R.id.top_menu_trim);
        view.setOnClickListener(mOnClickListener);
        view.setOnTouchListener(mOnTouchListenerForMenuButton);

        mDurationText = (TextView) findViewById(R.id.duration);
        mSeekPositionText = (TextView) findViewById(R.id.seekbar_position_time);
        mSeparatorTxt = (TextView) findViewById(R.id.separator);
        mSeparatorTxt.setText("/");

        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setMax(TIME_BAR_MAX);
        // The controller ties the seek bar and selection bar together and reports user drags to
        // mTimeBarPointerOperationListener.
        mTimeBarPointerController = new TimeBarPointerController(mSeekBar, mSelectionBar);

        mTrimInOutTimeLayout = (IslandMenuLinearLayout) findViewById(R.id.trim_inout_time_layout);
        mTrimInTime = (TextView) findViewById(R.id.inpointer_time);
        mTrimIntervalTime = (TextView) findViewById(R.id.interval_time);
        mTrimOutTime = (TextView) findViewById(R.id.outpointer_time);

        mDurationTextLayout = (LinearLayout) findViewById(R.id.duration_text_layout);
        mSliderButtonLayout = (LinearLayout) findViewById(R.id.frame_slider_buttons);

        mVideoTypeIcon = (ImageView) findViewById(R.id.video_type_icon);

        String  formatForHHMMSS = getResources().getString(R.string.time_format_for_duration_hhmmss);
        String  formatForMMSS   = getResources().getString(R.string.time_format_for_duration_mmss);
        String  formatForSSSD   = getResources().getString(R.string.movie_creator_time_format_for_duration_sssd);
        String  stringSec       = getResources().getString(R.string.movie_creator_sec_txt);

        // The controller receives the four time formats and all five text views it updates as a
        // time point listener.
        mTimeTextController = new TimeTextController(formatForHHMMSS, formatForMMSS, formatForSSSD,
                stringSec, mSeekPositionText, mDurationText, mTrimInTime, mTrimOutTime, mTrimIntervalTime);

        setOnClickListenerPreviewSurface();
        setupViewSpeedMap();
        setOnClickListenerSpeed(mOnClickListenerSpeed);
        setViewTrimText();
        setupViewTrimMap();
        setOnClickListenerTrim(mOnClickListenerTrim);

        mSnackBarView = findViewById(R.id.share_snackbar_layout);
        mSnackBarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setShareSnackbarVisibility(View.GONE);
            }
        });

        // A rotation builds the views again; the earlier animation's sound is released first.
        if (mScreenshotAnimation != null) {
            mScreenshotAnimation.releaseCameraSound();
        }
        mScreenshotAnimation = new ScreenshotAnimation(this);

        // Taps on the close-menu area toggle the controls in the same way as taps on the
        // background.
        view = findViewById(R.id.close_menu_layout);
        view.setOnTouchListener(mOnTouchListenerBackground);
    }

    /**
     * Switches the menus, the selection bar interval mode, the action bar and the top margins for
     * the new mode, and rebuilds the time objects. prevEditMode tells updateTimeRelatedObjects
     * whether the mode really changed.
     */
    private void setMode(EditMode mode) {
        LogUtil.logD(TAG, "setMode() called, mode=" + mode);

        // Every mode switch stops the preview, so the new time objects are not built while a
        // preview plays.
        stopPreview();

        if (mTrimCurrentView != null) {
            mTrimCurrentView.setBackground(null);
            mTrimCurrentView = null;
        }

        if (mSpeedCurrentView != null) {
            mSpeedCurrentView.setBackground(null);
            mSpeedCurrentView = null;
        }

        Resources resources = getResources();

        int photoAdjustment = resources.getDimensionPixelSize(R.dimen.background_height_photo_adjustment);

        int selectionBarMarginTop = resources.getDimensionPixelSize(R.dimen.selectionbar_layout_marginTop);
        int seekBarMarginTop = resources.getDimensionPixelSize(R.dimen.seekbar_marginTop);
        int durationTextMarginTop = resources.getDimensionPixelSize(R.dimen.current_presentation_time_view_marginTop);
        int sliderButtonMarginTop = resources.getDimensionPixelSize(R.dimen.slider_view_marginTop);

        EditMode prevEditMode = mEditMode;
        mEditMode = mode;

        switch (mode) {
        case TOP:
            mPreviewFrameSlider.setVisibility(View.GONE);
            mNextFrameSlider.setVisibility(View.GONE);

            mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.HIDE);
            setActionbar();
            mMenuTopLayout.setVisibility(View.VISIBLE);
            mMenuTrimLayout.setVisibility(View.GONE);
            mMenuSpeedLayout.setVisibility(View.GONE);

            mSelectionBar.setSelectionIndicatorDrawable(null);

            mFrameToShow = FrameToShow.SEEK;

            // Coming back to TOP from another mode moves the seek point to the start of the
            // committed timeline. Otherwise the previous seek point is kept.
            updateTimeRelatedObjects(mode, false, (prevEditMode != mEditMode));
            break;
        case TRIM:
            mPreviewFrameSlider.setVisibility(View.GONE);
            mNextFrameSlider.setVisibility(View.GONE);
            mMenuTopLayout.setVisibility(View.GONE);
            setVisibilityTrimMenu(View.VISIBLE, false);

            mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.CUSTOM);
            mSelectionBar.setOutsideOverlayMode(SelectionBar.OutsideOverlayMode.GRAY_OUT);

            setSelectedItemForTrimMenu(R.id.menu_trim_custom);
            mSelectionBar.setSelectionIndicatorDrawable(null);
            setActionbarForApply();

            mFrameToShow = FrameToShow.SEEK;

            // Entering TRIM from another mode sets the pointers to the default 15% and 85%.
            // Staying in TRIM keeps their current positions.
            updateTimeRelatedObjects(mode, (prevEditMode != mEditMode));
            break;

        case SPEED:
            mPreviewFrameSlider.setVisibility(View.GONE);
            mNextFrameSlider.setVisibility(View.GONE);

            mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.CUSTOM);
            mSelectionBar.setOutsideOverlayMode(SelectionBar.OutsideOverlayMode.NONE);
            mMenuTopLayout.setVisibility(View.GONE);
            mMenuSpeedLayout.setVisibility(View.VISIBLE);
            updateIslandMenuLayout(false);

            // The speed menu starts on the quarter item, which mViewSpeedMap maps to factor 4.
            // When that view is missing, the indicator, action bar and time objects are not
            // updated.
            View v = mMenuSpeedLayout.findViewById(R.id.menu_speed_quarter);
            if (v != null) { // it is null when the view is hidden
                mSpeedCurrentView = v;
                int resId = getSpeedSelectedBackgroundResId(mSpeedCurrentView.getId());
                mSpeedCurrentView.setBackgroundResource(resId);

                setSpeedIndicatorDrawable();
                setActionbarForApply();
                updateTimeRelatedObjects(mode, (prevEditMode != mEditMode));
            }
            break;

        case SCREENSHOT:
            mPreviewFrameSlider.setVisibility(View.VISIBLE);
            mNextFrameSlider.setVisibility(View.VISIBLE);

            // SCREENSHOT raises the bars, texts and slider buttons by photoAdjustment pixels.
            // Every other mode applies the base dimensions again.
            selectionBarMarginTop -= photoAdjustment;
            seekBarMarginTop -= photoAdjustment;
            durationTextMarginTop -= photoAdjustment;
            sliderButtonMarginTop -= photoAdjustment;

            mMenuTopLayout.setVisibility(View.GONE);
            setActionbarForSaveAsPhoto();
            updateTimeRelatedObjects(mode, (prevEditMode != mEditMode));
            break;
        default:
            break;
        }

        adjustMarginTopByMode(mSelectionBar, selectionBarMarginTop);
        adjustMarginTopByMode(mSeekBar, seekBarMarginTop);
        adjustMarginTopByMode(mDurationTextLayout, durationTextMarginTop);
        adjustMarginTopByMode(mSliderButtonLayout, sliderButtonMarginTop);
        adjustMarginTopByMode(mVideoTypeIcon, durationTextMarginTop);
    }

    /**
     * Replaces only the top margin of the view's layout params and keeps the left, right and
     * bottom margins.
     */
    private void adjustMarginTopByMode(View view, int top) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        int left = mlp.leftMargin;
        int right = mlp.rightMargin;
        int bottom = mlp.bottomMargin;
        mlp.setMargins(left, top, right, bottom);
        view.setLayoutParams(mlp);
    }

    /**
     * Counts the trim menu items that are visible. updateTrimElements hides items whose fixed
     * length exceeds the clip.
     */
    private int getEnabledTrimItemCount() {
       int size = mViewTrimMap.size();
       int enableItemCount = 0;
       for (int i = 0; i < size; i++) {
           int id = mViewTrimMap.keyAt(i);
           View view = findViewById(id);
           if (view.getVisibility() == View.VISIBLE) {
               enableItemCount++;
           }
       }
       return enableItemCount;
    }

    /**
     * Chooses the highlight shape from the item's index in mViewTrimMap (custom 0, 5 s 1, 10 s 2,
     * 30 s 3). With three visible items, selecting 10 s gives index 2, which equals count minus 1,
     * so it gets the right piece, or the left piece in RTL. With no visible items nothing is
     * highlighted.
     */
    private void setSelectedItemForTrimMenu(int id) {
       int enableItemCount = getEnabledTrimItemCount();
       if (enableItemCount != 0) {
           int index = mViewTrimMap.indexOfKey(id);
           int resId = 0;
           if (enableItemCount == 1) {
               resId = R.drawable.chosen_item_background_single;
           } else if (index == 0) {
               if (!isRtl()) {
                   resId = R.drawable.chosen_item_background_left;
               } else {
                   resId = R.drawable.chosen_item_background_right;
               }
           } else if (enableItemCount -1 == index) {
               if (!isRtl()) {
                   resId = R.drawable.chosen_item_background_right;
               } else {
                   resId = R.drawable.chosen_item_background_left;
               }
           } else {
               resId = R.drawable.chosen_item_background_center;
           }
           mTrimCurrentView = findViewById(id);
           mTrimCurrentView.setBackgroundResource(resId);
       }
    }

    /**
     * Shows the live speed indicator for the selected factor. An id outside the three speed items
     * gives null, which clears the indicator.
     */
    private void setSpeedIndicatorDrawable() {
        Drawable d = null;
        switch(mSpeedCurrentView.getId()) {
        case R.id.menu_speed_one_eight:
            d = mSpeedIndicatorDrawable8;
            break;
        case R.id.menu_speed_quarter:
            d = mSpeedIndicatorDrawable4;
            break;
        case R.id.menu_speed_half:
            d = mSpeedIndicatorDrawable2;
            break;
        default:
            break;
        }
        mSelectionBar.setSelectionIndicatorDrawable(d);
    }

    /**
     * During the permission check it clears the action bar display options and returns false, so
     * no menu is shown. In the error state there is no menu either. Otherwise it keeps the bar and
     * menu, creates the menu handler, inflates, and applies the enabled state and the current
     * mode's layout.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogUtil.logD(TAG, "onCreateOptionsMenu---- <in>");

        if (mIsCheckingPermission) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayOptions(0,
                    ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_CUSTOM);
            return false;
        }

        if (mErrorDialog != null) {
            return false;
        }

        mActionBar = getActionBar();
        mMenu = menu;
        mOptionMenuHandler = new OptionMenuHandler();
        getMenuInflater().inflate(R.menu.editor_menu, menu);
        redrawOptionMenu();

        if (mEditMode == EditMode.TOP) {
            setActionbar();
        } else if (mEditMode == EditMode.TRIM) {
            setActionbarForApply();
        } else if (mEditMode == EditMode.SPEED) {
            setActionbarForApply();
        } else {
            setActionbarForSaveAsPhoto();
        }

        return true;
    }

    /**
     * Refreshes the enabled state of save, reset, undo and redo each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        redrawOptionMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Menu actions hide the snackbar at once, without its slide animation.
        setShareSnackbarVisibilityImmediately(View.GONE);


        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.action_save:
            mOptionMenuHandler.save();
            TrackingUtil.trackSave(false);
            break;
        case R.id.action_share:
            mOptionMenuHandler.share();
            TrackingUtil.trackShare();
            break;
        case R.id.action_undo:
            mOptionMenuHandler.undo();
            break;
        case R.id.action_redo:
            mOptionMenuHandler.redo();
            break;
        case R.id.action_reset:
            mOptionMenuHandler.reset();
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    /**
     * If either the panel or the play button is visible, both fade out, the system bars hide and
     * any pending auto-hide is cancelled. Otherwise both appear with the system bars, and an
     * auto-hide is scheduled after CLOSE_MENU_CONTAINER_DELAY.
     */
    public void closeMenuContainer() {
        if (mControlPanelLayout.getVisibility() == View.VISIBLE
                || mPlayPauseButtonFrameLayout.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.play_pause_button_fadeout);
            mControlPanelLayout.startAnimation(anim);
            mControlPanelLayout.setVisibility(View.GONE);
            mPlayPauseButtonFrameLayout.startAnimation(anim);
            mPlayPauseButtonFrameLayout.setVisibility(View.GONE);
            setShareSnackbarVisibilityImmediately(View.GONE);
            setNavibarVisibility(false);
            mHandler.removeCallbacks(mCloseMenuContainer);
        } else {
            mControlPanelLayout.setVisibility(View.VISIBLE);
            mPlayPauseButtonFrameLayout.setVisibility(View.VISIBLE);
            setNavibarVisibility(true);
            mHandler.postDelayed(mCloseMenuContainer,
                    CLOSE_MENU_CONTAINER_DELAY);
        }
    }

    /**
     * Dirty when there is no edit session or more than one apply has been counted. The default
     * trim counts as the first apply: right after initializeEditor the counter is 1 and nothing is
     * dirty, and one applied edit makes it 2.
     */
    public boolean isDirty() {
        return mEditorEditor == null || mEditorEditor.getAppliedCounter() > 1;
    }

    /**
     * On OK it rebuilds the editor with only the default trim, moves the seek point to 0 as a sync
     * frame, rebuilds the time objects for the current mode, clears overlays and refreshes the
     * menu.
     */
    private void createResetDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.movie_creator_strings_dialog_body_reset_txt)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopPreview();

                        initializeEditor();

                        mCurrentTimePointHolder.updateSeekPoint(
                                new IntervalBoundary(0, IntervalBoundary.Type.VIDEO_TIME_SYNC_FRAME),
                                        false);

                        updateTimeRelatedObjects(mEditMode);

                        // Delete overlay.
                        mSelectionBar.removeAllOverlayDrawable();

                        redrawOptionMenu();
                        TrackingUtil.trackReset();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Saves with the same progress dialog and flow as OptionMenuHandler.save. On completion it
     * also opens a share chooser for the new file after finishing is queued. Failure shows a toast
     * and finishes. A cancel stays on the screen.
     */
    private Dialog createShareConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.movie_creator_strings_dialog_body_share_txt)
               .setPositiveButton(R.string.movie_creator_strings_share_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockScreen();
                stopPreview();

                if (mProgressDialog == null) {
                    mProgressDialog = createSaveProgressDialog();
                }
                mProgressDialog.show();
                mProgressDialog.setProgress(0);

                final String outputFilePath = generateOutputFilePath();
                mEditor.saveToFile(outputFilePath, new Editor.SaveProgressListener() {
                    @Override
                    public void onSaveProgress(final int percent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.setProgress(percent);
                            }
                        });
                    }

                    @Override
                    public void onSaveFailed(String errorMessage) {
                        LogUtil.logD(TAG, "Save failed");
                        unlockScreen();
                        showSaveFailedToast();
                        long durationSrc = Long.parseLong(
                                mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION));
                        TrackingUtil.setContentInfo(durationSrc, errorMessage, false, true);
                        dismissAndFinishOnUiThread();
                    }

                    @Override
                    public void onSaveCompleted(Uri resultUri) {
                        SavePathGenerator gen = new SavePathGenerator();
                        // The offset depends on the save counters in the source and output paths.
                        // See computeTimeStampOffset.
                        long timeStampOffset = computeTimeStampOffset(
                                gen, querySourceFilePath(), outputFilePath);

                        MovieCreatorUtil.updateDateTakenWithOffset(
                                EditActivity.this, mUri, resultUri, timeStampOffset);
                        MovieCreatorUtil.updateGeotag(EditActivity.this, mUri, resultUri);
                        // finish is posted to the UI thread, and the share chooser is started
                        // afterwards from this callback.
                        dismissAndFinishOnUiThread();

                        long durationSrc = Long.parseLong(
                                mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION));
                        long durationDst = MovieCreatorUtil.
                                getDurationFromUri(EditActivity.this, resultUri);
                        TrackingUtil.setContentInfo(
                                durationSrc, durationDst, false, true);
                        showShareDialog(resultUri);
                    }

                    @Override
                    public void onSaveCanceled() {
                        LogUtil.logD(TAG, "Save canceled");
                        unlockScreen();
                        showSaveCanceledToast();
                    }
                });
            }
        })
               .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Posts the toast through runOnUiThread so the save callbacks can call it.
     */
    private void showSaveFailedToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EditActivity.this,
                        R.string.movie_creator_strings_cancel_saving_toast_txt,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSaveCanceledToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EditActivity.this,
                        R.string.movie_creator_strings_cancel_saving_toast_txt,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shares the video as video/mp4 through a chooser titled with the share string.
     * Uri.parse(uri.toString()) builds a new Uri from the same string.
     */
    private void showShareDialog(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri.toString()));
        String title = getResources().getString(R.string.movie_creator_strings_share_txt);
        startActivity(Intent.createChooser(intent, title));

        TrackingUtil.trackShare();
    }

    /**
     * Maps each speed item to its factor (8, 4 or 2), which the SPEED strategy and
     * SpeedChangeAdaptiveTimeConverter receive. The two background maps differ only in which end
     * piece the outer items use.
     */
    private void setupViewSpeedMap() {
        mViewSpeedMap.append(R.id.menu_speed_one_eight, 8f);
        mViewSpeedMap.append(R.id.menu_speed_quarter, 4f);
        mViewSpeedMap.append(R.id.menu_speed_half, 2f);

        mViewSpeedSelectedBackgroundMap.append(R.id.menu_speed_one_eight, R.drawable.cam_edit_selected_color_blue3_left_icn);
        mViewSpeedSelectedBackgroundMap.append(R.id.menu_speed_quarter, R.drawable.cam_edit_selected_color_blue2_center_icn);
        mViewSpeedSelectedBackgroundMap.append(R.id.menu_speed_half, R.drawable.cam_edit_selected_color_blue1_right_icn);

        mViewSpeedSelectedBackgroundMapBiDi.append(R.id.menu_speed_one_eight, R.drawable.cam_edit_selected_color_blue3_right_icn);
        mViewSpeedSelectedBackgroundMapBiDi.append(R.id.menu_speed_quarter, R.drawable.cam_edit_selected_color_blue2_center_icn);
        mViewSpeedSelectedBackgroundMapBiDi.append(R.id.menu_speed_half, R.drawable.cam_edit_selected_color_blue1_left_icn);
    }

    /**
     * Labels the fixed trim items with their number string followed by the localized seconds
     * suffix.
     */
    private void setViewTrimText() {
        String stringSec = getString(R.string.movie_creator_sec_txt);
        TextView menuTrim5 = (TextView)findViewById(R.id.menu_trim_5);
        String string5Sec = getString(R.string.movie_creator_strings_trim_5_txt) + stringSec;
        menuTrim5.setText(string5Sec);
        TextView menuTrim10 = (TextView)findViewById(R.id.menu_trim_10);
        String string10Sec = getString(R.string.movie_creator_strings_trim_10_txt) + stringSec;
        menuTrim10.setText(string10Sec);
        TextView menuTrim30 = (TextView)findViewById(R.id.menu_trim_30);
        String string30Sec = getString(R.string.movie_creator_strings_trim_30_txt) + stringSec;
        menuTrim30.setText(string30Sec);
    }

    /**
     * Custom maps to 0, which setFixedInterval treats as unlocked. The other items map to their
     * length in microseconds.
     */
    private void setupViewTrimMap() {
        mViewTrimMap.append(R.id.menu_trim_custom, 0);
        mViewTrimMap.append(R.id.menu_trim_5, FIXED_INTERVAL_5);
        mViewTrimMap.append(R.id.menu_trim_10, FIXED_INTERVAL_10);
        mViewTrimMap.append(R.id.menu_trim_30, FIXED_INTERVAL_30);
    }

    /**
     * Returns null when the MediaStore query gives no file path.
     */
    private String generateOutputFilePath() {
        String inputPath = querySourceFilePath();
        if (inputPath == null) {
            return null;
        }
        SavePathGenerator gen = new SavePathGenerator();
        return gen.generateSavePathForMovieCreator(inputPath);
    }

    /**
     * The current seek time text goes into the photo's file name. When the text view is missing,
     * "0" is used.
     */
    private String generateOutputFilePathForCapturedPhoto() {
        String inputPath = querySourceFilePath();

        if (inputPath == null) {
            return null;
        }

        String seekTimeText;
        if (mSeekPositionText == null) {
            seekTimeText = "0";
        } else {
            seekTimeText = mSeekPositionText.getText().toString();
        }

        SavePathGeneratorForCapturedPhoto gen = new SavePathGeneratorForCapturedPhoto();
        return gen.generateSavePathForMovieCreator(inputPath, seekTimeText);
    }

    /**
     * Reads the DATA column for mUri. The result is null when the cursor is null or empty, and the
     * cursor is closed in both non-null cases.
     */
    private String querySourceFilePath() {
        String[] proj = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = getContentResolver().query(mUri, proj, null, null, null);
        String currentPath = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor
                        .getColumnIndex(MediaStore.Files.FileColumns.DATA);
                currentPath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return currentPath;
    }

    /**
     * Progress runs from 0 to 100 without a number label. The Cancel button cancels the dialog,
     * and both it and a back press reach onCancel, which cancels saving and clears the screen-on
     * flag.
     */
    private ProgressDialog createSaveProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.movie_creator_strings_dialog_body_saving_txt);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressNumberFormat(null);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mEditor.cancelSaving();
                unlockScreen();
            }
        });
        return dialog;
    }

    /**
     * Reuses or adds a full-screen TextureView behind the layout. When its texture becomes
     * available, a PreviewPlayer is created on it, draws the current seek frame, and the view is
     * sized from the video dimensions, the display size and the rotation.
     */
    private void setupPreviewSurface(final Context context, final Uri uri,
            final int videoWidth, final int videoHeight,
            final float videoOrientation) {
        LogUtil.logD(TAG, "setupPreviewSurface"
                + " width:" + videoWidth
                + "  height:" + videoHeight
                + "  orientation:" + videoOrientation);

        FrameLayout layouter = (FrameLayout) findViewById(android.R.id.content);
        if (layouter.findViewById(R.id.preview_surface) == null) {
            mTextureView = new TextureView(this);
            FrameLayout.LayoutParams textureViewLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            layouter.addView(mTextureView, 0, textureViewLp);
            layouter.requestLayout();
        } else {
            mTextureView = (TextureView)findViewById(R.id.preview_surface);
        }

        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                LogUtil.logD(TAG, "onSurfaceTextureAvailable w,h = " + width + "," + height);
                // The Surface wraps the new texture. onSurfaceTextureDestroyed releases it after
                // the player.
                mSurface = new Surface(surface);

                try {
                    mPreviewPlayer = new PreviewPlayer(context, uri, null, mSurface);
                } catch (IOException e) {
                    LogUtil.printStackTrace(e);
                    showErrorIfNecessaryWhenSdRemoved();
                    return;
                } catch (IllegalStateException e) {
                    LogUtil.printStackTrace(e);
                    mErrorDialog = createErrorDialog(
                            R.string.movie_creator_strings_error_fatal_txt,
                            "Failed to initialize editor");
                    mErrorDialog.show();
                    return;
                }

                // Without a time point holder yet, the first frame and the range fall back to 0.
                long seek = 0;
                long start = 0;
                long end = 0;
                if (mCurrentTimePointHolder != null) {
                    TimePointHolder.TimePointBundle bundle = mCurrentTimePointHolder.getCurrentTimePoints();

                    seek = bundle.seek.originalTime.timeUs;
                    start = bundle.start.originalTime.timeUs;
                    end = bundle.end.originalTime.timeUs;
                }

                mPreviewPlayer.showFrameAt(
                        new IntervalBoundary(seek, IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME),
                        false,
                        start,
                        end
                        );
                // LayoutUtil fills the existing params from the video size, the display size and
                // the rotation, and they are then set back on the view.
                ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                LayoutUtil.setLayoutParamsForTextureView(EditActivity.this,
                        lp,
                        videoWidth,
                        videoHeight,
                        size,
                        videoOrientation);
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
                // and Surface are released here.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                LogUtil.logD(TAG, "onSurfaceTextureSizeChanged w,h = " + width + "," + height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                LogUtil.logV(TAG, "onSurfaceTextureUpdated");
            }
        });
    }

    /**
     * A paused preview just resumes. Otherwise pending intervals are dropped and the current
     * mode's interval is added without applying, so the preview plays the uncommitted edit, and
     * playback starts from the seek point or from the start when at the end.
     */
    private void startPreview() {
        if (mPreviewPlayer != null) {
            mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (mPreviewPlayer.getPreviewState() == PreviewPlayer.PreviewState.PAUSED) {
                mPreviewPlayer.resumePreview();
            } else {
                mEditorEditor.cancel();
                mEditorEditor.addInterval(mEditMode.createInterval(this));

                List<IntervalContainer> containers = mEditorEditor.getIntervals();
                TimePointHolder.TimePointBundle bundle = mCurrentTimePointHolder.getCurrentTimePoints();
                long seekPosition = bundle.seek.originalTime.timeUs;

                switch (mEditMode) {
                case TRIM:
                    // In TRIM, when the seek bar is at or one step before the out pointer, playback
                    // restarts from the in point.
                    if (mSeekBar.getProgress() + 1 >= mSelectionBar.getPointerPosition(SelectionBar.POINTER_OUT)) {
                        seekPosition = bundle.in.originalTime.timeUs;
                    }
                    break;
                default:
                    // Outside TRIM, a seek bar at or one step before its maximum restarts from the
                    // start. Progress 1999 of 2000 gives 2000 >= 2000, so playback begins at
                    // bundle.start.
                    if (mSeekBar.getProgress() + 1 >= mSeekBar.getMax()) {
                        seekPosition = bundle.start.originalTime.timeUs;
                    }
                    break;
                }
                // The controls auto-hide CLOSE_MENU_CONTAINER_DELAY ms after playback starts.
                mHandler.postDelayed(mCloseMenuContainer,
                        CLOSE_MENU_CONTAINER_DELAY);

                mFrameToShow = FrameToShow.SEEK;
                mPreviewPlayer.startPreview(containers, mPreviewListener, seekPosition);
            }
        }
    }

    /**
     * Blocks until the player has stopped, then removes queued seek bar ticks so none fires after
     * the stop.
     */
    private void stopPreview() {
        if (mPreviewPlayer != null) {
            mPreviewPlayer.stopPreviewAndWaitUntilStopped();
        }
        mUpDateSeekBarHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
        mUpDateSeekBarHandler.removeMessages(MSG_START_UPDATE_SEEK_BAR);
    }

    private void pausePreview() {
        if (mPreviewPlayer != null) {
            mPreviewPlayer.pausePreview();
        }
    }

    private void setOnClickListenerPreviewSurface() {
        View v = findViewById(android.R.id.content);
        v.setOnTouchListener(mOnTouchListenerBackground);
    }

    /**
     * Sets the listener on every speed item view by the map keys. Passing null removes the
     * listeners before views are rebuilt.
     */
    private void setOnClickListenerSpeed(View.OnClickListener l) {
        int size = mViewSpeedMap.size();

        for (int i = 0; i < size; i++) {
            int id = mViewSpeedMap.keyAt(i);
            findViewById(id).setOnClickListener(l);
        }
    }

    private void setOnClickListenerTrim(View.OnClickListener l) {
       int size = mViewTrimMap.size();

       for (int i = 0; i < size; i++) {
           int id = mViewTrimMap.keyAt(i);
           findViewById(id).setOnClickListener(l);
       }
    }

    /**
     * Preview stops only when another item is chosen. The time objects are rebuilt with the new
     * factor before the indicator is updated, and setDefaultRect stays false, so the pointers keep
     * their positions.
     */
    private void handleSpeedItemClick(View view) {
        if (view != null) {
            if (view != mSpeedCurrentView) {
                stopPreview();
            }

            if (mSpeedCurrentView != null) {
                mSpeedCurrentView.setBackground(null);
            }
            mSpeedCurrentView = view;
            int resId = getSpeedSelectedBackgroundResId(mSpeedCurrentView.getId());
            mSpeedCurrentView.setBackgroundResource(resId);

            updateTimeRelatedObjects(EditMode.SPEED);
            setSpeedIndicatorDrawable();
        }
    }

    /**
     * Applies the item's fixed length, 0 for custom, then moves the highlight and lays out the
     * island menu again.
     */
    private void handleTrimItemClick(View view) {
        if (view != null) {
            if (view != mTrimCurrentView) {
                stopPreview();
            }

            if (mTrimCurrentView != null) {
                mTrimCurrentView.setBackground(null);
            }

           setFixedInterval(mViewTrimMap.get(view.getId()));
           setSelectedItemForTrimMenu(view.getId());
           updateIslandMenuLayout(false);
        }
    }

    /**
     * Hides every trim item whose fixed length exceeds the presentation duration. At 8,000,000 µs
     * the 10 s and 30 s items hide, while custom (0) and 5 s stay visible.
     */
    private void updateTrimElements(long totalPresentationDuration) {
        int size = mViewTrimMap.size();

        for (int i = 0; i < size; i++) {
            int id = mViewTrimMap.keyAt(i);
            long fixedInterval = mViewTrimMap.valueAt(i);

            if (fixedInterval > totalPresentationDuration) {
                findViewById(id).setVisibility(View.GONE);
            } else {
                findViewById(id).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Number of film roll thumbnails that fit the display width. 1080 px over 120 px thumbnails
     * gives 9. A non-positive width gives 0 and avoids dividing by zero.
     */
    private int getThumbnailCount() {
        Resources resources = getResources();
        int selectionBarwidth = LayoutUtil.getDisplayWidth(this);
        int thumbnailWidth = resources.getDimensionPixelSize(R.dimen.film_roll_image_width);

        if (selectionBarwidth <= 0 || thumbnailWidth <= 0) {
            return 0;
        }

        return selectionBarwidth / thumbnailWidth;
    }

    /**
     * 0 unlocks the pointers for a custom range. Any other value locks the in-to-out presentation
     * duration to that many microseconds and puts the selection bar in fixed mode.
     */
    private void setFixedInterval(long fixedInterval) {
        if (fixedInterval == 0) {
            mTimeBarPointerController.unlockInOutPresentationDuration();
            mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.CUSTOM);
        } else {
            mTimeBarPointerController.lockInOutPresentationDuration(fixedInterval);
            mSelectionBar.setIntervalMode(SelectionBar.IntervalMode.FIXED);
        }
    }

    /**
     * Reads a static int field by reflection from the class named in
     * NAVIGATION_BAR_EXTENSIONS_CLASS. Any of the three lookup failures is logged and 0 is
     * returned.
     */
    private static int getSystemUiFlagTransparent() {
        int ret = 0;
        try {
            Class cls = Class.forName(NAVIGATION_BAR_EXTENSIONS_CLASS);
            Field field = cls.getDeclaredField(FLAG_TRANSPARENT_FIELD);
            ret = field.getInt(null);
        } catch (ClassNotFoundException e) {
            LogUtil.logW(TAG, "ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            LogUtil.logW(TAG, "NoSuchFieldException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtil.logW(TAG, "IllegalAccessException: " + e.getMessage());
        }
        return ret;
    }

    /**
     * The layout flags are always set so content lays out under the system bars. Hiding adds the
     * hide-navigation and fullscreen flags, and SYSTEM_UI_FLAG_TRANSPARENT is OR-ed in either way.
     */
    private void setNavibarVisibility(boolean visible) {
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (!visible) {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        visibility |= SYSTEM_UI_FLAG_TRANSPARENT;

        View view = findViewById(android.R.id.content);
        view.setSystemUiVisibility(visibility);
    }

    /**
     * TOP layout: all five actions shown, the custom view removed, and the up arrow enabled. It
     * does nothing until the menu and action bar exist.
     */
    private void setActionbar() {
        if (mMenu != null && mActionBar != null) {
            mMenu.findItem(R.id.action_save).setVisible(true);
            mMenu.findItem(R.id.action_share).setVisible(true);
            mMenu.findItem(R.id.action_undo).setVisible(true);
            mMenu.findItem(R.id.action_redo).setVisible(true);
            mMenu.findItem(R.id.action_reset).setVisible(true);

            mActionBar.setCustomView(null);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(false);
        }
    }

    /**
     * Apply layout for TRIM and SPEED: the actions are hidden and the apply view is shown without
     * an up arrow. The apply view is created only when the bar has no custom view.
     */
    private void setActionbarForApply() {
        if (mMenu != null && mActionBar != null) {
            mMenu.findItem(R.id.action_save).setVisible(false);
            mMenu.findItem(R.id.action_share).setVisible(false);
            mMenu.findItem(R.id.action_undo).setVisible(false);
            mMenu.findItem(R.id.action_redo).setVisible(false);
            mMenu.findItem(R.id.action_reset).setVisible(false);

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

    /**
     * Inflates the apply view into the action bar and sends both its check and cancel buttons to
     * mOnClickListenerApplyMenu.
     */
    private void createApplyMenu() {
        mActionBar.setCustomView(R.layout.apply_menu);
        View view = mActionBar.getCustomView();

        View v = view.findViewById(R.id.editor_check);
        if (v != null) {
            v.setOnClickListener(mOnClickListenerApplyMenu);
        }

        v = view.findViewById(R.id.editor_cancel);
        if (v != null) {
            v.setOnClickListener(mOnClickListenerApplyMenu);
        }
    }

    /**
     * Capture layout: the actions are hidden and the save-photo custom view is shown with the up
     * arrow, which onOptionsItemSelected sends to onBackPressed.
     */
    private void setActionbarForSaveAsPhoto() {
        if (mMenu != null && mActionBar != null) {
            mMenu.findItem(R.id.action_save).setVisible(false);
            mMenu.findItem(R.id.action_share).setVisible(false);
            mMenu.findItem(R.id.action_undo).setVisible(false);
            mMenu.findItem(R.id.action_redo).setVisible(false);
            mMenu.findItem(R.id.action_reset).setVisible(false);

            if (mActionBar.getCustomView() == null) {
                createSaveAsPhotoMenu();
            }
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Inflates the save-photo view. Only its check button gets a listener,
     * mOnClickListenerSaveAsPhotoMenu.
     */
    private void createSaveAsPhotoMenu() {
        mActionBar.setCustomView(R.layout.save_photo_menu);
        View view = mActionBar.getCustomView();

        View v = view.findViewById(R.id.editor_check);
        if (v != null) {
            v.setOnClickListener(mOnClickListenerSaveAsPhotoMenu);
        }
    }

    /**
     * Merges the editor's checkers with this activity's own and sorts them by their natural order.
     * It returns the first one that fails, or null when all pass.
     */
    private ConditionChecker checkIllegalCondition() {
        ConditionChecker errorChecker = null;

        List<ConditionChecker> list = new ArrayList<ConditionChecker>();
        list.addAll(Editor.getConditionCheckers(this, mUri));
        list.addAll(getConditionCheckers());
        Collections.sort(list);

        for (ConditionChecker checker : list) {
            if (!checker.isValid()) {
                errorChecker = checker;
                break;
            }
        }

        return errorChecker;
    }

    /**
     * Returns true when no checker fails. On a failure it records the reason for tracking and
     * shows an error dialog, which sets mErrorDialog.
     */
    private boolean isIllegalCondition() {
        boolean isValidCondition = false;
        LogUtil.logD(TAG, "isIllegalCondition()");
        ConditionChecker errorChecker = checkIllegalCondition();

        if (errorChecker != null) {
            TrackingUtil.setOriginalContentInfo(
                    ConditionCheckerUtil.getErrorMessageForGA(errorChecker), false);
            mErrorDialog = createErrorDialog(
                    ConditionCheckerUtil.getErrorMessageId(errorChecker),
                    errorChecker.getErrorMessageForDebug());
            mErrorDialog.show();
        } else {
            isValidCondition = true;
        }

        return isValidCondition;
    }

    private Collection<ConditionChecker> getConditionCheckers() {
        Collection<ConditionChecker> conditionCheckers =
                new ArrayList<ConditionChecker>();

        IframeChecker iframeChecker = new IframeChecker(4, this, mUri);
        conditionCheckers.add(iframeChecker);
        return conditionCheckers;
    }

    /**
     * The message shown is the resource string only. additionalMessage is only logged. OK and
     * cancel both finish the activity, and dismissal only logs.
     */
    private Dialog createErrorDialog(final int resourceId, final String additionalMessage) {
        LogUtil.logD(TAG, "createErrorDialog() additionalMessage: " + additionalMessage);
        StringBuffer buffer = new StringBuffer();
        buffer.append(getResources().getString(resourceId));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        return builder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.movie_creator_strings_new_application_name_txt)
                .setMessage(buffer.toString())
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LogUtil.logD(TAG, "createErrorDialog#OnDismissListener#onDismiss()");
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.logD(TAG, "createErrorDialog#OnClickListener#onClick()");
                        finish();
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogUtil.logD(TAG, "createErrorDialog#OnCancelListener#onCancel()");
                        finish();
                    }

                })
                .create();
    }

    private static void setIsAnimating(boolean isAnimating) {
        mIsAnimating = isAnimating;
    }

    private static void setIsSaving(boolean isSaving) {
        mIsSaving = isSaving;
    }

    /**
     * Recycles only when neither busy flag is set and the bitmap is not already recycled.
     */
    private void recycleBitmap(final Bitmap bitmap) {
        if (!mIsAnimating && !mIsSaving && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Full-size capture. Rotation 0 or 180 uses width by height, and any other rotation swaps
     * them, so a 1920x1080 video at 90 gives a 1080x1920 bitmap.
     */
    private Bitmap getBitmapFromTextureView() {
        float videoOrientation = Float.parseFloat(
                mEditor.extractMetadata(mUri, Editor.MetaKey.ROTATION));
        Bitmap bitmap;
        if (videoOrientation == 0 || videoOrientation == 180) {
            bitmap = mTextureView.getBitmap(mVideoLongSide, mVideoShortSide);
        } else {
            bitmap = mTextureView.getBitmap(mVideoShortSide, mVideoLongSide);
        }
        return bitmap;
    }

    private Bitmap getBitmapFromTextureViewForAnimation() {
        float videoOrientation = Float.parseFloat(
                mEditor.extractMetadata(mUri, Editor.MetaKey.ROTATION));
        Bitmap bitmap;
        if (videoOrientation == 0 || videoOrientation == 180) {
            bitmap = mTextureView.getBitmap(CAPTURE_ANIMATION_LONG, CAPTURE_ANIMATION_SHORT);
        } else {
            bitmap = mTextureView.getBitmap(CAPTURE_ANIMATION_SHORT, CAPTURE_ANIMATION_LONG);
        }
        return bitmap;
    }

    /**
     * Posts the snackbar update to mHandler. If some activity can take the JPEG share intent, the
     * snackbar button is wired as a one-shot chooser launcher and the snackbar is shown, otherwise
     * it is hidden. The date-taken update below runs at once, before the posted task.
     */
    private void photoSaveFinished() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = createPhotoShareIntent(mShareUri);

                if (canResolveIntent(intent)) {
                    final Button snackbarButton = (Button) findViewById(R.id.share_snackbar_layout)
                            .findViewById(R.id.share_snackbar_button);
                    final String title = getResources().
                            getString(R.string.movie_creator_strings_share_txt);

                    // The click handler removes itself first, so a second tap does not open a
                    // second chooser.
                    snackbarButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbarButton.setOnClickListener(null);
                            TrackingUtil.trackShare();
                            startActivity(Intent.createChooser(intent, title));
                            setShareSnackbarVisibility(View.GONE);
                        }
                    });
                    setShareSnackbarVisibility(View.VISIBLE);
                } else {
                    setShareSnackbarVisibility(View.GONE);
                }
            }
        });
        // A fixed offset of 1 is passed for the image's date-taken update.
        long offset = 1;
        MovieCreatorUtil.updateDateTakenWithOffsetForImage(this, mUri, mShareUri, offset);
    }

    /**
     * True only when the intent and the package manager exist and some activity resolves the
     * intent.
     */
    private boolean canResolveIntent(Intent intent) {
        boolean ret = false;
        PackageManager manager = getPackageManager();
        if (intent != null && manager != null) {
            ComponentName name = intent.resolveActivity(manager);
            if (name != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * The animation distance is the negative snackbar height. Showing cancels a pending auto-hide,
     * skips when both controls are hidden, slides in from -height to 0 if not already shown, and
     * restarts the auto-hide timer. Hiding clears mShareUri and slides out only if it was shown.
     */
    private void setShareSnackbarVisibility(int visibility) {
        LogUtil.logD(TAG, "setShareSnackbarVisibility() visibility: " + visibility);
        int height = getResources().getDimensionPixelSize(R.dimen.share_snackbar_layout_height);
        height = 0 - height;

        // prepare snack bar
        if (visibility == View.VISIBLE) {
            mHandler.removeCallbacks(mCloseRunnable);
            // With the controls hidden the snackbar is not shown, and the flag is cleared so a
            // later hide does not animate.
            if (mControlPanelLayout.getVisibility() != View.VISIBLE
                    && mPlayPauseButtonFrameLayout.getVisibility() != View.VISIBLE) {
                mIsSnackBarVisible = false;
                return;
            }
            if (!mIsSnackBarVisible) {
                // start animation(slide up)
                TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f,
                        height, 0.0f);
                anim.setFillAfter(false);
                anim.setDuration(DURATION_ANIMATION_SNACKBAR_TIME);
                mSnackBarView.setAnimation(anim);
            }
            setShareSnackbarLayoutParams();
            mIsSnackBarVisible = true;
        } else {
            mShareUri = null;
            if (mIsSnackBarVisible) {
                // start animation(slide down)
                TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f,
                        0.0f, height);
                anim.setFillAfter(false);
                anim.setDuration(DURATION_ANIMATION_SNACKBAR_TIME);
                mSnackBarView.setAnimation(anim);
            }
            mIsSnackBarVisible = false;
        }

        mSnackBarView.setVisibility(visibility);

        if (mIsSnackBarVisible) {
            mHandler.postDelayed(mCloseRunnable, DURATION_DISMISS_SNACKBAR_TIME);
        }
    }

    /**
     * Same state changes without animation. It always cancels a pending auto-hide and clears any
     * running animation first.
     */
    private void setShareSnackbarVisibilityImmediately(int visibility) {
        LogUtil.logD(TAG, "setShareSnackbarVisibilityImmediately() visibility: " + visibility);

        mHandler.removeCallbacks(mCloseRunnable);
        mSnackBarView.clearAnimation();
        if (visibility == View.VISIBLE) {
            setShareSnackbarLayoutParams();
            mIsSnackBarVisible = true;
        } else {
            mIsSnackBarVisible = false;
            mShareUri = null;
        }
        mSnackBarView.setVisibility(visibility);
    }

    /**
     * Puts the snackbar just below the action bar and status bar. A 168 px bar plus a frame top of
     * 72 px gives a top margin of 240. The bar height counts as 0 before the action bar is stored.
     */
    private void setShareSnackbarLayoutParams() {
        LogUtil.logD(TAG, "setShareSnackbarLayoutParams()");
        int height = 0;
        if (mActionBar != null) {
            height = mActionBar.getHeight();
        }
        int topMargin = height + getStatusBarHeight();
        ViewGroup.LayoutParams lp = mSnackBarView.getLayoutParams();
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        int left = mlp.leftMargin;
        int right = mlp.rightMargin;
        int bottom = mlp.bottomMargin;
        mlp.setMargins(left, topMargin, right, bottom);
        mSnackBarView.setLayoutParams(mlp);
        LogUtil.logD(TAG, "leftMargin: " + mlp.leftMargin
                        + ", topMargin: " + mlp.topMargin
                        + ", rightMargin: " + mlp.rightMargin
                        + ", bottomMargin: " + mlp.bottomMargin);
    }

    /**
     * Records the failure message for tracking and shows it as a toast on the main thread.
     */
    private void photoSaveFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                String msg = context.getResources().getString(
                        R.string.movie_creator_strings_capture_failed_toast_txt);
                TrackingUtil.setContentInfoForCapture(msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private Intent createPhotoShareIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri.toString()));
        return intent;
    }

    /**
     * Save and reset need a dirty edit. Undo needs more than one history entry, because the
     * default trim is always the first. Redo needs at least one entry.
     */
    private void redrawOptionMenu() {
        setOptionMenuEnabled(R.id.action_save, isDirty());
        setOptionMenuEnabled(R.id.action_reset, isDirty());
        setOptionMenuEnabled(R.id.action_undo, mEditor.getUndoHistorySize() > 1);
        setOptionMenuEnabled(R.id.action_redo, mEditor.getRedoHistorySize() > 0);
    }

    private void setOptionMenuEnabled(int id, boolean enabled) {
        if (mMenu != null) {
            mMenu.findItem(id).setEnabled(enabled);
        }
    }

    /**
     * Calls the single-interval overload for each committed top-level container.
     */
    private void updateOverlayDrawer() {
        List<IntervalContainer>  currentIntervals = mEditor.getIntervals();

        for (IInterval interval : currentIntervals) {
            updateOverlayDrawer(interval);
        }
    }

    /**
     * Moves the seek pointer while playback runs. START and UPDATE reschedule a tick every
     * UPDATE_SEEK_BAR_TIME while playing and not stopped. Otherwise the frame to show is set to
     * NONE, so the last update requests no frame. STOP sets the flag and returns without updating.
     */
    private static class UpDateSeekBarHandler extends Handler {

        /**
         * Weak reference, so a queued message does not keep a finished activity alive. A cleared
         * reference makes handleMessage do nothing.
         */
        WeakReference<EditActivity> mRef;
        /**
         * Set by STOP and cleared by START. It lets a tick already queued end the loop after
         * onPreviewFinished.
         */
        boolean mStopped;

        private UpDateSeekBarHandler(EditActivity editActivity) {
            mRef = new WeakReference<EditActivity>(editActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EditActivity editActivity = mRef.get();
            if (editActivity != null) {
                switch (msg.what) {
                case MSG_START_UPDATE_SEEK_BAR:
                    mStopped = false; // start updating
                    break;

                case MSG_STOP_UPDATE_SEEK_BAR:
                    mStopped = true; // stop updating
                    return;

                case MSG_UPDATE_SEEK_BAR:
                    break;

                default:
                    return;
                }
                if (editActivity.isPreviewPlaying() && !mStopped) { // keep updating while playing
                    sendMessageDelayed(obtainMessage(MSG_UPDATE_SEEK_BAR), UPDATE_SEEK_BAR_TIME);
                } else {
                    editActivity.mFrameToShow = FrameToShow.NONE;
                }
                TimePointHolder.TimePointBundle bundle = editActivity.mCurrentTimePointHolder.getCurrentTimePoints();
                // The reported time is capped at the timeline end. 10,500,000 µs against an end of
                // 10,000,000 µs sets the seek to 10,000,000. In TRIM the second argument is true.
                editActivity.mCurrentTimePointHolder.updateSeekPoint(
                        new IntervalBoundary(
                                Math.min(editActivity.mCurrentSeekTime, bundle.end.originalTime.timeUs),
                                IntervalBoundary.Type.AUDIO_TIME),
                                editActivity.mEditMode == EditMode.TRIM);
            }
        }
    }

    /**
     * Treats the interval as a TrimInterval and draws one overlay per inner speed section that
     * overlaps it. Factor 1 is skipped, 2, 4 and 8 use the matching done drawable, and any other
     * factor is added with a null drawable.
     */
    protected void updateOverlayDrawer(IInterval interval) {
        List<IInterval> overlappingIntervals = ((TrimInterval)interval).getInternalIntervals();
        int inPosition;
        int outPosition;

        // Every call removes all overlays before adding those of this interval.
        mSelectionBar.removeAllOverlayDrawable();
        for (IInterval internalInterval : overlappingIntervals) {
             if (internalInterval instanceof SpeedChangeInterval) {
                 inPosition = getInPositionAfterTrimming(internalInterval, interval);
                 outPosition = getOutPositionAfterTrimming(internalInterval, interval);

                 if (inPosition != -1 && outPosition != -1) {
                     float sp = ((SpeedChangeInterval)internalInterval).getSpeed();

                     if (sp != 1) {
                         Drawable drawable = null;
                         if (sp == 2) {
                             drawable = mSpeedIndicatorDrawableFixed2;
                         } else if (sp == 4) {
                             drawable = mSpeedIndicatorDrawableFixed4;
                         } else if (sp == 8) {
                             drawable = mSpeedIndicatorDrawableFixed8;
                         }
                         mSelectionBar.addOverlayDrawable(inPosition, outPosition, drawable);
                     }
                 }
             }
         }
    }

    /**
     * Bar position of where the speed section starts inside the trim. With trim in 1,000,000 µs,
     * original duration 8,000,000 µs and overlap start 3,000,000 µs: 2,000,000 / 8,000,000 × 2000
     * = 500. Returns -1 when they do not overlap.
     */
    private int getInPositionAfterTrimming(IInterval speedChangeInterval, IInterval trimmingInterval) {
        int inPosition;

        IInterval overlappedInterval = trimmingInterval.getOverlappingInterval(speedChangeInterval);

        if (overlappedInterval != null) {
            long speedChangeInTime = overlappedInterval.getInBoundary().timeUs;
            long trimInTime  = trimmingInterval.getInBoundary().timeUs;
            long trimDuration = trimmingInterval.getOriginalDuration();
            long calcInTime = speedChangeInTime - trimInTime;

            inPosition = (int) (calcInTime / (float) trimDuration * TIME_BAR_MAX);
        } else {
            inPosition = -1;
        }
        return inPosition;
    }

    /**
     * Same scaling for the overlap end. An end of 5,000,000 µs in that trim gives 4,000,000 /
     * 8,000,000 × 2000 = 1000. Returns -1 when they do not overlap.
     */
    private int getOutPositionAfterTrimming(IInterval speedChangeInterval, IInterval trimmingInterval) {
        int outPosition;

        IInterval overlappedInterval = trimmingInterval.getOverlappingInterval(speedChangeInterval);
        if (overlappedInterval != null) {
            long speedChangeOutTime = overlappedInterval.getOutBoundary().timeUs;
            long trimInTime  = trimmingInterval.getInBoundary().timeUs;
            long trimDuration = trimmingInterval.getOriginalDuration();
            long calcOutTime = speedChangeOutTime - trimInTime;

            outPosition = (int)(calcOutTime / (float) trimDuration * TIME_BAR_MAX);
        } else {
            outPosition = -1;
        }
        return outPosition;
    }

    /**
     * In TRIM the in/out time layout is resized and placed only while a pointer is moving. In
     * SPEED the speed menu is placed on every call. Other modes do nothing.
     */
    private void updateIslandMenuLayout(boolean isMovingInOut) {
        if (mEditMode == EditMode.TRIM) {
            if (isMovingInOut) {
                adjustIslandMenuLayoutWidth(mTrimInOutTimeLayout);
                doLayoutIslandMenu(mTrimInOutTimeLayout);
            }
        } else if (mEditMode == EditMode.SPEED) {
            doLayoutIslandMenu(mMenuSpeedLayout);
        }
    }

    /**
     * Sets the width to the pointer span in pixels plus twice the outside margin, clamped between
     * the minimum text width and the display width. On 1080 px with pointers at 500 and 1500 of
     * 2000: 810 - 270 + 2 × 16 = 572.
     */
    private void adjustIslandMenuLayoutWidth(IslandMenuLinearLayout layout) {
        Resources resources = getResources();

        int trimInoutTimeLayoutOutsideMargin = resources
                .getDimensionPixelSize(R.dimen.trim_inout_time_layout_outside_margin);

        int w = LayoutUtil.getDisplayWidth(this);

        int inPointerPercentBasedOnSelectionbar = mSelectionBar.getPointerPosition(SelectionBar.POINTER_IN);
        int outPointerPercentBasedOnSelectionbar = mSelectionBar.getPointerPosition(SelectionBar.POINTER_OUT);

        int inPointerBasedOnSelectionbar = (int) (((float) w) * inPointerPercentBasedOnSelectionbar / mSelectionBar.getMax());
        int outPointerBasedOnSelectionbar = (int) (((float) w) * outPointerPercentBasedOnSelectionbar / mSelectionBar.getMax());

        int ww = outPointerBasedOnSelectionbar - inPointerBasedOnSelectionbar
                        + trimInoutTimeLayoutOutsideMargin * 2;

        int fixedMinWidth = getTrimInOutTimeLayoutMinWidth();
        if (ww < fixedMinWidth) {
            ww = fixedMinWidth;
        } else if (ww > w) {
            ww = w; // same as MATCH_PARENT
        }

        final ViewGroup.LayoutParams lp = layout.getLayoutParams();
        lp.width = ww;
    }

    /**
     * Converts both pointer positions to pixels across the display width, mirrors them as w - x in
     * RTL, and lets the layout place itself between 0 and the display metrics width. In RTL on
     * 1080 px, an in pointer at 270 becomes 810.
     */
    private void doLayoutIslandMenu(IslandMenuLinearLayout layout) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int w = LayoutUtil.getDisplayWidth(this);

        int inPointerPercentBasedOnSelectionbar = mSelectionBar.getPointerPosition(SelectionBar.POINTER_IN);
        int outPointerPercentBasedOnSelectionbar = mSelectionBar.getPointerPosition(SelectionBar.POINTER_OUT);

        int inPointerBasedOnSelectionbarinLandscape = (int) (((float)w) * inPointerPercentBasedOnSelectionbar / mSelectionBar.getMax());
        int outPointerBasedOnSelectionbarinLandscape = (int) (((float)w) * outPointerPercentBasedOnSelectionbar / mSelectionBar.getMax());

        int inPointerBasedOnMainLayoutInLandscape;
        int outPointerBasedOnMainLayoutInLandscape;

        if (!isRtl()) {
            inPointerBasedOnMainLayoutInLandscape = inPointerBasedOnSelectionbarinLandscape;
            outPointerBasedOnMainLayoutInLandscape = outPointerBasedOnSelectionbarinLandscape;
        } else {
            inPointerBasedOnMainLayoutInLandscape = w - inPointerBasedOnSelectionbarinLandscape;
            outPointerBasedOnMainLayoutInLandscape = w - outPointerBasedOnSelectionbarinLandscape;
        }

        int maxRight = displayMetrics.widthPixels;

        layout.doLayoutIslandMenu(inPointerBasedOnMainLayoutInLandscape,
                outPointerBasedOnMainLayoutInLandscape, 0, maxRight);
    }

    /**
     * Minimum width is the fixed dimension plus the drawn width of the in, out and interval texts,
     * each measured at its own text size.
     */
    private int getTrimInOutTimeLayoutMinWidth() {
        Resources resources = getResources();
        int fixedMinWidth = resources.getDimensionPixelSize(R.dimen.trim_inout_time_layout_fixed_minWidth);

        Paint paint = new Paint();
        TextView[] textViews = new TextView[] { mTrimInTime, mTrimOutTime, mTrimIntervalTime };
        for (TextView tv : textViews) {
            paint.setTextSize(tv.getTextSize());
            float textWidth = paint.measureText(tv.getText().toString());

            fixedMinWidth += textWidth;
        }

        return fixedMinWidth;
    }

    private void startAnimation(int resId, View target) {
        Animation anim = AnimationUtils.loadAnimation(this, resId);
        target.setAnimation(anim);
    }

    /**
     * True only when a player exists and reports PLAYING. Paused and stopped both count as not
     * playing.
     */
    private boolean isPreviewPlaying() {
        boolean ret = false;
        if (mPreviewPlayer != null) {
            if (mPreviewPlayer.getPreviewState()
                    == PreviewPlayer.PreviewState.PLAYING) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Playing schedules the control auto-hide. Paused or stopped cancels it, so the controls stay
     * visible.
     */
    private void setPlayingStatusForPlayPauseButton(boolean playing) {
        if (playing) {
            mPlayPauseButton.setPlaying(true);
            mHandler.postDelayed(mCloseMenuContainer, CLOSE_MENU_CONTAINER_DELAY);
        } else {
            mPlayPauseButton.setPausing(true);
            mHandler.removeCallbacks(mCloseMenuContainer);
        }
    }

    private void updateTimeRelatedObjects(EditMode mode) {
        updateTimeRelatedObjects(mode, false);
    }

    private void updateTimeRelatedObjects(EditMode mode, boolean setDefaultRect) {
        updateTimeRelatedObjects(mode, setDefaultRect, false);
    }

    /**
     * Builds the time converter and holder for the mode, copying in, out and seek from the old
     * holder when one exists. It registers the text controller, interval factory and frame
     * listener, resets the pointer controller, refreshes the film roll for start to end, and hides
     * trim items longer than the clip.
     */
    private void updateTimeRelatedObjects(EditMode mode, boolean setDefaultRect,
            boolean movedToTimeBarTop) {
        LogUtil.logD(TAG, "updateTimeRelatedObjects() called, mode=" + mode
                + ", setDefaultRect=" + setDefaultRect);
        TimePointHolder newTimePointHolder;
        TimeConverter timeConverter;
        boolean keepSeekPointInsideTrimInterval = false;
        switch (mode) {
        case TRIM:
            TrimmingAdaptiveTimeConverter trimmingTimeConverter =
                    new TrimmingAdaptiveTimeConverter(mEditor, mIntervalBoundaryCreatorForTrim);
            timeConverter = trimmingTimeConverter;
            if (mCurrentTimePointHolder == null) {
                newTimePointHolder = new AdaptiveTimePointHolder(trimmingTimeConverter);
            } else {
                TimePointHolder.TimePointBundle bundle =
                        mCurrentTimePointHolder.getCurrentTimePoints();
                newTimePointHolder = new AdaptiveTimePointHolder(
                        trimmingTimeConverter, bundle.in.originalTime,
                        bundle.out.originalTime, bundle.seek.originalTime
                        );
            }
            // Only TRIM asks the pointer controller to keep the seek point between the in and out
            // pointers.
            keepSeekPointInsideTrimInterval = true;
            break;
        case SPEED:
            // SPEED needs mSpeedCurrentView to be set. setMode and handleSpeedItemClick assign it
            // before they get here.
            Float currentSpeedValue = mViewSpeedMap.get(mSpeedCurrentView.getId());
            SpeedChangeAdaptiveTimeConverter speedChangeTimeConverter =
                                new SpeedChangeAdaptiveTimeConverter(
                                        mEditor, mIntervalBoundaryCreator, currentSpeedValue);
            timeConverter = speedChangeTimeConverter;
            if (mCurrentTimePointHolder == null) {
                newTimePointHolder = new AdaptiveTimePointHolder(speedChangeTimeConverter);
            } else {
                TimePointHolder.TimePointBundle bundle =
                        mCurrentTimePointHolder.getCurrentTimePoints();
                newTimePointHolder = new AdaptiveTimePointHolder(
                        speedChangeTimeConverter,
                        bundle.in.originalTime,
                        bundle.out.originalTime,
                        bundle.seek.originalTime
                        );
            }
            break;
        case TOP:
        case SCREENSHOT:
        default:
            timeConverter = new TimeConverter(mEditor.getIntervals(), mIntervalBoundaryCreator);
            newTimePointHolder = new StaticTimePointHolder(timeConverter);

            if (mCurrentTimePointHolder != null) {
                TimePointHolder.TimePointBundle oldBundle = mCurrentTimePointHolder.getCurrentTimePoints();
                TimePointHolder.TimePointBundle newBundle = newTimePointHolder.getCurrentTimePoints();
                // The seek point is copied from the previous holder, or set to the new timeline's
                // start when coming back from another mode or after undo, redo or reset.
                newTimePointHolder.updateSeekPoint(movedToTimeBarTop ? newBundle.start.originalTime
                        : oldBundle.seek.originalTime, true);
            }
            break;
        }

        mCurrentTimePointHolder = newTimePointHolder;

        mTimeTextController.considerInOutAsAPresentationDuration(mode == EditMode.TRIM);

        newTimePointHolder.registerUpdateListener(mTimeTextController);
        newTimePointHolder.registerUpdateListener(mIntervalFactory);
        newTimePointHolder.registerUpdateListener(mTimePointUpdateListener);

        // The default rectangle places the in and out pointers at 15% and 85%. Otherwise the
        // controller keeps positions taken from the holder.
        if (setDefaultRect) {
            mTimeBarPointerController.resetWithInOutPositionPercent(
                    newTimePointHolder, mEditor.getIntervals(),
                    keepSeekPointInsideTrimInterval,
                    mIntervalBoundaryCreator,
                    DEFAULT_TRIM_IN_POSITION_PERCENT,
                    DEFAULT_TRIM_OUT_POSITION_PERCENT
                    );
        } else {
            mTimeBarPointerController.reset(newTimePointHolder, mEditor.getIntervals(),
                    keepSeekPointInsideTrimInterval, mIntervalBoundaryCreator);
        }

        TimePointHolder.TimePointBundle bundle = newTimePointHolder.getCurrentTimePoints();
        long startTime = bundle.start.originalTime.timeUs;
        long endTime = bundle.end.originalTime.timeUs;
        final int thumbnailCount = getThumbnailCount();
        if (mFilmRollAdapter == null) {
            createFilmRollAdapter(startTime, endTime, thumbnailCount);
        } else {
            mFilmRollAdapter.updateThumbnails(startTime, endTime, thumbnailCount);
        }
        updateTrimElements(timeConverter.getPresentationDuration());
    }

    /**
     * Thumbnails come from the editor: the first and middle positions use the previous sync frame
     * and the last uses the closest sync frame.
     */
    private void createFilmRollAdapter(long startTime, long endTime, int thumbnailCount) {
        FilmRollAdapter.DataSource dataSource = new FilmRollAdapter.DataSource() {
            @Override
            public Bitmap getFrameAtTime(long timeUs, FilmRollAdapter.FilmPosition position) {
                Editor.GetFrameOption option;
                switch (position) {
                case FIRST:
                case INTERMEDIATE:
                    option = Editor.GetFrameOption.PREVIOUS_SYNC;
                    break;
                case LAST:
                default:
                    option = Editor.GetFrameOption.CLOSEST_SYNC;
                    break;
                }
                return mEditor.getFrameAtTime(timeUs, option);
            }
        };
        mFilmRollAdapter = new FilmRollAdapter(this, dataSource, startTime, endTime, thumbnailCount);
        mSelectionBar.setAdapter(mFilmRollAdapter);
    }

    /**
     * Sets the screen-on flag on the UI thread, so save callbacks can call it.
     */
    private void lockScreen() {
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
     * FLAG_KEEP_SCREEN_ON keeps the display awake during playback and saving.
     */
    private void setWakelock(boolean wakeLockOn) {
        if (wakeLockOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Closes the progress dialog if it is showing and finishes, both on the UI thread.
     */
    private void dismissAndFinishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                finish();
            }
        });
    }

    /**
     * With fewer than two visible trim items the trim menu is hidden whatever is asked. Otherwise
     * it shows or hides, with a fade when animate is true.
     */
    private void setVisibilityTrimMenu(int visibility, boolean animate) {
        if (getEnabledTrimItemCount() < 2) {
            mMenuTrimLayout.setVisibility(View.GONE);
        } else {
            if (animate) {
                int animId = visibility == View.VISIBLE ? R.anim.fadein : R.anim.fadeout;
                startAnimation(animId, mMenuTrimLayout);
                mMenuTrimLayout.setVisibility(visibility);
            } else {
                mMenuTrimLayout.setVisibility(visibility);
            }
        }
    }

    /**
     * Reads the direction from the current configuration. onResume's mIsRtl comes from LayoutUtil
     * instead.
     */
    private boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * SparseIntArray.get returns 0 for an id that is not in the map.
     */
    private int getSpeedSelectedBackgroundResId(int viewId) {
        int resId;
        if (!isRtl()) {
            resId = mViewSpeedSelectedBackgroundMap.get(viewId);
        } else {
            resId = mViewSpeedSelectedBackgroundMapBiDi.get(viewId);
        }
        return resId;
    }

    /**
     * Action bar operations. Each stops the preview before it changes the editor or the screen.
     */
    private class OptionMenuHandler {

        /**
         * Ignored while the progress dialog is showing. It keeps the screen on, saves with
         * progress, copies date-taken and location onto the result, and finishes on success.
         * Failure shows a toast and finishes. A cancel leaves the user editing.
         */
        public void save() {
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                lockScreen();

                stopPreview();

                if (mProgressDialog == null) {
                    mProgressDialog = createSaveProgressDialog();
                }
                mProgressDialog.show();
                mProgressDialog.setProgress(0);

                final String outputFilePath = generateOutputFilePath();
                mEditor.saveToFile(outputFilePath, new Editor.SaveProgressListener() {
                    @Override
                    public void onSaveProgress(final int percent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.setProgress(percent);
                            }
                        });
                    }

                    @Override
                    public void onSaveFailed(String errorMessage) {
                        LogUtil.logD(TAG, "Save failed");
                        unlockScreen();
                        showSaveFailedToast();
                        long durationSrc = Long.parseLong(
                                mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION));
                        TrackingUtil.setContentInfo(durationSrc, errorMessage, false, false);
                        dismissAndFinishOnUiThread();
                    }

                    @Override
                    public void onSaveCompleted(Uri resultUri) {
                        LogUtil.logD(TAG, "saved: " + resultUri.toString());
                        SavePathGenerator gen = new SavePathGenerator();
                        long timeStampOffset = computeTimeStampOffset(
                                gen, querySourceFilePath(), outputFilePath);
                        MovieCreatorUtil.updateDateTakenWithOffset(
                                EditActivity.this, mUri, resultUri, timeStampOffset);
                        MovieCreatorUtil.updateGeotag(EditActivity.this, mUri, resultUri);
                        long durationSrc = Long.parseLong(
                                mEditor.extractMetadata(mUri, Editor.MetaKey.DURATION));
                        long durationDst = MovieCreatorUtil.
                                getDurationFromUri(EditActivity.this, resultUri);
                        TrackingUtil.setContentInfo(
                                durationSrc, durationDst, false, false);
                        dismissAndFinishOnUiThread();
                    }

                    @Override
                    public void onSaveCanceled() {
                        LogUtil.logD(TAG, "Save canceled");
                        unlockScreen();
                        showSaveCanceledToast();
                    }
                });
            }
        }

        /**
         * A dirty edit must be saved first, so the confirm dialog is shown. An unchanged video
         * finishes the activity and shares the original Uri.
         */
        public void share() {
            if (isDirty()) {
                if (mShareConfirmationDialog == null) {
                    mShareConfirmationDialog = createShareConfirmationDialog();
                }
                mShareConfirmationDialog.show();
            } else {
                finish();
                showShareDialog(mUri);
            }
        }

        public void undo() {
            stopPreview();
            mEditor.undo();

            redrawUI();
            TrackingUtil.trackUndo();
        }

        public void redo() {
            stopPreview();
            mEditor.redo();

            redrawUI();
            TrackingUtil.trackRedo();
        }

        /**
         * Clears and redraws the overlays, rebuilds the time objects with the seek point moved to
         * the start, and refreshes the menu state.
         */
        private void redrawUI() {
            // Delete overlay.
            mSelectionBar.removeAllOverlayDrawable();

            updateOverlayDrawer();
            updateTimeRelatedObjects(mEditMode, false, true);
            redrawOptionMenu();
        }

        /**
         * Nothing changes until the user confirms the reset dialog.
         */
        public void reset() {
            stopPreview();

            createResetDialog();
        }

    }

    /**
     * Each mode carries a strategy. onBackPressed returns true when the mode handled the back
     * press, and createInterval gives the interval to preview or apply, or null when the mode
     * edits nothing.
     */
    private enum EditMode {
        TOP(new EditStrategy() {
            @Override
            public boolean onBackPressed(EditActivity activity) {
                return false;
            }

            @Override
            public IInterval createInterval(EditActivity activity) {
                return null;
            }
        }),
        TRIM(new EditStrategy() {
            @Override
            public boolean onBackPressed(EditActivity activity) {
                // Drops the uncommitted preview interval before returning to TOP, so leaving a
                // mode never commits it.
                activity.mEditorEditor.cancel();
                activity.setMode(EditMode.TOP);
                return true;
            }

            @Override
            public IInterval createInterval(EditActivity activity) {
                return activity.mIntervalFactory.createTrimInterval();
            }
        }),
        SPEED(new EditStrategy() {
            @Override
            public boolean onBackPressed(EditActivity activity) {
                activity.mEditorEditor.cancel();
                activity.setMode(EditMode.TOP);
                return true;
            }

            @Override
            public IInterval createInterval(EditActivity activity) {
                // Uses the factor of the selected speed item, or 1 when no item is selected or its
                // id is not in the map.
                Float speed = null;
                if (activity.mSpeedCurrentView != null) {
                    speed = activity.mViewSpeedMap.get(activity.mSpeedCurrentView.getId());
                }
                if (speed == null) {
                    speed = Float.valueOf(1f);
                }
                return activity.mIntervalFactory.createSmoothSpeedChangeInterval(speed);
            }
        }),
        SCREENSHOT(new EditStrategy() {
            @Override
            public boolean onBackPressed(EditActivity activity) {
                // Always consumes the back press. It returns to TOP only after the capture save
                // and the capture animation have both finished.
                if (!mIsAnimating && !mIsSaving) {
                    activity.setMode(EditMode.TOP);
                }
                return true;
            }

            @Override
            public IInterval createInterval(EditActivity activity) {
                return null;
            }
        });

        private final EditStrategy mStrategy;
        EditMode(EditStrategy strategy) {
            mStrategy = strategy;
        }

        public boolean onBackPressed(EditActivity activity) {
            return mStrategy.onBackPressed(activity);
        }

        public IInterval createInterval(EditActivity activity) {
            return mStrategy.createInterval(activity);
        }

        private interface EditStrategy {
            boolean onBackPressed(EditActivity activity);
            IInterval createInterval(EditActivity activity);
        }
    }

    /**
     * Chooses the seek, in or out original time to display and whether showFrameAt uses strict
     * mode. NONE returns null, and mTimePointUpdateListener then requests no frame.
     */
    private enum FrameToShow {
        SEEK(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle) {
                return bundle.seek.originalTime;
            }
        }, false),
        SEEK_STRICT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle) {
                return bundle.seek.originalTime;
            }
        }, true),
        IN(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle) {
                return bundle.in.originalTime;
            }
        }, false),
        IN_STRICT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle) {
                return bundle.in.originalTime;
            }
        }, true),
        OUT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle) {
                return bundle.out.originalTime;
            }
        }, false),
        OUT_STRICT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle) {
                return bundle.out.originalTime;
            }
        }, true),
        NONE(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle) {
                return null;
            }
        }, false);

        private ShowStrategy mStrategy;
        private boolean mStrictMode;

        FrameToShow(ShowStrategy strategy, boolean strictMode) {
            mStrategy = strategy;
            mStrictMode = strictMode;
        }

        private IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle) {
            return mStrategy.getIntervalBoundary(bundle);
        }

        private boolean useStrictMode() {
            return mStrictMode;
        }

        private interface ShowStrategy {
            IntervalBoundary getIntervalBoundary(TimePointHolder.TimePointBundle bundle);
        }
    }

    /**
     * Offset from the save counters in the two paths. A negative output counter gives 1, a missing
     * or not smaller source counter gives output + 1, otherwise the difference. Source 2 and
     * output 5 give 3. Source -1 and output 0 give 1. Source 4 and output 3 give 4.
     */
    static long computeTimeStampOffset(
            SavePathGenerator gen, String sourceFilePath, String outputFilePath) {
        int sourceCounter = gen.getCounterFromMovieCreatorSavePath(sourceFilePath);
        int outputCounter = gen.getCounterFromMovieCreatorSavePath(outputFilePath);

        final long defaultOffset = 1;
        if (outputCounter < 0) {
            return defaultOffset;
        } else if (sourceCounter < 0 || sourceCounter >= outputCounter) {
            return outputCounter + 1;
        } else {
            return outputCounter - sourceCounter;
        }
    }

    /**
     * The top of the decor view's visible display frame, used as the status bar height.
     */
    private int getStatusBarHeight() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Entering multi-window mode opens MultiWindowCoverActivity. onResume does the same when the
     * activity resumes in that mode.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (isInMultiWindowMode) {
            MultiWindowCoverActivity.startActivity(this);
        }
    }

    /**
     * Applies the navigation bar margins to the control panel and the snackbar. Each view is
     * skipped until initializeViews has created it.
     */
    private void setMarginForNavigationBar() {
        if (mControlPanelLayout != null) {
            LayoutUtil.setMarginForNavigationBar(this, mControlPanelLayout);
        }
        if (mSnackBarView != null) {
            LayoutUtil.setMarginForNavigationBar(this, mSnackBarView);
        }
    }
}
