/*
 * Adapts a PropertyChangeSupport into a PropertyFirer that forwards each name, old value and new
 * value unchanged to that support.
 */
package uk.org.minerio.control;

import java.beans.PropertyChangeSupport;

public class PropertyFirers {

    public static PropertyFirer getInstance(final PropertyChangeSupport support) {
        return new PropertyFirer() {
            @Override
            public void firePropertyChange(final String name, final Object oldValue, final Object newValue) {
                support.firePropertyChange(name, oldValue, newValue);
            }
        };
    }
}
