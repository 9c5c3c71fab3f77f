/*
 * A callback with three layout operations, one of them overloaded with a forced-change flag.
 */
package uk.org.minerio.control;

public interface MineRioLayoutCallback {

    void restoreLastLiveLayout();

    void enforceMaxLayoutInPlayback(boolean forcedChange);

    void enforceMaxLayoutInPlayback();
}
