package com.velnenor.moviecreator.util;

/**
 * Checks on the source contents.
 */
public class ContentsCheckUtil {

    private static final int LONG_LENGTH_OF_4K = 3840;
    private static final int SHORT_LENGTH_OF_4K = 2160;

    private ContentsCheckUtil() {
    }

    /**
     * Sides are compared by length, so the result does not depend on orientation: 2160x3840
     * counts as 4k, 3840x2100 does not.
     */
    public static boolean is4kVideo(int width, int height) {
        int longLength = Math.max(width, height);
        int shortLength = Math.min(width, height);
        return longLength >= LONG_LENGTH_OF_4K && shortLength >= SHORT_LENGTH_OF_4K;
    }
}
