package com.velnenor.moviecreator.player;

/**
 * Synchronize video decoding with audio decoding.
 */
public class AVSyncInfo {
    private long mPosition;
    private long mPresentationTime;

    /**
     * Update audio frame's presentation time.
     *
     * @param timeUs frame's presentation time in microseconds.
     */
    public synchronized void updatePosition(long timeUs) {
        mPosition = timeUs;
        notifyAll();
    }

    /**
     * Wait until audio frame's presentation time reaches the given time.
     *
     * @param timeUs frame's presentation time.
     * @return current audio frame's presentation time.
     * @throws InterruptedException
     */
    public synchronized long waitUntil(long timeUs) throws InterruptedException {
        mPresentationTime = timeUs;
        // The loop rechecks after every wake-up because notifyAll wakes every waiter. If audio is
        // already at or past timeUs, this returns at once without calling runBeforeWait.
        while (mPosition < timeUs) {
            runBeforeWait();
            wait();
        }
        return mPosition;
    }

    /**
     * Do nothing.
     * Override this method if you need to do something before waiting.
     *
     * @throws InterruptedException
     */
    protected synchronized void runBeforeWait() throws InterruptedException {

    }

    /**
     * Set audio frame's presentation time to max value.
     */
    public synchronized void quit() {
        // Long.MAX_VALUE passes every waitUntil check, so all blocked video waiters are released
        // and later calls never block.
        mPosition = Long.MAX_VALUE;
        notifyAll();
    }

    public synchronized long getUpdatePosition() {
        return mPosition;
    }

    public synchronized long getPresentationTime() {
        return mPresentationTime;
    }

}
