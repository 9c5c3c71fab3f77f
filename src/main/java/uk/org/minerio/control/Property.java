/*
 * Pairs a property name with its value type. Listeners can match change events by name and read
 * old and new values as typed Options. Firing goes through a PropertyFirer, and registration uses
 * a Component's name-specific listener methods.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

public final class Property<T> {

    private final Class<T> clazz;
    private final String name;

    public Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    /**
     * clazz.cast throws ClassCastException when the event value has another type; a null value
     * yields none instead of failing.
     */
    public @NotNull Option<T> oldValue(PropertyChangeEvent event) {
        return Option.fromNull(clazz.cast(event.getOldValue()));
    }

    public @NotNull Option<T> newValue(PropertyChangeEvent event) {
        return Option.fromNull(clazz.cast(event.getNewValue()));
    }

    public boolean matches(PropertyChangeEvent event) {
        return this.name.equals(event.getPropertyName());
    }

    public void changed(PropertyFirer on, T oldValue, T newValue) {
        on.firePropertyChange(name, oldValue, newValue);
    }

    public void removeListener(Component on, PropertyChangeListener listener) {
        on.removePropertyChangeListener(name, listener);
    }

    public void addListener(Component on, PropertyChangeListener listener) {
        on.addPropertyChangeListener(name, listener);
    }
}
