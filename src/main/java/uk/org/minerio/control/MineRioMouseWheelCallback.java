/*
 * A callback for wheel moves up or down, each given retry attempts and a sleep time in
 * milliseconds.
 */
package uk.org.minerio.control;

public interface MineRioMouseWheelCallback {

    void wheelMovedUp(final int retryAttempts, final int timeToSleepMs);
    void wheelMovedDown(final int retryAttempts, final int timeToSleepMs);
}
