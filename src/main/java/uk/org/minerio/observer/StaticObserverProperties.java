/*
 * Finds the per-user settings folder when the class loads and reads the saved user locale from the
 * observer.properties file inside it. On Windows, loading the class also moves known settings
 * files out of older home and install locations into that folder. Static fields are initialised in
 * declaration order, so the folder is settled before the properties file path is built from it.
 */
package uk.org.minerio.observer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.OperatingSystem;
import uk.org.minerio.util.PlatformUtilities;

public class StaticObserverProperties {
    public static final String APPLICATION_NAME = "ObserVer";
    /**
     * The migration runs once, at class initialisation; this field must stay above
     * observerProperties, which is built from it.
     */
    static final File settingsDirectory = moveSettingsToSystemSettingsLocation();
    private static final File observerProperties = new File(settingsDirectory, "observer.properties");
    /**
     * Stream over the Maven pom.properties packaged with the application; it is null when that
     * resource is not on the classpath.
     */
    static final InputStream is = MineRioObserVer.class.getResourceAsStream("/META-INF/maven/uk-org-minerio/observer/pom.properties");


    /**
     * Returns the default locale when the properties file is absent, cannot be read, or holds a
     * userLocale value that cannot be parsed.
     */
    public static Locale getUserLocale() {
        Properties properties = new Properties();
        try {
            File file = getPropertiesFileLocation();
            if(file == null)
                return Locale.getDefault();
            FileInputStream inputStream = new FileInputStream(file);
            properties.load(inputStream);
            inputStream.close();
            try {
                // The value is Locale.toString(), read as ObserverProperties reads it. A missing key
                // makes the split throw NullPointerException, which the catch below turns into the
                // default locale.
                return ObserverProperties.stringToLocale.f(properties.getProperty("userLocale"));
            }
            catch(Exception e) {
                return Locale.getDefault();
            }
        }
        catch (IOException ex) {
            Logger.getLogger(StaticObserverProperties.class).error("Unable to load properties file", ex);
            return Locale.getDefault();
        }
    }

    @Nullable
    private static File getPropertiesFileLocation() {
        // Null means no settings file has been saved yet, and getUserLocale then uses the default
        // locale.
        if(observerProperties.exists())
            return observerProperties;
        return null;
    }

    private static File moveSettingsToSystemSettingsLocation() {
        // The folder is created if missing; a failed mkdirs is only logged, and the folder is
        // still returned.
        File applicationDataFolder = PlatformUtilities.getUserApplicationDataFolder(APPLICATION_NAME);

        if(!applicationDataFolder.exists() && !applicationDataFolder.mkdirs()) {
            Logger.getLogger(StaticObserverProperties.class).error("Cannot make directory " + applicationDataFolder);
        }

        switch(OperatingSystem.getOperatingSystem()) {
            case Windows:
                // Searched in this order: the old home-directory folder first, then each install
                // folder.
                String[] wellKnownLocations = new String[]
                    {
                        System.getProperty("user.home") + File.separator + ".observer",
                        "C:\\Program Files\\Acme MineRio ObserVer",
                        "C:\\Program Files\\Globex MineRio ObserVer",
                        "C:\\Program Files\\MineRio ObserVer",
                        "C:\\Program Files\\Initech MineRio ObserVer",
                        "C:\\Program Files\\Umbrella MineRio ObserVer",
                        "C:\\Program Files\\Hooli MineRio ObserVer",
                        "C:\\Program Files\\Vandelay MineRio ObserVer",
                        "C:\\Program Files\\Stark MineRio ObserVer",
                        "C:\\Program Files\\DEMO MineRio ObserVer",
                    };
                String[] fileNames = new String[]
                    {
                        "profiles.xml",
                        "media_export_settings.xml",
                        "observer.properties",
                        "download_settings.xml",
                    };

                for(String location : wellKnownLocations) {
                    File dir = new File(location);
                    if(dir.exists() && dir.isDirectory()) {
                        for(String fileName : fileNames) {
                            File source = new File(dir, fileName);
                            File destination = new File(applicationDataFolder, fileName);

                            // A file is moved only if the destination lacks it, so the first
                            // location holding a given file wins and later copies stay where they
                            // are.
                            if(source.exists() && !destination.exists() && !source.renameTo(destination)) {
                                Logger.getLogger(StaticObserverProperties.class).error("Could not move " + source.getAbsolutePath() + " to " + destination.getAbsolutePath());
                            }
                        }

                        // A legacy folder is deleted only when the moves left it empty. listFiles
                        // returns null on an I/O error; that case is treated as empty, and a
                        // failed delete is then logged.
                        File[] contents = dir.listFiles();

                        if(contents == null || contents.length == 0) {
                            if(!dir.delete()) {
                                Logger.getLogger(StaticObserverProperties.class).error("Could not delete empty directory " + dir.getAbsolutePath());
                            }
                        }
                    }
                }

            // The Windows case has no return and continues into these cases, so all three return
            // the same folder.
            case Unknown:
            case MacOSX:
                return applicationDataFolder;
        }

        // Reached only for an operating-system value the switch does not list.
        throw new IllegalStateException();
    }
}
