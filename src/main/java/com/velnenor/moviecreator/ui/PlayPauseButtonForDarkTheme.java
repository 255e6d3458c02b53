/*
 * Supplies the dark-background artwork: a strip running from the play icon through nineteen
 * transition frames to the stop icon, plus pressed and focused images for both ends. Every image
 * goes through getResizedBitmap, so all of them share the button's dimensions.
 */
package com.velnenor.moviecreator.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.velnenor.moviecreator.R;

/**
 * Play/pause control button for dark backgrounds.
 */
public class PlayPauseButtonForDarkTheme extends PlayPauseButtonBase {

    public PlayPauseButtonForDarkTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void loadBitmaps() {
        // Order matters: the base class treats index 0 as the play state and the last index as the
        // pause state. The 21 entries give 20 animation steps, about 320 ms at 16 ms per step.
        int[] resids = new int[] {
                R.drawable.cam_edit_play_icn,
                R.drawable.cam_editor_play_pause_1,
                R.drawable.cam_editor_play_pause_2,
                R.drawable.cam_editor_play_pause_3,
                R.drawable.cam_editor_play_pause_4,
                R.drawable.cam_editor_play_pause_5,
                R.drawable.cam_editor_play_pause_6,
                R.drawable.cam_editor_play_pause_7,
                R.drawable.cam_editor_play_pause_8,
                R.drawable.cam_editor_play_pause_9,
                R.drawable.cam_editor_play_pause_10,
                R.drawable.cam_editor_play_pause_11,
                R.drawable.cam_editor_play_pause_12,
                R.drawable.cam_editor_play_pause_13,
                R.drawable.cam_editor_play_pause_14,
                R.drawable.cam_editor_play_pause_15,
                R.drawable.cam_editor_play_pause_16,
                R.drawable.cam_editor_play_pause_17,
                R.drawable.cam_editor_play_pause_18,
                R.drawable.cam_editor_play_pause_19,
                R.drawable.cam_edit_stop_icn
        };
        for (int resId : resids) {
            mPlayPauseBitmap.add(getResizedBitmap(resId));
        }
        // These replace the first or last frame while the button is pressed or focused.
        mPlayPressed = getResizedBitmap(R.drawable.cam_editor_play_pressed);
        mPausePressed = getResizedBitmap(R.drawable.cam_editor_pause_pressed);
        mPlayFocused = getResizedBitmap(R.drawable.cam_editor_play_focused);
        mPauseFocused = getResizedBitmap(R.drawable.cam_editor_pause_focused);
    }
}
