package uk.org.minerio.awt;

import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Opens a URL in the native browser through java.awt.Desktop. Failures (no desktop support, no
 * browser, a URL that is no URI) are logged, not thrown.
 */
public final class Desktop {

    private Desktop() {
    }

    public static void browse(URL url) {
        try {
            // A null url also ends up in the catch. Its NullPointerException is logged like any
            // other failure.
            java.awt.Desktop.getDesktop().browse(url.toURI());
        } catch (Exception ex) {
            Logger.getLogger(Desktop.class).error("Unable to open browser to " + url, ex);
        }
    }
}
