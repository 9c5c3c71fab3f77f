package uk.org.minerio.util;

/**
 * Null-safe string comparisons.
 */
public class Strings {

    private Strings() {
    }

    /**
     * True when both are null, or both are non-null and equal ignoring case.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Compares ignoring case; null sorts before any string.
     */
    public static int compareToIgnoreCase(String a, String b) {
        if (a == null) {
            // Two nulls compare equal, matching equalsIgnoreCase.
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareToIgnoreCase(b);
    }
}
