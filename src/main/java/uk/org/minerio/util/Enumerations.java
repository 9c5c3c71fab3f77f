package uk.org.minerio.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Lets an Enumeration be used in a for-each loop.
 */
public class Enumerations {

    private Enumerations() {
    }

    public static <T> Iterable<T> iterable(final Enumeration<T> enumeration) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                // Copies what remains of the enumeration, so only the first loop sees its
                // elements.
                return Collections.list(enumeration).iterator();
            }
        };
    }
}
