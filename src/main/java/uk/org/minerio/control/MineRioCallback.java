/*
 * A single callback hook that takes no input and returns nothing.
 */
package uk.org.minerio.control;

public interface MineRioCallback {

    void callback();
}
