/*
 * Builds dvdauthor argument lists from Option values and runs the program: dvdauthor.exe through
 * Exec on Windows, dvdauthor through ExecInstalled elsewhere. Both runs join output lines with
 * newlines, and that text is not returned.
 */
package uk.org.minerio.dvd;

import fj.F2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.org.minerio.util.OperatingSystem;

public final class DvdAuthor {

    public static final class Option {

        private Option(String... strings) {
            this.strings = Arrays.asList(strings);
        }

        private final List<String> strings;

        public List<String> getStrings() {
            // Returns a read-only view, so callers cannot alter an option's arguments.
            return Collections.unmodifiableList(strings);
        }
    }

    /**
     * Factory method for the x option
     */
    public static Option x(File structure) {
        // Passes the path as the File holds it, which may be relative, whereas file and o pass
        // absolute paths.
        return new Option("-x", structure.toString());
    }

    /**
     * Factory method for a file
     */
    public static Option file(File filename) {
        return new Option(filename.getAbsolutePath());
    }

    /**
     * Run DVDAuthor with the given options.
     * @param options the options to pass to DVDAuthor
     */
    public static void dvdAuthor(final Option... options) throws IOException, InterruptedException {
        // Arguments keep the order in which the options were given.
        List<String> flattened = new ArrayList<>();
        for (Option o : options) {
            flattened.addAll(o.getStrings());
        }
        System.getProperty("os.name");
        if (OperatingSystem.getOperatingSystem() == OperatingSystem.Windows) {
            Exec.ute("dvdauthor.exe", flattened, "", new F2<String, String, String>() {
                @Override
                public String f(final String a, final String b) {
                    return a.isEmpty() ? b : a + '\n' + b;
                }
            });
        } else {
            ExecInstalled.ute("dvdauthor", flattened, "", new F2<String, String, String>() {
                @Override
                public String f(final String a, final String b) {
                    return a.isEmpty() ? b : a + '\n' + b;
                }
            });
        }
    }

    /**
     * Factory method for the video option.
     * @param type Video type
     */
    public static Option video(String type) {
        return new Option("-video", type);
    }

    /**
     * Factory method for setting the output directory
     */
    public static Option o(File destination) {
        return new Option("-o", destination.getAbsolutePath());
    }
}
