/*
 * A focusable view that draws one frame of a play-to-pause animation strip, or a pressed or
 * focused variant when it sits at either end of that strip. Subclasses fill the frame list and the
 * four variant bitmaps in loadBitmaps, which the constructor calls. setPlaying and setPausing flip
 * the state, then either jump straight to the last or first frame or post a runnable that steps
 * one frame per tick toward that end. The label image reports play, pause or an in-between frame,
 * and releaseBitmaps stops any animation before recycling every bitmap.
 */
package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.moviecreator.R;
import com.velnenor.moviecreator.util.MovieCreatorUtil;

import java.util.ArrayList;

/**
 * Base class for a button used to start and stop playback.
 */
public abstract class PlayPauseButtonBase extends View {

    /**
     * Delay in milliseconds between animation steps, roughly 60 steps per second.
     */
    private static final int ANIMATION_INTERVAL = 16;

    private Paint mPaint;
    /**
     * Index into mPlayPauseBitmap, where 0 is the play frame and size - 1 is the pause frame.
     */
    private int mCurrentImageIndex;
    ArrayList<Bitmap> mPlayPauseBitmap = new ArrayList<Bitmap>();
    private LabelImage mLabelImage;
    private final String mStringsAccessibilityPlay;
    private final String mStringsAccessibilityPause;
    private boolean mPlaying;

    Bitmap mPlayPressed;
    Bitmap mPausePressed;
    Bitmap mPlayFocused;
    Bitmap mPauseFocused;

    /**
     * The check runs after advance, so with 21 frames a full move from index 0 to 20 takes 20 runs
     * before the runnable stops re-posting itself.
     */
    private Runnable mAnimator = new Runnable() {

        @Override
        public void run() {
            advance();
            // && binds tighter than ||, so this reads as: keep going while the index has not
            // reached the end that matches mPlaying.
            if (mPlaying && !isLast() || !mPlaying && !isFirst()) {
                postOnAnimationDelayed(this, ANIMATION_INTERVAL);
            }
        }
    };

    public PlayPauseButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        mPaint = new Paint();
        // Runs inside the superclass constructor, so field initializers declared in a subclass
        // have not run yet when loadBitmaps executes.
        loadBitmaps();
        Resources res = context.getResources();
        mStringsAccessibilityPlay = res
                .getString(R.string.movie_creator_strings_accessibility_play_txt);
        mStringsAccessibilityPause = res
                .getString(R.string.movie_creator_strings_accessibility_stop_txt);
        setContentDescription(mStringsAccessibilityPlay);
        mLabelImage = LabelImage.PLAY;
    }

    /**
     * Set state to playing.
     * 
     * @param animate Whether to animate the button or to change the icon immediately.
     */
    public void setPlaying(boolean animate) {
        // Repeated calls while already playing change nothing.
        if (!mPlaying) {
            mPlaying = true;
            setContentDescription(mStringsAccessibilityPause);
            if (animate) {
                // Dropping any pending run first keeps a single runnable stepping; if a pause
                // animation is midway, the new run reverses it because advance reads mPlaying.
                removeCallbacks(mAnimator);
                postOnAnimation(mAnimator);
            } else {
                mCurrentImageIndex = mPlayPauseBitmap.size() - 1;
                mLabelImage = LabelImage.PAUSE;
                invalidate();
            }
        }
    }

    /**
     * Set state to pausing.
     * 
     * @param animate Whether to animate the button or to change the icon immediately.
     */
    public void setPausing(boolean animate) {
        if (mPlaying) {
            mPlaying = false;
            setContentDescription(mStringsAccessibilityPlay);
            if (animate) {
                // Same reasoning as in setPlaying: only one animator may be queued, and it now
                // steps back toward index 0.
                removeCallbacks(mAnimator);
                postOnAnimation(mAnimator);
            } else {
                mCurrentImageIndex = 0;
                mLabelImage = LabelImage.PLAY;
                invalidate();
            }
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Redraw so getCurrentBitmap can swap in the pressed variant.
        invalidate();
    }

    public void releaseBitmaps() {
        // Cancel the animator first so no queued step draws a recycled bitmap; with the list
        // cleared, onDraw then draws nothing.
        removeCallbacks(mAnimator);
        for (Bitmap b : mPlayPauseBitmap) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        mPlayPauseBitmap.clear();
        Bitmap[] bitmaps = new Bitmap[] {
                mPlayPressed,
                mPausePressed,
                mPlayFocused,
                mPauseFocused
        };
        for (Bitmap b : bitmaps) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        mPlayPressed = null;
        mPausePressed = null;
        mPlayFocused = null;
        mPauseFocused = null;
    }

    public LabelImage getLabelImage() {
        return mLabelImage;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Redraw so the focused variant appears or disappears.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getCurrentBitmap();
        if (bitmap != null) {
            // Drawn unscaled at the padding offset; sizing happens once in getResizedBitmap.
            canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), mPaint);
        }
    }

    abstract void loadBitmaps();

    /**
     * Decodes the resource, scales it to the button's width and height keeping its aspect ratio,
     * then recycles the decoded source.
     */
    Bitmap getResizedBitmap(int resId) {
        Resources res = getResources();
        int width = res.getDimensionPixelSize(R.dimen.play_pause_button_width);
        int height = res.getDimensionPixelSize(R.dimen.play_pause_button_height);
        Bitmap b = BitmapFactory.decodeResource(res, resId);
        Bitmap resizedBitmap = MovieCreatorUtil.resizeBitmap(b,
                width, height, MovieCreatorUtil.ResizeBitmapScaleType.FIXED_ASPECT_RATIO);
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
        return resizedBitmap;
    }

    private Bitmap getCurrentBitmap() {
        Bitmap bitmap = null;
        if (mPlayPauseBitmap.size() == 0) {
            bitmap = null;
        } else {
            bitmap = mPlayPauseBitmap.get(mCurrentImageIndex);

            // Pressed wins over focused, and the variants replace only the two end frames; a
            // mid-animation frame is shown as is.
            if (isPressed()) {
                if (isFirst()) {
                    bitmap = mPlayPressed;
                } else if (isLast()) {
                    bitmap = mPausePressed;
                }
            } else if (isFocused()) {
                if (isFirst()) {
                    bitmap = mPlayFocused;
                } else if (isLast()) {
                    bitmap = mPauseFocused;
                }
            }
        }

        return bitmap;
    }

    /**
     * Moves one step toward the end that matches mPlaying, never past it, and sets ANIMATING
     * unless an end is reached; with a single frame both ends hold and PLAY wins because it is
     * checked last.
     */
    private void advance() {
        if (mPlaying) {
            if (!isLast()) {
                mCurrentImageIndex++;
            }
        } else if (!isFirst()) {
            mCurrentImageIndex--;
        }
        invalidate();
        mLabelImage = LabelImage.ANIMATING;
        if (isLast()) {
            mLabelImage = LabelImage.PAUSE;
        }
        if (isFirst()) {
            mLabelImage = LabelImage.PLAY;
        }
    }

    private boolean isFirst() {
        // Uses <= so an index of -1, left by setPlaying on an empty list, still counts as first.
        return mCurrentImageIndex <= 0;
    }

    private boolean isLast() {
        return mCurrentImageIndex >= mPlayPauseBitmap.size() - 1;
    }

    /**
     * Indicator image of the button.
     */
    public static enum LabelImage {
        PLAY,
        PAUSE,
        ANIMATING
    }
}
