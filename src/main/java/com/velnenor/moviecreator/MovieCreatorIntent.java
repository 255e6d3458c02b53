package com.velnenor.moviecreator;

/**
 * The Intent definitions for creating and editing videos.
 */
public class MovieCreatorIntent {
    /**
     * Only the action string lives here; it must equal the action the timeshift editor activity
     * declares.
     */
    private MovieCreatorIntent() {
        // Private constructor to prevent instantiation.
    }

    /**
     * Activity action for editing a video in the timeshift video editor.
     */
    public static final String ACTION_TIMESHIFT_VIDEO_EDITOR =
            "com.velnenor.moviecreator.intent.action.TIMESHIFT_VIDEO_EDITOR";
}
