package uk.org.minerio.control;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.Nullable;

/**
 * Each control must implement an instance of this method in order to reflect any changes in their underlying property values.
 */
public abstract class MineRioControlSupport implements MineRioControl {

    @Nullable ControlSet controlSet;

    @Override
    public void setControlSet(final @Nullable ControlSet newCS) {
        // The listener moves from the old set to the new one. propertyChangeListener() must return
        // the same instance on every call, or removal from the old set will not find the listener
        // added earlier.
        final ControlSet oldCS = controlSet;
        controlSet = newCS;
        if (oldCS != null) {
            oldCS.removePropertyChangeListener(propertyChangeListener());
        }
        if (newCS != null) {
            newCS.addPropertyChangeListener(propertyChangeListener());
        }
    }

    @Override
    public final @Nullable ControlSet getControlSet() {
        return controlSet;
    }

    public abstract PropertyChangeListener propertyChangeListener();
}
