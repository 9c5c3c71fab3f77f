package uk.org.minerio.util;

import org.apache.log4j.Logger;

/**
 * This class stores some timings
 * For instance, when the playback starts, what is the real time
 */
public final class TimingContext {

    /**
     * The conversion factor between milliseconds and nanoseconds
     */
    private static final long MILLIS_TO_NANOS = 1000000;

    /**
     * Number of tests to perform to calculate the average time the thread takes to sleep
     */
    private static final int NUMBER_SLEEP_TESTS = 10;

    /**
     * Stores the shortest time in milliseconds that the thread can sleep
     * This is intended to stop the thread from 'timeslicing' between 1ms
     * when other threads are also running
     * Note this is calculated once per application session in the static block
     */
    private static long SHORTEST_SLEEP_TIME;

    static {
        // Calculate the average time (ms) that a 1ms sleep actually takes
        try {
            // This runs once, when the class loads, and blocks for at least ten sleeps. The
            // integer division truncates, so an average of 1.9 ms gives 1. If the thread is
            // interrupted, SHORTEST_SLEEP_TIME stays 0.
            long total = 0;
            for (int i = 0; i < NUMBER_SLEEP_TESTS; i++) {

                long start = System.nanoTime(); // Use nano time, smaller values
                Thread.sleep(1);
                long end = System.nanoTime() - start;
                total += end;
            }

            // Obtain an average time the thread takes to sleep and immediately wake
            // This will be the shortest time in milliseconds the thread can sleep
            SHORTEST_SLEEP_TIME = total / NUMBER_SLEEP_TESTS / MILLIS_TO_NANOS; // Divide by 1000000 to get milliseconds
        } catch (InterruptedException ex) {
            Logger.getLogger(TimingContext.class).error("Unable to calculate SHORTEST_SLEEP_TIME", ex);
        }
    }

    /**
     * Creates a new timing context
     */
    public TimingContext() {
    }

    /**
     * Shortest time (in milliseconds) that the thread can sleep
     */
    public static long getShortestSleepTime() {
        return SHORTEST_SLEEP_TIME;
    }

    /**
     * The real time during the application when the first JS/frame was received after every seek.
     * In 'play' mode, this represents when the user has clicked the play button after opening/seeking. This
     * applies whether the playback is forwards or backwards.
     */
    private long _realStartTime;

    /**
     * Sets the real start time to now. This can be set after seeking
     */
    public void setRealStartTime() {
        // nanoTime has an arbitrary origin, so getRealElapsedTime is only meaningful after this
        // has been called.
        _realStartTime = System.nanoTime();
    }

    /**
     * Returns the amount of real time elapsed since (from) the calling <code>setRealStartTime()</code>
     * @return The amount of time elapsed since the calling <code>setRealStartTime()</code>
     * in milliseconds
     */
    public long getRealElapsedTime() {
        // Returns the elapsed time in milliseconds
        // Use nanos as this is a smaller time period
        return (System.nanoTime() - _realStartTime) / MILLIS_TO_NANOS;
    }

   /**
     * The data time during the application when the first JS/frame was received after every seek.
     * In 'play' mode, this represents when the user has clicked the play button after opening/seeking. This
     * applies whether the playback is forwards or backwards.
     */
    private long _dataStartTime;

    /**
     * Sets the data start time
     */
    public void setDataStartTime(long time) {
        _dataStartTime = time;
    }

    /**
     * Returns the data start time, when the first JS/frame was received after the seek
     */
    public long getDataStartTime() {
        return _dataStartTime;
    }

    /**
     * Returns the video elapsed time of the original start, to the <code>currentDataTime</code> specified
     * After every seek, <code>_dataStartTime</code> is reset to be the time
     * new video is requested and written to the player
     */
    public long getDataElapsedTimeTo(long currentDataTime) {
        // -1 is never 2, so this always uses the forward formula.
        return getDataElapsedTimeTo(currentDataTime, -1);
    }

    /**
     * Returns the video elapsed time of the original start, to the <code>currentDataTime</code> specified
     * After every seek, <code>_dataStartTime</code> is reset to be the time
     * new video is requested and written to the player.
     * A <code>mode</code> of 2 means backwards playback.
     */
    public long getDataElapsedTimeTo(long currentDataTime, int mode) {
        final long videoElapsedTime;

        // Mode 2 swaps the operands so that backwards playback also gives a positive time. A start
        // of 5000 and a current time of 3000 give 2000.
        if (mode == 2) {
            // Figure out how much data has elapsed since the 1st JS received
            videoElapsedTime = _dataStartTime - currentDataTime;
        } else {
            // Use the formula where the current time is greater than the original in forward mode
            videoElapsedTime = currentDataTime - _dataStartTime;
        }

        return videoElapsedTime;
    }

    // For PLAY
    public long getTargetElapsedTime() {

        // For 1000 ms of real time, speed 4 gives 4000 and speed -4 gives 250. Speeds 0, 1 and -1
        // leave real time unchanged, and 0 is the default.
        long targetElapsedTime = getRealElapsedTime();

        // Check the multiplier
        int speed = _speedMultiplier;

        // Adjust accordingly
        if (speed < 0) {

            // Slow down
            targetElapsedTime /= Math.abs(speed);
        } else if (speed > 1) {

            // Speed up
            targetElapsedTime *= speed;
        }

        return targetElapsedTime;
    }

    /**
     * The amount to change the playback rate by. Values above 1 multiply the rate,
     * negative values divide it by their magnitude, others leave it at realtime.
     */
    private int _speedMultiplier;

    /**
     * The playback speed multiplier
     */
    public int getSpeedMultiplier() {
        return _speedMultiplier;
    }

    /**
     * Sets the playback speed multiplier
     */
    public void setSpeedMultiplier(int multiplier) {
        _speedMultiplier = multiplier;
    }
}
