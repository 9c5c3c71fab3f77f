package uk.org.minerio.util;

import java.io.File;
import java.util.Locale;

/**
 * Miscellaneous small non-domain specific utilities related to
 * platform operations on which Java runs
 */
public class PlatformUtilities {

    private PlatformUtilities() {

    }



    /**
     * Gets the application data folder in the user scope
     * on the file system, this approach follows conventions for the
     * various OS application types
     *
     * @param applicationName the name of the application that dictates the data folder name
     * @return the file representing the folder for application to store user state
     */
    public static File getUserApplicationDataFolder(final String applicationName) {

        if(applicationName == null)
            throw new NullPointerException("applicationName == null");

        File folder = null;

        // The File is only built, not created. On Windows the name is used as given under APPDATA.
        // Elsewhere "MyApp" becomes the hidden folder "~/.myapp".
        if(System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows")) {
            folder = new File(System.getenv("APPDATA"), applicationName);
        } else {
            folder = new File(System.getProperty("user.home"), "." + applicationName.toLowerCase(Locale.ENGLISH));
        }

        return folder;
    }
}
