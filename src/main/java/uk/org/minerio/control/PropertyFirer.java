/*
 * A single-method hook that fires a named property change with its old and new values.
 */
package uk.org.minerio.control;

public interface PropertyFirer {

    void firePropertyChange(String name, Object oldValue, Object newValue);
}
