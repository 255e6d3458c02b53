/*
 * Lets the user mark sections of one video that should play slowly, preview the result and save it
 * as a new file. onCreate resolves the video's content URI from the launching intent. It then
 * either sends the user to PermissionCheckActivity or runs the file check and builds the Editor
 * with a trim interval that spans the whole clip. onResume attaches a TextureView preview and
 * builds the time-point holder that the time bars, time texts, IntervalFactory and frame-preview
 * listener all observe. Pointer drags stop playback and set mFrameToShow and mCurrentSelectionId,
 * which decide which frame the preview redraws. Play and save both turn the factory's sections
 * into SmoothSpeedChangeInterval objects at speed 4. mIsCheckingPermission makes the lifecycle
 * callbacks return early until the permission result arrives, and a non-null mErrorDialog makes
 * onResume and onPause return before their main work.
 */
package com.velnenor.moviecreator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.moviecreator.SdRemovalReceiver.SdRemovalListener;
import com.velnenor.moviecreator.TimeBarPointerController.PointerType;
import com.velnenor.moviecreator.TimeBarPointerController.UserOperationListener;
import com.velnenor.moviecreator.TimeConverter.BoundaryType;
import com.velnenor.moviecreator.TimeConverter.IntervalBoundaryCreator;
import com.velnenor.moviecreator.TimePointHolder.InOut;
import com.velnenor.moviecreator.TimePointHolder.TimePointBundle;
import com.velnenor.moviecreator.TimePointHolder.UpdateListener;
import com.velnenor.moviecreator.checker.ConditionChecker;
import com.velnenor.moviecreator.checker.FileAvailableChecker;
import com.velnenor.moviecreator.checker.IframeChecker;
import com.velnenor.moviecreator.checker.PathChecker;
import com.velnenor.moviecreator.checker.PermissionCheckActivity;
import com.velnenor.moviecreator.checker.PermissionChecker;
import com.velnenor.moviecreator.editor.Editor;
import com.velnenor.moviecreator.editor.Editor.MetaKey;
import com.velnenor.moviecreator.editor.SmoothSpeedChangeInterval;
import com.velnenor.moviecreator.editor.TrimInterval;
import com.velnenor.moviecreator.gatracking.TrackedActivity;
import com.velnenor.moviecreator.gatracking.TrackingUtil;
import com.velnenor.moviecreator.interval.IntervalBoundary;
import com.velnenor.moviecreator.interval.IntervalContainer;
import com.velnenor.moviecreator.player.PreviewPlayer;
import com.velnenor.moviecreator.player.PreviewPlayer.PreviewListener;
import com.velnenor.moviecreator.player.PreviewPlayer.PreviewState;
import com.velnenor.moviecreator.ui.ArcTimeBar;
import com.velnenor.moviecreator.ui.SelectionBar;
import com.velnenor.moviecreator.util.LayoutUtil;
import com.velnenor.moviecreator.util.LogUtil;
import com.velnenor.moviecreator.util.MovieCreatorUtil;
import com.velnenor.moviecreator.util.StorageUtil;
import com.velnenor.moviecreator.util.UriConverter;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An Activity to edit Time-Shift Video.
 */
public class TimeShiftVideoEditorActivity extends TrackedActivity {
    private static final String TAG = "[TimeShiftVideo][" +
            TimeShiftVideoEditorActivity.class.getSimpleName() + "]";

    /**
     * Default slow section used for a freshly built holder, given as percentages of the time bar
     * length: from 20% to 80%.
     */
    private static final int DEFAULT_SLOW_IN_POSITION_PERCENT = 20;
    private static final int DEFAULT_SLOW_OUT_POSITION_PERCENT = 80;
    /**
     * Polling period of the seek handler while playback runs, so the seek point is refreshed about
     * four times a second.
     */
    private static final int UPDATE_SEEK_BAR_TIME = 250; //[msec]
    /**
     * Message codes handled by UpDateSeekBarHandler: UPDATE polls once, START clears the stop flag
     * and polls, STOP sets the flag and does nothing else.
     */
    private static final int MSG_UPDATE_SEEK_BAR = 0;
    private static final int MSG_START_UPDATE_SEEK_BAR = 1;
    private static final int MSG_STOP_UPDATE_SEEK_BAR = 2;
    /**
     * Prefix joined with the package name to build the URI that opens this app's system details
     * screen when the user chooses to fix permissions there.
     */
    private static final String EXTRA_PREFIX_PACKAGE_URI = "package:";
    /**
     * Request code that onActivityResult matches to recognise results from
     * PermissionCheckActivity.
     */
    private static final int REQUEST_CODE_PERMISSIONCHECK = 1;
    /**
     * Both the seek bar and the arc time bar get this maximum, so positions are resolved in 2000
     * steps. startPreview compares progress + 1 against it to detect that the seek pointer sits at
     * the end.
     */
    private static final int TIME_BAR_MAX = 2000;
    /**
     * Created at field initialisation and kept for the activity's whole life. It holds only a weak
     * reference back to the activity.
     */
    private final UpDateSeekBarHandler mUpDateSeekBarHandler = new UpDateSeekBarHandler(this);
    /**
     * Latest playback position in original-time microseconds, written by onPreviewProgress and
     * read by the handler on each poll.
     */
    private long mCurrentSeekTime = 0;

    private SystemUiVisibilityWrapper mSystemUiVisibilityWrapper;
    /**
     * Once set, onResume and onPause skip their work and onStop only dismisses it. showErrorDialog
     * shows nothing new while it is non-null, so the first error shown is the one the user sees.
     */
    private Dialog mErrorDialog = null;
    /**
     * Cleared by the dialog's own dismiss listener, so every back press after a dismissal builds a
     * fresh dialog.
     */
    private AlertDialog mSaveConfirmDialog = null;
    /**
     * Built lazily on the first save that has sections and then reused by later saves.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Chooses which boundary the preview shows when time points change while playback is not
     * running, and whether showFrameAt is asked for strict positioning. The two strict values look
     * up the in or out point of the section whose id is in mCurrentSelectionId.
     */
    private enum FrameToShow {
        SEEK(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointBundle timePoint, long sectionId) {
                // The seek point does not depend on a section, so sectionId is ignored here.
                return timePoint.seek.originalTime;
            }
        }, false),
        IN_STRICT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointBundle timePoint, long sectionId) {
                // A missing pair, for example when the id is -1 because no section is selected,
                // yields null rather than a lookup failure.
                InOut inOut = timePoint.inOutMap.get(sectionId);
                return inOut == null ? null : inOut.in.originalTime;
            }
        }, true),
        OUT_STRICT(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointBundle timePoint, long sectionId) {
                InOut inOut = timePoint.inOutMap.get(sectionId);
                return inOut == null ? null : inOut.out.originalTime;
            }
        }, true),
        /**
         * Set by the seek handler when polling ends. With no section selected,
         * mTimePointUpdateListener then skips showFrameAt, so the last played frame stays on
         * screen.
         */
        NONE(new ShowStrategy() {
            @Override
            public IntervalBoundary getIntervalBoundary(TimePointBundle timePoint, long sectionId) {
                return null;
            }
        }, false);

        private interface ShowStrategy {
            IntervalBoundary getIntervalBoundary(TimePointBundle timePoint, long sectionId);
        }

        /**
         * Set once per constant by the constructor. getIntervalBoundary and useStrictMode only
         * read them.
         */
        private ShowStrategy mStrategy;
        private boolean mStrictMode;

        private FrameToShow(ShowStrategy strategy, boolean strictMode) {
            mStrategy = strategy;
            mStrictMode = strictMode;
        }

        private IntervalBoundary getIntervalBoundary(TimePointBundle
                timePoint, long sectionId) {
            return mStrategy.getIntervalBoundary(timePoint, sectionId);
        }

        private boolean useStrictMode() {
            return mStrictMode;
        }
    }

    /**
     * Starts at SEEK so the first time-point update draws the frame at the seek position.
     */
    private FrameToShow mFrameToShow = FrameToShow.SEEK;
    /**
     * True only from the end of onResume until onPause. dispatchTouchEvent drops all touches while
     * it is false, and onConfigurationChanged uses it to decide whether to rebuild the time
     * objects at once or defer the rebuild.
     */
    private boolean mIsResumed = false;
    /**
     * Records that a configuration change arrived while the activity was not resumed, so the next
     * onResume rebuilds the holder and the time bars.
     */
    private boolean mConfigChangeResumed = false;
    /**
     * True while PermissionCheckActivity is running. Every lifecycle override returns early while
     * it is set, because the views and the Editor do not exist yet.
     */
    private boolean mIsCheckingPermission = false;
    /**
     * Lets onDestroy unregister the screen-off receiver only if onCreate actually registered it.
     * onCreate returns before registering when the first file check fails or the URI is missing.
     */
    private boolean mIsScreenReceiverRegistered = false;

    private Editor mEditor;
    /**
     * Edit session on mEditor. The applied state holds the baseline trim interval, while
     * startPreview adds slow intervals only to read the resulting list and then cancels them.
     */
    private Editor.EditorEditor mEditorEditor;
    private PreviewPlayer mPreviewPlayer;
    private KeyguardManager mKeyguardManager;

    private Uri mUri;
    private Surface mSurface;
    private AudioManager mAudioManager;

    private View mControlParentView;
    private View mControlPanelLayout;
    private View mPlayButton;
    private View mPauseButton;
    private View mDoneButton;
    private ArcTimeBar mArcTimeBar;
    private SeekBar mSeekBar;


    private TextView mSeekPositionText;
    private TextView mDurationText;

    private SdRemovalReceiver mSdRemovalReceiver;

    private TextureView mTextureView;

    /**
     * Polls the playback position on the main looper while the preview plays and moves the seek
     * point to it. The weak reference lets a destroyed activity be collected while messages are
     * still queued. In that case the message is dropped.
     */
    private static class UpDateSeekBarHandler extends Handler {
        /**
         * Set by STOP and cleared by START. While set, a queued UPDATE does not repost itself.
         */
        boolean mStopped;

        WeakReference<TimeShiftVideoEditorActivity> mRef;

        private UpDateSeekBarHandler(TimeShiftVideoEditorActivity activity) {
            mRef = new WeakReference<TimeShiftVideoEditorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TimeShiftVideoEditorActivity activity = mRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_SEEK_BAR:
                    break;
                case MSG_START_UPDATE_SEEK_BAR:
                    mStopped = false;
                    break;
                case MSG_STOP_UPDATE_SEEK_BAR:
                    mStopped = true;
                    return;
                default:
                    return;
            }

            // Reposts itself every 250 ms while the play button is hidden, which means playback is
            // running. Once playback ends or STOP has arrived, it switches the frame mode to NONE
            // so the final seek update does not redraw a frame.
            if (!activity.mPlayButton.isShown() && !mStopped) {
                sendMessageDelayed(obtainMessage(MSG_UPDATE_SEEK_BAR), UPDATE_SEEK_BAR_TIME);
            } else {
                activity.mFrameToShow = FrameToShow.NONE;
            }

            // Clamps the polled time to the end point. For example, a position of 10,050,000 µs
            // with an end at 10,000,000 µs sets the seek point to 10,000,000 µs.
            TimePointBundle timePoint = activity.mCurrentTimePointHolder.getCurrentTimePoints();
            activity.mCurrentTimePointHolder.updateSeekPoint(
                    new IntervalBoundary(Math.min(activity.mCurrentSeekTime,
                            timePoint.end.originalTime.timeUs),
                            IntervalBoundary.Type.AUDIO_TIME),
                    false);
        }
    }

    /**
     * When the screen turns off while the activity is shown over the lock screen, it clears that
     * state and finishes, so the editor does not stay reachable above the keyguard.
     */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && mIsDisplayOverScreen) {
                mIsDisplayOverScreen = false;
                finish();
            }
        }
    };

    /**
     * The play and pause buttons share one toggle that follows the player's state rather than
     * which button was tapped. Done records the save event and starts saving.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.done_button:
                    LogUtil.logD(TAG, "mOnClickListener#onClick() R.id.done_button");
                    TrackingUtil.trackSave(true);
                    save();
                    break;
                case R.id.play_button:
                case R.id.pause_button:
                    LogUtil.logD(TAG, "mOnClickListener#onClick() R.id.play_button or "
                            + "pause_button");
                    if (isPreviewPlaying()) {
                        pausePreview();
                    } else {
                        startPreview();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A tap down on the background fades the controls in or out, depending on whether they are
     * currently visible, and re-applies the immersive system UI flags. Returning false leaves the
     * event unconsumed.
     */
    private View.OnTouchListener mOnTouchListenerBackground = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.performClick();
                boolean isSetVisible = mControlParentView.getVisibility()
                        != View.VISIBLE;
                startAnimation(isSetVisible ? R.anim.fadein : R.anim.fadeout, mControlParentView);
                mControlParentView.setVisibility(isSetVisible ? View.VISIBLE : View.GONE);
                setSystemUiVisibility();
            }
            return false;
        }
    };

    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY in onStart and unregistered in onStop. It pauses
     * whenever the "state" extra is 0 or missing, because 0 is also the default passed to
     * getIntExtra.
     */
    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("state", 0) == 0) {
                pausePreview();
            }
        }
    };

    /**
     * Focus is requested in onResume and startPreview and abandoned in onPause. Permanent and
     * transient losses pause the preview, while a duck-only loss keeps it playing.
     */
    private final OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // pause preview
                    pausePreview();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // pause preview
                    pausePreview();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                default:
                    // Do nothing here
                    break;
            }
        }
    };

    /**
     * Maps a stepless original time to a boundary of an actual sample, as found by the editor. A
     * NullPointerException during the lookup, such as after initializeViewData has released and
     * nulled mEditor, shows the error dialog and returns null.
     */
    private IntervalBoundaryCreator mIntervalBoundaryCreator = new IntervalBoundaryCreator() {
        @Override
        public IntervalBoundary createBoundary(long steplessOriginalTime, BoundaryType type) {
            IntervalBoundary boundary = null;
            try {
                boundary = mEditor.searchSampleTime(steplessOriginalTime);
            } catch (NullPointerException e) {
                showErrorDialog();
            }
            return boundary;
        }
    };

    /**
     * Registered as a holder listener. It tracks the slow sections and later turns them into
     * SmoothSpeedChangeInterval objects for preview and save.
     */
    private IntervalFactory mIntervalFactory;

    /**
     * Replaced on every call to updateTimeRelatedObjects. Other code must read it through this
     * field and not keep an older reference.
     */
    private TimePointHolder mCurrentTimePointHolder;
    private TimeBarPointerController mTimeBarPointerController;
    private TimeTextController mTimeTextController;

    /**
     * Redraws the preview frame after time points change, but only while the player is not
     * playing, so user drags do not fight the running playback. A frame is drawn in SEEK mode or
     * while a section is selected, and it is bounded by the current start and end times.
     */
    private UpdateListener mTimePointUpdateListener = new UpdateListener() {
        @Override
        public void onUpdate(TimePointHolder holder) {
            if (mPreviewPlayer != null) {
                PreviewState playerState = mPreviewPlayer.getPreviewState();
                if (playerState != PreviewState.PLAYING) {
                    TimePointBundle bundle = holder.getCurrentTimePoints();
                    if (mFrameToShow == FrameToShow.SEEK || mCurrentSelectionId != -1) {
                        TimePointBundle currentTimePoints =
                            mCurrentTimePointHolder.getCurrentTimePoints();
                        long startTime = currentTimePoints.start.originalTime.timeUs;
                        long endTime = currentTimePoints.end.originalTime.timeUs;
                        mPreviewPlayer.showFrameAt(mFrameToShow.getIntervalBoundary(bundle,
                            mCurrentSelectionId), mFrameToShow.useStrictMode(),
                            startTime, endTime);
                    }
                }
            }
        }
    };

    /**
     * Every drag first stops the preview and then selects the frame mode that matches the pointer
     * being moved, so the preview shows the point under the user's finger.
     */
    private UserOperationListener mArcTimeBarPointerOperationListener =
            new TimeBarPointerController.UserOperationListener() {
        @Override
        public void onStartSeek(SeekBar bar) {
        }

        @Override
        public void onChangeSeekTime(SeekBar bar, final IntervalBoundary boundary) {
            stopPreview();
            mFrameToShow = FrameToShow.SEEK;
        }

        @Override
        public void onFinishSeek(SeekBar bar) {
        }

        @Override
        public void onStartSelection(SelectionBar bar, PointerType type) {
        }

        @Override
        public void onChangeSelectionTime(SelectionBar bar, PointerType type,
                IntervalBoundary boundary) {
            stopPreview();
            switch (type) {
                case OUT:
                    mFrameToShow = FrameToShow.OUT_STRICT;
                    break;

                default:
                    mFrameToShow = FrameToShow.IN_STRICT;
                    break;
            }
        }

        @Override
        public void onChangeSelectionTimeBoth(SelectionBar bar, IntervalBoundary in,
                IntervalBoundary out) {
            stopPreview();
            mFrameToShow = FrameToShow.IN_STRICT;
        }

        @Override
        public void onFinishSelection(SelectionBar bar) {
            mFrameToShow = FrameToShow.SEEK;
            // Show frame at current position
            mCurrentTimePointHolder.notifyToListeners();
        }

        @Override
        public void onStartSelection(long id, PointerType type) {
            stopPreview();
            mFrameToShow = type == PointerType.OUT ? FrameToShow.OUT_STRICT : FrameToShow.IN_STRICT;
            mCurrentSelectionId = id;
        }

        @Override
        public void onChangeSelection(long id, PointerType type) {
            stopPreview();
            switch (type) {
                case OUT:
                    mFrameToShow = FrameToShow.OUT_STRICT;
                    break;

                default:
                    mFrameToShow = FrameToShow.IN_STRICT;
                    break;
            }
        }

        // Clearing the id stops the update listener from drawing in/out frames once the drag is
        // over, and the preview returns to the seek position as after a selection bar drag.
        @Override
        public void onFinishSelection() {
            mCurrentSelectionId = -1;
            onFinishSelection((SelectionBar) null);
        }
    };

    /**
     * Id of the section whose pointer is being dragged. -1 means none, which makes the strict
     * strategies return null and limits frame redraws to SEEK mode.
     */
    private long mCurrentSelectionId = -1;

    /**
     * The player may call these methods off the main thread, so button changes go through
     * runOnUiThread. The seek handler posts to the main looper on its own.
     */
    PreviewListener mPreviewListener = new PreviewListener() {
        @Override
        public void onPreviewStarted() {
            // The first poll starts 250 ms after playback begins, and the handler keeps itself
            // going from there.
            mUpDateSeekBarHandler.sendEmptyMessageDelayed(MSG_START_UPDATE_SEEK_BAR,
                    UPDATE_SEEK_BAR_TIME);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayButton.setVisibility(View.GONE);
                    mPauseButton.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onPreviewProgress(final long originalTime) {
            // Only stores the position. The handler reads it on its next poll instead of updating
            // the UI on every progress callback.
            mCurrentSeekTime = originalTime;
        }

        @Override
        public void onPreviewFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPauseButton.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                }
            });

            mUpDateSeekBarHandler.sendEmptyMessage(MSG_STOP_UPDATE_SEEK_BAR);
        }

        @Override
        public void onPreviewPaused() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPauseButton.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                }
            });

            // Pausing drops pending polls without setting the stop flag, so the START message from
            // onPreviewResumed resumes polling.
            mUpDateSeekBarHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            mUpDateSeekBarHandler.removeMessages(MSG_START_UPDATE_SEEK_BAR);
        }

        @Override
        public void onPreviewResumed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayButton.setVisibility(View.GONE);
                    mPauseButton.setVisibility(View.VISIBLE);
                }
            });

            mUpDateSeekBarHandler.sendEmptyMessage(MSG_START_UPDATE_SEEK_BAR);
        }

        @Override
        public void onPreviewFailed() {
            // A failing preview is fatal. The error dialog's dismiss and OK handlers both finish
            // the activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mErrorDialog = createErrorDialog(R.string.movie_creator_strings_error_fatal_txt,
                            "Preview failed.");
                    mErrorDialog.show();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.logD(TAG, "onCreate---- <in>");
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // Editing, sharing and the app's own time-shift action each carry the video URI in a
        // different place. Any other action leaves mUri null, and the activity finishes.
        if (Intent.ACTION_EDIT.equals(action)) {
            mUri = getIntent().getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            mUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (MovieCreatorIntent.ACTION_TIMESHIFT_VIDEO_EDITOR.equals(action)) {
            mUri = getIntent().getData();
        }

        if (mUri == null) {
            finish();
            return;
        }

        // File URIs become content URIs here, so every later metadata read, check and save uses
        // the content form.
        mUri = UriConverter.convertFileToContent(getContentResolver(), mUri);
        LogUtil.logD(TAG, "Content Uri: " + mUri.toString());

        PermissionChecker checker = new PermissionChecker(this);
        List<String> permissionList = checker.checkDeniedPermissions();
        // With any permission denied, setup is deferred to onActivityResult, and
        // mIsCheckingPermission keeps onStart, onResume and the other callbacks from touching
        // uninitialised fields.
        if (permissionList != null && !permissionList.isEmpty()) {
            mIsCheckingPermission = true;
            Intent intent = new Intent(this, PermissionCheckActivity.class);
            startActivityForResult(intent, REQUEST_CODE_PERMISSIONCHECK);
        } else {
            // This method name returns false when the file is not available. An error dialog is
            // then showing, and dismissing it finishes the activity.
            if (!isIllegalConditionInFirstCheck()) {
                return;
            }
            initializeActivity();
        }

        // Needed before onStart, which asks the keyguard whether to show over the lock screen.
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        registerReceiver(mScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mIsScreenReceiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        LogUtil.logD(TAG, "onDestroy---- <in>");
        super.onDestroy();
        // Registered in onCreate, so also released when the permission check ends the activity.
        if (mIsScreenReceiverRegistered) {
            unregisterReceiver(mScreenReceiver);
            mIsScreenReceiverRegistered = false;
        }
        // During a permission check no dialog or editor exists yet, so only the receiver cleanup
        // above applies.
        if (mIsCheckingPermission) {
            return;
        }
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        // Releases the Editor and sets the field to null.
        initializeViewData();
    }

    @Override
    protected void onStart() {
        LogUtil.logD(TAG, "onStart---- <in>");
        super.onStart();
        if (mIsCheckingPermission) {
            return;
        }

        // Returns when any condition checker fails. The error dialog is then showing and will
        // finish the activity.
        if (!isIllegalCondition()) {
            return;
        }

        setShowOverLockScreenIfNeeded();
        // Duration metadata is parsed as a long and passed to tracking in the same form
        // initializeEditor reads it, before scaling by 1000.
        long duration = Long.parseLong(mEditor.extractMetadata(mUri, MetaKey.DURATION));
        TrackingUtil.setOriginalContentInfo(duration, true);

        // Registered here and unregistered in onStop, so headphone unplug pauses the preview only
        // while the activity is started.
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mHeadsetReceiver, filter);
        mSdRemovalReceiver.startReceiving();
    }

    private void showErrorIfNecessaryWhenSdRemoved() {
        // Called both by the SD-removal listener and when creating the PreviewPlayer throws an
        // IOException.
        String path = StorageUtil.getAbsolutePathFromUri(this, mUri);
        String sdPath = StorageUtil.getSdCardPath(this);
        // The error dialog appears, and the editor is released, only when the edited file is on
        // the removed SD card.
        if (path != null && sdPath != null && path.startsWith(sdPath)) {
            showErrorDialog();
            initializeViewData();
        }
    }

    @Override
    protected void onResume() {
        LogUtil.logD(TAG, "onResume---- <in>");
        super.onResume();
        if (mIsCheckingPermission) {
            return;
        }
        if (mErrorDialog != null) {
            return;
        }

        // The width, height and rotation metadata size the TextureView once its surface is ready.
        // The view is re-added here because onPause removes it.
        mEditor.resume();
        int width = Integer.parseInt(mEditor.extractMetadata(mUri, MetaKey.WIDTH));
        int height = Integer.parseInt(mEditor.extractMetadata(mUri, MetaKey.HEIGHT));
        float rotationDegrees = Float.parseFloat(mEditor.extractMetadata(mUri, MetaKey.ROTATION));
        setupPreviewSurface(this, mUri, width, height, rotationDegrees);

        // The time objects are built on the first resume, or when a configuration change arrived
        // while paused. On other resumes the existing holder, with the user's sections, is kept.
        if (mCurrentTimePointHolder == null || mConfigChangeResumed) {
            updateTimeRelatedObjects();
            mConfigChangeResumed = false;
        }
        int result = mAudioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A refused focus request is only logged, and the preview can still play.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LogUtil.logD(TAG, "Audio focus cannot be gained");
        }
        // The pointer listener is attached only while resumed and detached in onPause, so drags
        // never stop or redraw a released player.
        mTimeBarPointerController.setUserOperationListener(mArcTimeBarPointerOperationListener);
        mIsResumed = true;
    }

    @Override
    protected void onPause() {
        LogUtil.logD(TAG, "onPause---- <in>");
        super.onPause();
        if (mIsCheckingPermission) {
            return;
        }
        // Cleared before the error-dialog check, so touches stop reaching the views even while an
        // error dialog is up.
        mIsResumed = false;
        if (mErrorDialog != null) {
            return;
        }

        // With no Editor, which happens after an SD removal has released it, the error dialog is
        // shown instead of suspending.
        if (null != mEditor) {
            mEditor.suspend();
        } else {
            showErrorDialog();
        }
        stopPreview();

        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        mTimeBarPointerController.setUserOperationListener(null);

        // Removing the TextureView detaches it. Its surface-destroyed callback then releases the
        // PreviewPlayer and the Surface, and onResume builds new ones.
        FrameLayout layouter = (FrameLayout) findViewById(android.R.id.content);
        layouter.removeView(mTextureView);
    }

    @Override
    protected void onStop() {
        LogUtil.logD(TAG, "onStop---- <in>");
        super.onStop();
        if (mIsCheckingPermission) {
            return;
        }

        // Dismissing the error dialog triggers its dismiss listener, which finishes the activity.
        // The remaining cleanup is skipped on that path.
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            return;
        }
        if (mSaveConfirmDialog != null) {
            mSaveConfirmDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Restores the orientation and screen-on flags that a running save may have set.
        unlockScreen();
        unregisterReceiver(mHeadsetReceiver);
        mSdRemovalReceiver.stopReceiving();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.logD(TAG, "onConfigurationChanged---- <in>");
        super.onConfigurationChanged(newConfig);
        if (mIsCheckingPermission) {
            return;
        }

        // Re-inflating the layout replaces every view and the TimeBarPointerController, so the
        // preview surface and the time objects have to be rebuilt for the new views.
        initializeViews();
        int width = Integer.parseInt(mEditor.extractMetadata(mUri, MetaKey.WIDTH));
        int height = Integer.parseInt(mEditor.extractMetadata(mUri, MetaKey.HEIGHT));
        float rotationDegrees = Float.parseFloat(mEditor.extractMetadata(mUri, MetaKey.ROTATION));

        setupPreviewSurface(this, mUri, width, height, rotationDegrees);
        // Not resumed yet: the rebuild is left to onResume through mConfigChangeResumed, so the
        // listener is never attached while paused.
        if (mIsResumed) {
            updateTimeRelatedObjects();
            mTimeBarPointerController.setUserOperationListener(mArcTimeBarPointerOperationListener);
        } else {
            mConfigChangeResumed = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel just closes the dialog, the neutral button leaves without saving through the
        // default back behaviour, and the positive button saves.
        if (mSaveConfirmDialog == null) {
            mSaveConfirmDialog = createSaveConfirmDialog();
        }
        mSaveConfirmDialog.show();
    }

    /**
     * Returns false when no player exists, for example before the surface is ready or after it was
     * destroyed.
     */
    private boolean isPreviewPlaying() {
        boolean ret = false;
        if (null != mPreviewPlayer) {
            if (mPreviewPlayer.getPreviewState() == PreviewState.PLAYING) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogUtil.logD(TAG, "dispatchTouchEvent---- mIsResumed = " + mIsResumed);
        // Drops every touch while not resumed, so no input reaches the time bars before onResume
        // has built them or after onPause has stopped the preview.
        return mIsResumed && super.dispatchTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean haveFocus) {
        super.onWindowFocusChanged(haveFocus);
        if (mIsCheckingPermission) {
            return;
        }

        // The system can show the bars again while focus is elsewhere, so the immersive flags are
        // re-applied whenever focus returns.
        if (haveFocus) {
            setSystemUiVisibility();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logD(TAG, "onActivityResult()---- <in> request: " + requestCode
                + " result: " + resultCode);
        if (requestCode == REQUEST_CODE_PERMISSIONCHECK) {
            // Permission granted: the setup that onCreate and onStart skipped runs here in the
            // same order, with the first file check, editor setup, the full condition check,
            // tracking and the receivers.
            if (resultCode == Activity.RESULT_OK) {
                mIsCheckingPermission = false;
                if (!isIllegalConditionInFirstCheck()) {
                    return;
                }

                initializeActivity();
                if (!isIllegalCondition()) {
                    return;
                }
                long duration = Long.parseLong(mEditor.extractMetadata(mUri, MetaKey.DURATION));
                TrackingUtil.setOriginalContentInfo(duration, true);

                IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                registerReceiver(mHeadsetReceiver, filter);
                mSdRemovalReceiver.startReceiving();
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                // Permission denied; continue asks to open the application settings
                if (data != null) {
                    int resultReason = data.getIntExtra(PermissionCheckActivity.EXTRA_REASON,
                            PermissionCheckActivity.REASON_CODE_USER_CANCEL);
                    LogUtil.logD(TAG, "resultReason: " + resultReason);
                    if (resultReason == PermissionCheckActivity.REASON_CODE_USER_CONTINUE) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
                Intent intent = new Intent(this, PermissionCheckActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PERMISSIONCHECK);
            }
        }
    }

    /**
     * Lays the content out behind the status and navigation bars and hides both.
     * updateNavigationBarMargin then keeps the controls clear of the navigation bar.
     */
    private void setSystemUiVisibility() {
        setTranslucentNavigationBarBackground();
        mSystemUiVisibilityWrapper.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mSystemUiVisibilityWrapper.apply();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentNavigationBarBackground() {
        // The translucent bar flags are applied only on KitKat and later, and only when the
        // wrapper reports that transparent opacity is supported.
        if (hasKitKat() && mSystemUiVisibilityWrapper.supportsTranslucentBackgroundOpacity(
                PixelFormat.TRANSPARENT)) {
            mSystemUiVisibilityWrapper.setTranslucentBackgroundOpacity(PixelFormat.TRANSPARENT);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Views come first because initializeEditor can show an error dialog. The SD receiver is only
     * created here and starts receiving later, in onStart or onActivityResult. The return value is
     * true on every path.
     */
    private boolean initializeActivity() {
        LogUtil.logD(TAG, "initializeActivity()");
        initializeViews();
        mIntervalFactory = new IntervalFactory();
        initializeEditor();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Uses a crossfade instead of the default rotation animation when the screen turns.
        params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        getWindow().setAttributes(params);

        // The listener reacts only when the edited file lies on the removed card; see
        // showErrorIfNecessaryWhenSdRemoved.
        mSdRemovalReceiver = new SdRemovalReceiver(this);
        mSdRemovalReceiver.setListener(new SdRemovalListener() {
            @Override
            public void onSdRemoved() {
                showErrorIfNecessaryWhenSdRemoved();
            }
        });
        return true;
    }

    /**
     * Releases the Editor and nulls the field. Later lookups through mIntervalBoundaryCreator then
     * fall into its NullPointerException handler.
     */
    private void initializeViewData() {
        if (null != mEditor) {
            mEditor.release();
            mEditor = null;
        }
    }

    private void initializeViews() {
        setContentView(R.layout.time_shift_main);
        View contentView = findViewById(android.R.id.content);
        updateNavigationBarMargin();
        mSystemUiVisibilityWrapper = SystemUiVisibilityWrapper.newInstance(contentView);
        setSystemUiVisibility();
        mControlPanelLayout = findViewById(R.id.layout_background);
        // The control panel consumes its touches, so taps on the controls do not reach the
        // background listener that toggles their visibility.
        mControlPanelLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });
        mControlParentView = findViewById(R.id.ui_parent);
        mArcTimeBar = (ArcTimeBar) findViewById(R.id.arcTimebar);
        // The arc bar and the seek bar share the same 2000-step range, and
        // TimeBarPointerController drives both.
        mArcTimeBar.setMax(TIME_BAR_MAX);
        mDoneButton = findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(mOnClickListener);
        mPlayButton = findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(mOnClickListener);
        mPauseButton = findViewById(R.id.pause_button);
        mPauseButton.setOnClickListener(mOnClickListener);
        mDurationText = (TextView) findViewById(R.id.duration);
        mSeekPositionText = (TextView) findViewById(R.id.seekbar_position_time);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setMax(TIME_BAR_MAX);
        mTimeBarPointerController = new TimeBarPointerController(mSeekBar, mArcTimeBar);
        String format_for_duration = getResources().getString(R.string.time_format_for_duration_hhmmss);
        String format_for_duration_time = getResources().getString(R.string.time_format_for_duration_mmss);
        String formatForSSSD = getResources().getString(R.string.movie_creator_time_format_for_duration_sssd);
        String secStr = getResources().getString(R.string.movie_creator_sec_txt);
        // The formatter gets the duration formats and the seconds label together with the two text
        // views it updates as a holder listener.
        mTimeTextController = new TimeTextController(format_for_duration, format_for_duration_time,
            formatForSSSD, secStr, mSeekPositionText, mDurationText, null, null, null);
        setOnClickListenerPreviewSurface();
    }

    private void initializeEditor() {
        // The first call builds the Editor for the source file. Later calls, such as after a
        // cancelled save, reset it and rebuild the baseline edit.
        if (mEditor == null) {
            mEditor = new Editor(getApplicationContext());
            mEditor.addSourceMediaFile(mUri);
        } else {
            mEditor.reset();
        }

        mEditorEditor = mEditor.edit();
        if (mUri != null) {
            long durationTime = Long.parseLong(mEditor.extractMetadata(mUri, MetaKey.DURATION));
            // Metadata duration is in milliseconds and intervals use microseconds: 12,345 ms
            // becomes 12,345,000 µs. A zero duration shows the error dialog and adds no interval.
            long mediaTime = durationTime * 1000;
            if (mediaTime == 0) {
                showErrorDialog();
            } else {
                // One trim interval over the whole clip is applied as the baseline. Preview and
                // save build their slow sections on top of this applied state.
                mEditorEditor.addInterval(
                        new TrimInterval(
                                0,
                                IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME,
                                mediaTime,
                                IntervalBoundary.Type.AUDIO_TIME));
                mEditorEditor.apply();
            }
         } else {
             showErrorDialog();
         }
    }

    /**
     * Returns true when the file is available. Otherwise it shows the checker's error dialog and
     * returns false.
     */
    private boolean isIllegalConditionInFirstCheck() {
        LogUtil.logD(TAG, "isIllegalConditionInFirstCheck()");
        ConditionChecker firstCondition = checkIllegalConditionFirst();
        if (firstCondition != null) {
            mErrorDialog = createErrorDialog(ConditionCheckerUtil.getErrorMessageId(firstCondition),
                    firstCondition.getErrorMessageForDebug());
            mErrorDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Returns the failing checker, or null when the file is available.
     */
    private ConditionChecker checkIllegalConditionFirst() {
        ConditionChecker checker = new FileAvailableChecker(0, getApplicationContext(), mUri);
        return checker.isValid() ? null : checker;
    }

    /**
     * Returns true when every checker passes. On a failure it records the reason for tracking,
     * shows the error dialog and returns false.
     */
    private boolean isIllegalCondition() {
        LogUtil.logD(TAG, "isIllegalCondition()");
        ConditionChecker condition = checkIllegalCondition();
        boolean illegal = true;
        if (condition != null) {
            TrackingUtil.setOriginalContentInfo(
                    ConditionCheckerUtil.getErrorMessageForGA(condition), true);
            mErrorDialog = createErrorDialog(ConditionCheckerUtil.getErrorMessageId(condition),
                    condition.getErrorMessageForDebug());
            mErrorDialog.show();
            illegal = false;
        }
        return illegal;
    }

    /**
     * Merges the editor's time-shift checkers with this activity's own, sorts them by
     * ConditionChecker's natural order and returns the first one that fails. The sort order
     * therefore decides which error is reported when several fail.
     */
    private ConditionChecker checkIllegalCondition() {
        List<ConditionChecker> illegalConditionCheckers = new ArrayList<ConditionChecker>();

        illegalConditionCheckers.addAll(Editor.getConditionCheckersForTsv(this, mUri));
        illegalConditionCheckers.addAll(getConditionCheckers());
        Collections.sort(illegalConditionCheckers);
        for (ConditionChecker illegalCondition : illegalConditionCheckers) {
            if (!illegalCondition.isValid()) {
                return illegalCondition;
            }
        }

        return null;
    }

    /**
     * Adds the path and I-frame checks to the editor's list.
     */
    private Collection<ConditionChecker> getConditionCheckers() {
        Collection<ConditionChecker> checkers = new ArrayList<ConditionChecker>();
        checkers.add(new PathChecker(1, this, mUri));
        checkers.add(new IframeChecker(4, this, mUri));
        return checkers;
    }

    /**
     * Installs the background toggle on the root content view, which covers the whole screen.
     */
    private void setOnClickListenerPreviewSurface() {
        View contentView = findViewById(android.R.id.content);
        contentView.setOnTouchListener(mOnTouchListenerBackground);
    }

    private ProgressDialog createSaveProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(R.string.movie_creator_strings_dialog_body_saving_txt);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress runs from 0 to 100, matching the percentages that onSaveProgress delivers. The
        // null number format hides the count text.
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
        // A touch outside cannot cancel the save, but the Cancel button and the back key can. Both
        // lead to onCancel.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Cancelling asks the editor to stop the save and restores the orientation and screen-on
        // flags set by lockScreen.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mEditor.cancelSaving();
                unlockScreen();
            }
        });

        return progressDialog;
    }

    private AlertDialog createSaveConfirmDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSaveConfirmDialog = null;
                    }
                })
                .setMessage(R.string.movie_creator_strings_dialog_body_save_txt)
                .create();
        String save_txt = getResources()
                .getString(R.string.movie_creator_strings_save_txt);
        String no_txt = getResources()
                .getString(R.string.movie_creator_strings_no_txt);
        String cancel_txt = getResources()
                .getString(android.R.string.cancel);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel_txt,
                (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, no_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the inherited back behaviour directly, bypassing this class's
                        // override, so the activity closes without saving.
                        TimeShiftVideoEditorActivity.super.onBackPressed();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, save_txt,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                });

        return dialog;
    }

    /**
     * Both the OK button and any dismissal finish the activity, so every way of closing an error
     * dialog ends editing.
     */
    private Dialog createErrorDialog(int resId, String debugMessage) {
        StringBuffer message = new StringBuffer(getResources().getString(resId));
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.movie_creator_strings_new_application_name_txt)
                .setMessage(message.toString())
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
    }

    /**
     * Shows the generic missing-content error unless an error dialog already exists.
     */
    private void showErrorDialog() {
        if (mErrorDialog == null) {
            mErrorDialog = createErrorDialog(R.string.movie_creator_strings_error_no_contents_txt,
                    "File doesn't exist.");
            mErrorDialog.show();
        }
    }

    private void setupPreviewSurface(final Context context, final Uri uri, final int videoWidth,
            final int videoHeight, final float rotationDegrees) { // content uri
        FrameLayout layouter = (FrameLayout) findViewById(android.R.id.content);
        // Reuses an existing preview view if the layout has one. Otherwise it inserts a
        // full-screen TextureView at index 0, so it sits behind the controls.
        if (layouter.findViewById(R.id.preview_surface) == null) {
            mTextureView = new TextureView(this);
            LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            );
            layouter.addView(mTextureView, 0, params);
            layouter.requestLayout();
        } else {
            mTextureView = (TextureView) findViewById(R.id.preview_surface);
        }
        mTextureView.setSurfaceTextureListener(new SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                LogUtil.logD(TAG, "onSurfaceTextureSizeChanged w,h = " + width + "," + height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                LogUtil.logD(TAG, "onSurfaceTextureUpdated");
            }

            // Returning true lets the TextureView release its SurfaceTexture. The player and
            // Surface are released here first, and mPreviewPlayer is set to null so later play and
            // pause calls do nothing.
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
                return true;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                LogUtil.logD(TAG, "onSurfaceTextureAvailable w,h = " + width + "," + height);
                // Each new surface texture gets a fresh Surface and PreviewPlayer, because the
                // previous ones were released when the last texture was destroyed.
                mSurface = new Surface(surface);
                try {
                    mPreviewPlayer = new PreviewPlayer(context, uri, null, mSurface);
                } catch (IOException e) {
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
                // Need to draw seek bitmap when setup completed.
                long seekTimeUs = 0;
                long startTimeUs = 0;
                long endTimeUs = 0;
                // The holder can still be missing when the surface arrives. The first frame is
                // then drawn at time 0 with zero bounds.
                if (mCurrentTimePointHolder != null) {
                    TimePointBundle timePoint =
                        mCurrentTimePointHolder.getCurrentTimePoints();
                    seekTimeUs = timePoint.seek.originalTime.timeUs;
                    startTimeUs = timePoint.start.originalTime.timeUs;
                    endTimeUs = timePoint.end.originalTime.timeUs;
                }
                mPreviewPlayer.showFrameAt(
                        new IntervalBoundary(seekTimeUs,
                                IntervalBoundary.Type.AUDIO_TIME_BEFORE_VIDEO_SYNC_FRAME),
                        false,
                        startTimeUs,
                        endTimeUs);

                // The view is resized to the video's aspect and rotation against the current
                // display size once the player exists.
                ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
                Point sizeParams = new Point();
                getWindowManager().getDefaultDisplay().getSize(sizeParams);
                LayoutUtil.setLayoutParamsForTextureView(TimeShiftVideoEditorActivity.this, lp,
                    videoWidth, videoHeight, sizeParams, rotationDegrees);

                mTextureView.setLayoutParams(lp);
            }
        });
    }

    private void updateTimeRelatedObjects() {
        boolean keepSeekInsideInOut = false;
        // The time converter uses slow-motion factor 4. createSlowIntervals uses the same factor,
        // so the time bars match what preview and save produce.
        Float SLOW_REPLAY_SPEED = Float.valueOf(4);
        boolean hasPoints =  false;
        Collection<InOut> currentInOuts = null;

        AdaptiveTimeConverter converter = new SpeedChangeAdaptiveTimeConverter(mEditor,
                mIntervalBoundaryCreator, SLOW_REPLAY_SPEED);
        // The first build creates an empty holder. A rebuild copies every in/out pair and the seek
        // point from the old holder, so a rotation or resume keeps the user's sections.
        if (mCurrentTimePointHolder == null) {
            mCurrentTimePointHolder = new AdaptiveTimePointHolder(converter);
        } else {
            // Re-create the holder keeping the previous in/out points
            hasPoints = true;
            TimePointBundle previousBundle = mCurrentTimePointHolder.getCurrentTimePoints();
            currentInOuts = new ArrayList<InOut>();

            for (int i = 0, iEnd = previousBundle.inOutMap.size(); i < iEnd; i++) {
                InOut inOut = previousBundle.inOutMap.valueAt(i);
                currentInOuts.add(inOut);
            }

            mCurrentTimePointHolder = new AdaptiveTimePointHolder(converter,
                    previousBundle.seek.originalTime);
        }
        mTimeTextController.considerInOutAsAPresentationDuration(false);

        // All three listeners attach to the new holder: the time texts, the interval factory and
        // the frame redraw.
        mCurrentTimePointHolder.registerUpdateListener(mTimeTextController);
        mCurrentTimePointHolder.registerUpdateListener(mIntervalFactory);
        mCurrentTimePointHolder.registerUpdateListener(mTimePointUpdateListener);
        // A new holder gets a default slow section at 20% to 80% of the bar. A rebuilt holder gets
        // its saved pairs back through resetWithInOutList.
        if (!hasPoints) {
            mTimeBarPointerController.resetWithInOutPositionPercent(mCurrentTimePointHolder,
                    mEditor.getIntervals(), keepSeekInsideInOut, mIntervalBoundaryCreator,
                    DEFAULT_SLOW_IN_POSITION_PERCENT, DEFAULT_SLOW_OUT_POSITION_PERCENT);
        } else {
            mTimeBarPointerController.resetWithInOutList(mCurrentTimePointHolder,
                    mEditor.getIntervals(), keepSeekInsideInOut, mIntervalBoundaryCreator,
                    currentInOuts);
        }
    }

    /**
     * Only acts once the player exists. A paused preview resumes where it stopped, and any other
     * state starts a new preview.
     */
    private void startPreview() {
        if (mPreviewPlayer != null) {
            mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mTextureView.setKeepScreenOn(true);
            PreviewState playerState = mPreviewPlayer.getPreviewState();
            if (playerState == PreviewState.PAUSED) {
                mPreviewPlayer.resumePreview();
            } else {
                // The interval list is built inside the edit session and read back, then the
                // session is cancelled, so the applied editor state stays the baseline trim
                // interval.
                mEditorEditor.cancel();
                List<SmoothSpeedChangeInterval> slowIntervals = createSlowIntervals();
                for (SmoothSpeedChangeInterval si : slowIntervals) {
                    mEditorEditor.addInterval(si);
                }
                List<IntervalContainer> intervals = mEditorEditor.getIntervals();
                mEditorEditor.cancel();
                TimePointBundle bundle = mCurrentTimePointHolder.getCurrentTimePoints();
                long startTime = bundle.seek.originalTime.timeUs;
                // At the end of the bar, playback restarts from the start point. With max 2000,
                // progress 1999 gives 2000 >= 2000, so playback begins at the start.
                if (mSeekBar.getProgress() + 1 >= mSeekBar.getMax()) {
                    startTime = bundle.start.originalTime.timeUs;
                }
                mPreviewPlayer.startPreview(intervals, mPreviewListener, startTime);
            }
        }
    }

    /**
     * Blocks until the player has stopped, then drops pending polls, so no stale seek update lands
     * after a drag has moved the pointer.
     */
    private void stopPreview() {
        if (mPreviewPlayer != null) {
            mPreviewPlayer.stopPreviewAndWaitUntilStopped();
        }
        mTextureView.setKeepScreenOn(false);
        mUpDateSeekBarHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
        mUpDateSeekBarHandler.removeMessages(MSG_START_UPDATE_SEEK_BAR);
    }

    /**
     * Unlike stopPreview, the player keeps its position, so the next play resumes there.
     */
    private void pausePreview() {
        if (mPreviewPlayer != null) {
            mPreviewPlayer.pausePreview();
        }
        mTextureView.setKeepScreenOn(false);
    }

    private void save() {
        LogUtil.logD(TAG, "save()");

        // Removing the click listener blocks repeated taps while saving. Only onSaveCanceled puts
        // it back.
        mDoneButton.setOnClickListener(null);

        stopPreview();

        List<SmoothSpeedChangeInterval> intervals = createSlowIntervals();

        int size = intervals.size();
        // With no slow section there is nothing to save, and the activity finishes without writing
        // a file.
        if (size > 0) {
            // Orientation and screen-on are held for the whole save, because a rotation would
            // rebuild the views during the write.
            lockScreen();
            if (mProgressDialog == null) {
                mProgressDialog = createSaveProgressDialog();
            }
            mProgressDialog.show();
            mProgressDialog.setProgress(0);

            mEditorEditor.cancel();
            for (SmoothSpeedChangeInterval si : intervals) {
                mEditorEditor.addInterval(si);
            }

            // Unlike startPreview, the slow intervals are applied here, so saveToFile writes them.
            mEditorEditor.apply();

            String inputFilePath = StorageUtil.getAbsolutePathFromUri(this, mUri);
            // The output path comes from the input file's path. It stays null when that path
            // cannot be resolved, and null is passed on as is.
            String newPath = null;
            if (inputFilePath != null) {
                SavePathGenerator savePathGenerator = new SavePathGenerator();
                newPath = savePathGenerator.generatorSavePathForTimeShiftVideo(inputFilePath);
            }

            mEditor.saveToFile(newPath, new Editor.SaveProgressListener() {
                @Override
                public void onSaveProgress(final int percent) {
                    // The editor may report progress off the main thread, so dialog updates are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.setProgress(percent);
                        }
                    });
                }

                @Override
                public void onSaveFailed(String debugInformation) {
                    LogUtil.logD(TAG, "Save failed");
                    unlockScreen();
                    showSaveFailedToast();
                    long duration = Long.parseLong(mEditor.extractMetadata(mUri, MetaKey.DURATION));
                    TrackingUtil.setContentInfo(duration, debugInformation, true, false);
                    dismissAndFinishOnUiThread();
                }

                @Override
                public void onSaveCompleted(final Uri contentUri) {
                    LogUtil.logD(TAG, "saved: " + contentUri.toString());

                    // Copies the capture date, with an offset of 1, and the geotag from the source
                    // to the new file, then records the input and output durations for tracking.
                    MovieCreatorUtil.updateDateTakenWithOffset(TimeShiftVideoEditorActivity.this, mUri,
                            contentUri, 1L);
                    MovieCreatorUtil.updateGeotag(TimeShiftVideoEditorActivity.this, mUri, contentUri);
                    long inDuration = Long.parseLong(mEditor.extractMetadata(mUri, MetaKey.DURATION));
                    long outDuration = MovieCreatorUtil.getDurationFromUri(
                            TimeShiftVideoEditorActivity.this, contentUri);
                    TrackingUtil.setContentInfo(inDuration, outDuration, true, false);
                    dismissAndFinishOnUiThread();
                }

                @Override
                public void onSaveCanceled() {
                    LogUtil.logD(TAG, "Save canceled");
                    // A cancelled save restores the screen flags and the done button. It then
                    // resets the Editor to its baseline on the UI thread, so the user can keep
                    // editing.
                    unlockScreen();
                    showSaveCanceledToast();
                    mDoneButton.setOnClickListener(mOnClickListener);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initializeEditor();
                        }
                    });
                }
            });
        } else {
            LogUtil.logD(TAG, "intervals size is 0");
            finish();
        }
    }

    /**
     * SCREEN_ORIENTATION_LOCKED keeps the current orientation, and the window keeps the screen on.
     * Both are undone by unlockScreen.
     */
    private void lockScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                setWakelock(true);
            }
        });
    }

    /**
     * Posted to the UI thread because save callbacks and the cancel path can call it from other
     * threads.
     */
    private void unlockScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                setWakelock(false);
            }
        });
    }

    /**
     * Dismisses the progress dialog before finishing, so the finished activity does not leave its
     * window showing.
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
     * Uses the window's keep-screen-on flag, which holds only while this window is visible,
     * instead of a wake lock object.
     */
    private void setWakelock(boolean acquire) {
        if (acquire) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Posted to the UI thread because onSaveCanceled may run on another thread.
     */
    private void showSaveCanceledToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(TimeShiftVideoEditorActivity.this,
                        R.string.movie_creator_strings_cancel_saving_toast_txt,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Posted to the UI thread because onSaveFailed may run on another thread.
     */
    private void showSaveFailedToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int failedToast = R.string.movie_creator_strings_cancel_saving_toast_txt;
                Toast toast = Toast.makeText(TimeShiftVideoEditorActivity.this,
                        failedToast, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Asks the factory to turn the current slow sections into smooth speed-change intervals at
     * factor 4, the same factor the time converter uses.
     */
    private List<SmoothSpeedChangeInterval> createSlowIntervals() {
        Float SLOW_REPLAY_SPEED = Float.valueOf(4);
        return mIntervalFactory.createSmoothSpeedChangeIntervals(SLOW_REPLAY_SPEED);
    }

    private boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The animation is attached, not started directly. The visibility change that follows at the
     * call site makes the view draw, which runs it.
     */
    private void startAnimation(int animId, View targetView) {
        Animation anim = AnimationUtils.loadAnimation(this, animId);
        targetView.setAnimation(anim);
    }

    /**
     * The layout is drawn behind the navigation bar. The controls therefore get a bottom margin
     * equal to the bar's height in portrait and a right margin equal to its width in landscape,
     * and a zero size changes nothing.
     */
    private void updateNavigationBarMargin() {
        View uiBar = findViewById(R.id.layout_background);
        MarginLayoutParams layoutParams = (MarginLayoutParams) uiBar.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int navigationHeight = LayoutUtil.getNavigationBarHeight(this);
            if (navigationHeight > 0) {
                layoutParams.bottomMargin = navigationHeight;
                uiBar.setLayoutParams(layoutParams);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int navigationWidth = LayoutUtil.getNavigationBarWidth(this);
            if (navigationWidth > 0) {
                layoutParams.rightMargin = navigationWidth;
                uiBar.setLayoutParams(layoutParams);
            }

        }
    }

    /**
     * Set when the window is shown over the lock screen. The screen-off receiver reads it to
     * finish the activity.
     */
    private boolean mIsDisplayOverScreen = false;
    private void setShowOverLockScreenIfNeeded() {
        // Evaluated on each onStart, so the flag follows whether the device is locked at that
        // moment.
        boolean isDeviceLocked = isDeviceLockedCompat();
        setShowOverLockScreen(isDeviceLocked);
    }

    private boolean isDeviceLockedCompat() {
        // Reports unlocked before onCreate has obtained the keyguard service.
        if (mKeyguardManager == null) return false;
        return mKeyguardManager.isDeviceLocked();
    }

    /**
     * Adding FLAG_SHOW_WHEN_LOCKED lets the editor appear above the keyguard, and
     * mIsDisplayOverScreen makes a later screen-off finish the activity. Clearing the flag resets
     * both.
     */
    private void setShowOverLockScreen(boolean showOverLockScreen) {
        Window window = getWindow();
        if (showOverLockScreen) {
            mIsDisplayOverScreen = true;
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            mIsDisplayOverScreen = false;
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }
}
