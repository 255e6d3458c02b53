package com.velnenor.moviecreator.editor;

/**
 * The interface of video sync frame time table.
 */
public interface FrameTimetable {

    /**
     * The option when searching frame time.
     */
    public enum SearchOption {
        /**
         * Options ending in _SYNC only match sync frames. The others match any frame.
         */
        PREVIOUS,
        PREVIOUS_SYNC,
        CLOSEST,
        CLOSEST_SYNC,
        NEXT,
        NEXT_SYNC
    }

    /**
     * Release resources.
     */
    public void release();

    /**
     * Search frame time for requested timeUs
     * 
     * @param timeUs
     *          The requested time in microseconds.
     * @param option
     *          The option when searching frame time.
     * @return The frame time.
     */
    public long searchFrameTime(long timeUs, SearchOption option);

}
