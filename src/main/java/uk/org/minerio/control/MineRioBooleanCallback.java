/*
 * Lets a caller write and read one boolean state through a callback.
 */
package uk.org.minerio.control;

public interface MineRioBooleanCallback {

    void setBoolean(final boolean state);
    boolean getBoolean();
}
