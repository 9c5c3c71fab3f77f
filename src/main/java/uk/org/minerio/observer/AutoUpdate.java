/*
 * Compares the running version with the newest one advertised by an update site. If the advertised
 * version is later and the user agrees, it opens the download page in the desktop browser and ends
 * the process. check is the entry point and logs every failure instead of throwing it. checkImpl
 * reads only the first line from the site, parses it and asks the user.
 */
package uk.org.minerio.observer;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/** Checker for new versions of Observer. */
public class AutoUpdate {

    private static final ResourceBundle resources = ResourceBundle.getBundle(AutoUpdate.class.getName(),
    StaticObserverProperties.getUserLocale());

    private static final String OBSERVER_VERSION_XX_IS_NOW_AVAILABLE_FOR_DOWNLOAD_PLEASE_INSTALL_IT = resources
    .getString("ObserverVersionXXIsNowAvailableForDownloadPleaseInstallIt");

    private static final String UPDATE_OBSERVER = resources.getString("UpdateObserver");

    /**
     * Version strings ending in "-SNAPSHOT" or "-dev" suppress the parse warning.
     * MalformedURLException is a subclass of IOException, so it must be caught before the
     * IOException clause to be handled separately.
     */
    public static void check(JFrame frame, String currentVersion, String updateSite) {
        try {
            checkImpl(frame, currentVersion, updateSite);
        } catch (NumberFormatException e) {
            if (!currentVersion.endsWith("-SNAPSHOT") && !currentVersion.endsWith("-dev")) {
                Logger.getLogger(AutoUpdate.class).warn(
                        "Unable to check for updates, error parsing application version number \""
                                + currentVersion + "\"");
            }
        } catch (MalformedURLException e) {
            if (!currentVersion.endsWith("-SNAPSHOT") && !currentVersion.endsWith("-dev")) {
                Logger.getLogger(AutoUpdate.class).warn(
                        "Unable to check for updates, error parsing application version number \""
                                + currentVersion + "\"");
            }
        } catch (IOException e) {
            Logger.getLogger(AutoUpdate.class).error("", e);
        } catch (URISyntaxException e) {
            Logger.getLogger(AutoUpdate.class).error("", e);
        }
    }

    public static void checkImpl(JFrame frame, String currentVersion, String updateSite) throws IOException,
    URISyntaxException, NumberFormatException {
        // The site string must be a full URL, and only the first line of its response is read.
        URL url = new URL(updateSite);
        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
        // The first line has the form "<version> = <download URI>"
        String[] parts = reader.readLine().split(" = ");
        // For a first line "2.1 = x", the split on " = " gives parts "2.1" and "x". The dialog
        // shows only when that version is later than the current one.
        if (Version.version(parts[0]).isLaterThan(Version.version(currentVersion))) {
            int result = JOptionPane.showConfirmDialog(frame, String.format(
                    OBSERVER_VERSION_XX_IS_NOW_AVAILABLE_FOR_DOWNLOAD_PLEASE_INSTALL_IT, parts[0]),
                    UPDATE_OBSERVER, JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                // The URI part is trimmed so trailing whitespace on the line does not break URI
                // parsing.
                Desktop.getDesktop().browse(new URI(parts[1].trim()));
                // The JVM exits right after handing the page to the browser, so the user can
                // install the new version.
                System.exit(0);
            }
        }
        reader.close();
    }
}
