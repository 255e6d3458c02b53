/*
 * Shows a capture effect for a bitmap in an overlay window above the activity, with a flash, a
 * shutter sound and the captured image shrinking away. setFrontView must run before
 * takeScreenshot: it adds the inflated layout through the WindowManager and fills mDisplayMetrics
 * with the real display size, which takeScreenshot uses for the padding scale and the fade-out
 * target. takeScreenshot hands the bitmap to startAnimation, which chains a drop-in animator and a
 * delayed fade-out animator in one AnimatorSet and reports onFinished when the set ends.
 * releaseFrontView removes the overlay, and releaseCameraSound frees the sound pool.
 */
package com.velnenor.moviecreator.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.velnenor.moviecreator.EditActivity;
import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.LayoutUtil;
import com.velnenor.moviecreator.util.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class used for screenshot animation.
 */
public class ScreenshotAnimation {

    private static final String TAG = "ScreenshotAnimation";

    /**
     * Durations and delays are in milliseconds; with the delay the whole sequence lasts 430 + 500
     * + 430 = 1360 ms when both bars are visible, or 430 + 500 + 320 = 1250 ms otherwise.
     */
    private static final int SCREENSHOT_FLASH_TO_PEAK_DURATION = 130;
    private static final int SCREENSHOT_DROP_IN_DURATION = 430;
    private static final int SCREENSHOT_DROP_OUT_DURATION = 430;
    private static final int SCREENSHOT_FAST_DROP_OUT_DURATION = 320;
    private static final int SCREENSHOT_DROP_OUT_SCALE_DURATION = 370;
    private static final int SCREENSHOT_DROP_OUT_DELAY = 500;
    private static final float BACKGROUND_ALPHA = 0.5f;
    private static final float SCREENSHOT_SCALE = 1f;
    /**
     * Scale factors relative to full size: the drop-in ends at 0.725 and the slow drop-out shrinks
     * further to 0.45, each plus mBgPaddingScale.
     */
    private static final float SCREENSHOT_DROP_IN_MIN_SCALE = SCREENSHOT_SCALE * 0.725f;
    private static final float SCREENSHOT_DROP_OUT_MIN_SCALE_OFFSET = 0f;
    private static final float SCREENSHOT_DROP_OUT_MIN_SCALE = SCREENSHOT_SCALE * 0.45f
            - SCREENSHOT_DROP_OUT_MIN_SCALE_OFFSET;
    private static final float SCREENSHOT_FAST_DROP_OUT_MIN_SCALE = SCREENSHOT_SCALE * 0.6f;
    /**
     * Only the shutter sample is loaded, so the pool plays at most one stream at a time.
     */
    private static final int NUMBER_OF_STREAMS = 1;

    private Context mContext;
    private ImageView mScreenshotView;
    private ImageView mScreenshotFlash;
    private ImageView mBackgroundView;
    private View mScreenshotLayout;
    private WindowManager mWindowManager;
    private DisplayMetrics mDisplayMetrics;
    private Bitmap mCaptureBitmap;

    /**
     * Set by the load-complete callback once the shutter sample loads with status 0; until then no
     * sound is played.
     */
    private boolean mSoundPrepareFlg = false;
    private int mSoundID;
    private AudioManager mAudioManager;
    private SoundPool mCameraSound;

    /**
     * True while the overlay layout is attached to the window manager; guards setFrontView and
     * releaseFrontView so the view is added and removed once each.
     */
    private final AtomicBoolean mIsFront = new AtomicBoolean(false);

    private AnimatorSet mAnimatorSet;
    /**
     * The background padding in pixels, and that padding as a fraction of the display width added
     * to every scale value. For example, 48 px on a 1080 px wide display gives 0.0444, so the
     * drop-in starts at scale 1.0444.
     */
    private float mBgPadding;
    private float mBgPaddingScale;
    private Display mDisplay;

    private SaveAnimationListener mSaveAnimationListener;

    /**
     * Callback interface of {@link ScreenshotAnimation}.
     *
     * @see ScreenshotAnimation#takeScreenshot(Bitmap,
     *      SaveAnimationListener, boolean, boolean)
     */
    public interface SaveAnimationListener {

        /**
         * Screenshot saving has finished.
         */
        void onFinished();

        /**
         * Screenshot saving failed.
         */
        void onFailed();
    }

    /** Constructor of {@link ScreenshotAnimation}. */
    public ScreenshotAnimation(EditActivity editActivity) {
        // Inflated with no parent because the layout becomes its own window in setFrontView.
        mScreenshotLayout = LayoutInflater.from(editActivity).inflate(
                R.layout.screenshot_animation, null);
        mBackgroundView = (ImageView) mScreenshotLayout
                .findViewById(R.id.screenshot_background);
        mScreenshotView = (ImageView) mScreenshotLayout
                .findViewById(R.id.screenshot_captured_photo);
        mScreenshotFlash = (ImageView) mScreenshotLayout
                .findViewById(R.id.screenshot_flash);

        mBgPadding = editActivity.getResources().getDimensionPixelSize(R.dimen.screenshot_bg_padding);

        mAudioManager = (AudioManager) editActivity.getSystemService(Context.AUDIO_SERVICE);
        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(NUMBER_OF_STREAMS);
        soundPoolBuilder.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build());
        mCameraSound = soundPoolBuilder.build();
        // SoundPool loads asynchronously; the listener registered below sets mSoundPrepareFlg, so
        // a screenshot taken before loading finishes plays silently.
        mSoundID = mCameraSound.load(editActivity.getApplicationContext(), R.raw.shutter, 1);

        mCameraSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (0 == status) {
                            mSoundPrepareFlg = true;
                        }
                    }
                });

        mContext = editActivity;
        mWindowManager = (WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();
        // Left empty here; setFrontView fills it with getRealMetrics, so until then width and
        // height read as zero.
        mDisplayMetrics = new DisplayMetrics();
    }

    /**
     * Should be called for screenshot animation.
     *
     * @param bitmap
     *            bitmap to saved.
     * @param listener
     *            {@link SaveAnimationListener} to receive the callback when
     *            saving photo finished.
     * @param isStatusBarVisible
     *            Determines wether or not status bar is visible.
     * @param isNavigationBarVisible
     *            Determines wether or not navigation bar is visible.
     * @see #SaveAnimationListener.
     */
    public void takeScreenshot(Bitmap bitmap,
            final SaveAnimationListener listener,
            boolean isStatusBarVisible, boolean isNavigationBarVisible) {
        // Without a listener no callback can be made, so the call is ignored and nothing animates.
        if (listener == null) {
            LogUtil.logD(TAG, "SaveAnimationListener is null");
            return;
        }

        mSaveAnimationListener = listener;
        mCaptureBitmap = bitmap;
        // A null bitmap is reported as a failure at once, after the listener has been stored.
        if (mCaptureBitmap == null) {
            mSaveAnimationListener.onFailed();
            return;
        }

        // Marking the bitmap opaque and calling prepareToDraw readies it for drawing before the
        // animation shows it.
        mCaptureBitmap.setHasAlpha(false);
        mCaptureBitmap.prepareToDraw();

        // Float division: if setFrontView has not filled the metrics, widthPixels is 0 and the
        // scale becomes infinite or NaN.
        mBgPaddingScale = mBgPadding / mDisplayMetrics.widthPixels;

        startAnimation(mDisplayMetrics.widthPixels,
                mDisplayMetrics.heightPixels, isStatusBarVisible,
                isNavigationBarVisible);
    }

    private void startAnimation(final int w, final int h,
            boolean isStatusBarVisible, boolean isNavigationBarVisible) {
        mScreenshotView.setImageBitmap(mCaptureBitmap);

        // Ending a running set jumps its views to their end state and fires its end listener, so
        // the previous screenshot's listener still gets onFinished before its listeners are
        // removed.
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
            mAnimatorSet.removeAllListeners();
        }

        ValueAnimator dropInAnim = createScreenshotDropInAnimation();
        ValueAnimator fadeOutAnim = createScreenshotFadeOutAnimation(w, h, isStatusBarVisible,
                isNavigationBarVisible);

        mAnimatorSet = new AnimatorSet();
        // The fade-out begins after the drop-in ends, then waits its own 500 ms start delay.
        mAnimatorSet.playSequentially(dropInAnim, fadeOutAnim);
        // Each set tells the listener of its own screenshot, even when a later one has started.
        final SaveAnimationListener listener = mSaveAnimationListener;
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onFinished();
            }
        });

        // Posted so the sound, the visibility change and the start run on the UI thread in that
        // order.
        mScreenshotLayout.post(new Runnable() {
            @Override
                public void run() {
                    int nowRingerMode = mAudioManager.getRingerMode();

                    // The shutter plays only when the sample has loaded and the ringer is in
                    // normal mode, so silent and vibrate modes stay quiet; the arguments are full
                    // left and right volume, priority 0, no loop and normal rate.
                    if (mSoundPrepareFlg && nowRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                        mCameraSound.play(mSoundID, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                    mScreenshotLayout.setVisibility(View.VISIBLE);
                    mAnimatorSet.start();
                    // When the overlay is not attached the set is ended at once, so the listener
                    // still receives onFinished.
                    if (!isFront()) {
                        mAnimatorSet.end();
                    }
                }
            });
    }

    /** Calling this function, animation in progress will be cancelled. */
    public void cancelAnimation() {
        // end rather than cancel: the views reach their final hidden state and, for a started set,
        // onFinished is still delivered.
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
    }

    private ValueAnimator createScreenshotDropInAnimation() {
        // Flash timing as fractions of the drop-in: 130 / 430 ≈ 0.302 is the flash peak, and twice
        // that, ≈ 0.605, is when the flash is gone.
        final float flashPeakDurationPct = ((float) (SCREENSHOT_FLASH_TO_PEAK_DURATION)
                / SCREENSHOT_DROP_IN_DURATION);
        final float flashDurationPct = 2f * flashPeakDurationPct;

        Interpolator flashAlphaInterpolator = new Interpolator(){

            @Override
            public float getInterpolation(float x) {
                // Half a sine wave over [0, 0.605]: alpha rises to 1 at t ≈ 0.302, falls back to 0
                // at t ≈ 0.605 and stays 0 afterwards.
                return x <= flashDurationPct ? (float) Math
                        .sin(Math.PI
                                * (x / flashDurationPct)) : 0;
            }
        };

        Interpolator scaleInterpolator = new Interpolator(){

            @Override
            public float getInterpolation(float x) {
                // Zero until the flash peak, so the screenshot keeps its starting size while the
                // flash rises; at t = 1 it returns (1 − 0.605) / (1 − 0.605) = 1.
                return x < flashPeakDurationPct ? 0
                        : (x - flashDurationPct)
                                / (1 - flashDurationPct);
            }
        };

        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(SCREENSHOT_DROP_IN_DURATION);
        anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mBackgroundView.setAlpha(0f);
                    mBackgroundView.setVisibility(View.VISIBLE);

                    mScreenshotView.setAlpha(0f);
                    mScreenshotView.setTranslationX(0f);
                    mScreenshotView.setTranslationY(0f);
                    // Starts one padding step above full size so the drop-in shrinks from there.
                    mScreenshotView.setScaleX(SCREENSHOT_SCALE + mBgPaddingScale);
                    mScreenshotView.setScaleY(SCREENSHOT_SCALE + mBgPaddingScale);
                    mScreenshotView.setVisibility(View.VISIBLE);

                    mScreenshotFlash.setAlpha(0f);
                    mScreenshotFlash.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The flash belongs only to the drop-in, so it is removed once that phase
                    // ends.
                    mScreenshotFlash.setVisibility(View.GONE);
                }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float t = (Float) animation.getAnimatedValue();
                    // At t = 1 the scale is 1 + pad − 1 × (1 − 0.725) = 0.725 + pad and the
                    // background alpha reaches 0.5, the values the fade-out starts from.
                    float scaleT = SCREENSHOT_SCALE + mBgPaddingScale
                            - scaleInterpolator.getInterpolation(t)
                            * (SCREENSHOT_SCALE - SCREENSHOT_DROP_IN_MIN_SCALE);
                    mBackgroundView.setAlpha(BACKGROUND_ALPHA
                            * scaleInterpolator.getInterpolation(t));
                    mScreenshotView.setAlpha(t);
                    mScreenshotView.setScaleX(scaleT);
                    mScreenshotView.setScaleY(scaleT);
                    mScreenshotFlash.setAlpha(flashAlphaInterpolator.getInterpolation(t));
                }
        });

        return anim;
    }

    private ValueAnimator createScreenshotFadeOutAnimation(final int w,
            final int h, boolean isStatusBarVisible,
            boolean isNavigationBarVisible) {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        // Keeps the shrunk screenshot still for 500 ms before it leaves.
        anim.setStartDelay(SCREENSHOT_DROP_OUT_DELAY);
        anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hides everything when the fade-out ends, whether it ran out or was ended
                    // early, so the overlay becomes invisible while staying attached.
                    mBackgroundView.setVisibility(View.GONE);
                    mScreenshotView.setVisibility(View.GONE);
                    mScreenshotView.setLayerType(View.LAYER_TYPE_NONE, null);
                    mScreenshotLayout.setVisibility(View.GONE);
                }
        });

        // The slower shrink-and-move path runs only when both bars are visible; otherwise the
        // shorter fade in place below is used.
        if (isStatusBarVisible && isNavigationBarVisible) {
            // Shrink the screenshot and move it towards the top corner.

            final float halfScreenWidth = (w - 2f * mBgPadding) / 2f;
            // Half of the screen less the padding on both sides; for example w = 1080, h = 1920
            // and 48 px padding give 492 and 912.
            final float halfScreenHeight = (h - 2f * mBgPadding) / 2f;
            // 370 / 430 ≈ 0.860 of the fade-out is spent shrinking; the rest holds the final
            // scale.
            final float durationPct = (float) SCREENSHOT_DROP_OUT_SCALE_DURATION
                    / SCREENSHOT_DROP_OUT_DURATION;

            Interpolator scaleInterpolator = new Interpolator(){

                @Override
                public float getInterpolation(float x) {
                    // Quadratic ease-out 1 − (1 − x / 0.860)²: steep at first, reaching 1 at x ≈
                    // 0.860 and held at 1 after that.
                    return x < durationPct ? (float) (1.0 - Math.pow(
                            (1.0f - x / durationPct), 2.0))
                            : 1f;
                }
            };

            PointF finalPos = new PointF(0, 0);

            // Translations are offsets from the centred position, with negative y meaning up. In
            // left-to-right layouts the target is 0.45 × halfW right and 0.55 × halfH up, e.g.
            // (221.4, −501.6) for the numbers above; right-to-left moves 0.55 × halfW left
            // instead, e.g. −270.6.
            if (LayoutUtil.isRtlLayout(mContext)) {
                finalPos.set(-halfScreenWidth + 0.45f * halfScreenWidth,
                        -halfScreenHeight + 0.45f * halfScreenHeight);
            } else {
                finalPos.set(0.45f * halfScreenWidth,
                        -halfScreenHeight + 0.45f * halfScreenHeight);
            }

            anim.setDuration(SCREENSHOT_DROP_OUT_DURATION);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float t = (Float) animation.getAnimatedValue();
                        // Shrinks from 0.725 + pad to 0.45 + pad along the ease-out while alpha
                        // falls on the same curve; the translation is linear in t, so the image is
                        // fully transparent at t ≈ 0.860, before it reaches finalPos.
                        final float scale = SCREENSHOT_DROP_IN_MIN_SCALE + mBgPaddingScale
                                - scaleInterpolator.getInterpolation(t)
                                * (SCREENSHOT_DROP_IN_MIN_SCALE - SCREENSHOT_DROP_OUT_MIN_SCALE);
                        // The background fades linearly from 0.5 to 0 over the whole fade-out.
                        mBackgroundView.setAlpha(BACKGROUND_ALPHA * (1 - t));
                        mScreenshotView.setAlpha(1 - scaleInterpolator.getInterpolation(t));
                        mScreenshotView.setScaleX(scale);
                        mScreenshotView.setScaleY(scale);
                        mScreenshotView.setTranslationX(finalPos.x * t);
                        mScreenshotView.setTranslationY(finalPos.y * t);
                    }
            });
        } else {
            anim.setDuration(SCREENSHOT_FAST_DROP_OUT_DURATION);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float t = (Float) animation.getAnimatedValue();
                        // Linear shrink by 0.125 over the fade, from 0.725 + pad to 0.6 + pad,
                        // with no movement.
                        final float scale = SCREENSHOT_DROP_IN_MIN_SCALE + mBgPaddingScale - 0.125f * t;
                        mBackgroundView.setAlpha(BACKGROUND_ALPHA * (1 - t));
                        mScreenshotView.setAlpha(1 - t);
                        mScreenshotView.setScaleX(scale);
                        mScreenshotView.setScaleY(scale);
                    }
            });
        }

        return anim;
    }

    private void setFront(boolean isFront) {
        LogUtil.logD(TAG, "setFront() isFront: " + isFront);
        mIsFront.set(isFront);
    }

    private boolean isFront() {
        LogUtil.logD(TAG, "isFront()");
        return mIsFront.get();
    }

    /** Release shutter sound */
    public void releaseCameraSound() {
        // After release the pool cannot play again, so call this only when no further
        // takeScreenshot is expected.
        mCameraSound.release();
    }

    /**
     * Remove screenshot layout.
     */
    public void releaseFrontView() {
        LogUtil.logD(TAG, "releaseFrontView()");
        // Not attached: removeView would fail, so there is nothing to do.
        if (!isFront()) {
            return;
        }
        // Ending first hides the views and delivers any pending onFinished before the layout
        // leaves the window.
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
        mWindowManager.removeView(mScreenshotLayout);
        setFront(false);
    }

    /**
     * Add screenshot layout to front for animation.
     */
    public void setFrontView() {
        LogUtil.logD(TAG, "setFrontView()");
        // Already attached: adding the same view twice would fail.
        if (isFront()) {
            return;
        }

        setFront(true);

        // Real metrics cover the whole display, including the status and navigation bar areas,
        // matching the full-screen overlay.
        mDisplay.getRealMetrics(mDisplayMetrics);
        // A full-screen application window with a translucent pixel format, so the parts left
        // transparent show the activity beneath.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                // allow this view to set its own canvas opacity
                PixelFormat.TRANSLUCENT);

        mWindowManager.addView(mScreenshotLayout, layoutParams);
    }
}
