package uk.org.minerio.util;

import java.util.Locale;

/**
 * The operating systems the program distinguishes; any other is Unknown.
 */
public enum OperatingSystem {
    Windows,
    MacOSX,
    Unknown;

    public static OperatingSystem getOperatingSystem() {
        // A missing property becomes empty and yields Unknown; the fixed locale keeps lower-casing
        // independent of the default locale.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (name.contains("windows")) {
            return Windows;
        }
        // Checked after Windows, so a name containing both counts as Windows.
        if (name.contains("mac")) {
            return MacOSX;
        }
        return Unknown;
    }
}
