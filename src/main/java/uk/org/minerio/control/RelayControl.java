/*
 * A control that is notified of host changes and of new closed-relay bitmask values.
 */
package uk.org.minerio.control;

public interface RelayControl extends MineRioControl {

    void onHostChange(long oldHost, long newHost);

    void onClosedRelayBitmaskChange(long value);
}
