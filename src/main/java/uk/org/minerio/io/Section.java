/*
 * Named group of key/value properties with case-insensitive keys, kept in insertion order.
 * setProperty replaces the value of a matching key or appends a new Property. getProperty returns
 * null when no key matches. getProperties returns a new array on each call.
 */
package uk.org.minerio.io;

import java.util.Vector;

import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.Strings;

class Section {

    private String name = null;
    private final Vector           properties = new Vector();

    public Section( final String name ) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setProperty(final String key, final String value) {
        Property p = findProperty(key);
        if (p != null) {
            p.setValue(value);
        } else {
            p = new Property(key, value);
            this.properties.addElement(p);
        }
    }

    @Nullable
    public String getProperty(final String key) {
        final Property p = findProperty(key);
        return p != null ? p.getValue() : null;
    }

    public Property[] getProperties() {
        final Property[] toReturn = new Property[ properties.size() ];
        properties.copyInto(toReturn);
        return toReturn;
    }

    /**
     * A linear scan that returns the first key equal to the argument, ignoring case.
     */
    @Nullable
    private Property findProperty(final String key) {
        final int numProperties = this.properties.size();
        for (int i = 0; i < numProperties; i++) {
            final Property p = (Property)this.properties.elementAt(i);
            if (Strings.equalsIgnoreCase(p.getKey(), key)) {
                return p;
            }
        }
        return null;
    }
}
