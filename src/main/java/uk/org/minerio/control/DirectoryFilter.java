/*
 * Keeps a listed name only when dir joined with name is a directory on disk.
 */
package uk.org.minerio.control;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only names of sub-directories.
 */
class DirectoryFilter implements FilenameFilter {

    public boolean accept(final File dir, final String name) {
        // A name that does not exist gives false.
        return new File(dir, name).isDirectory();
    }
}
