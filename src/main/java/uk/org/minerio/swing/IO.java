package uk.org.minerio.swing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static file and stream helpers.
 */
public final class IO
{
    private IO()
    {
    }

    /**
     * Turns a name into one that is safe as a single file name: characters that are not allowed
     * in file names on Windows or Unix, and control characters, become '_'.
     */
    public static String sanitise(String name)
    {
        // Each matching character becomes one '_', so the length is kept: "a/b:c" becomes "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Moves a file or folder, throwing if the move fails.
     */
    public static void moveFile(File from, File to) throws IOException
    {
        // A plain rename is tried first. It can fail, for example across file systems, and the
        // commons-io move then copies and deletes instead.
        if (from.renameTo(to))
            return;
        if (from.isDirectory())
            FileUtils.moveDirectory(from, to);
        else
            FileUtils.moveFile(from, to);
    }

    /**
     * Deletes a file, or a folder with everything in it, throwing if it cannot be deleted.
     */
    public static void deleteFile(File file) throws IOException
    {
        // A missing file is not an error: nothing happens and nothing is thrown.
        if (file.isDirectory())
            FileUtils.deleteDirectory(file);
        else if (file.exists() && !file.delete())
            throw new IOException("Unable to delete " + file);
    }

    /**
     * Marks a file or folder, and everything under it, for deletion when the JVM exits.
     */
    public static void deleteOnExitWithSubFolders(File file)
    {
        // Registered parent first: deleteOnExit deletes in reverse order, so children go first.
        file.deleteOnExit();
        final File[] children = file.listFiles();
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion.
        if (children != null)
            for (File child : children)
                deleteOnExitWithSubFolders(child);
    }

    /**
     * Reads the whole content at a URL as a String.
     */
    public static String slurp(URL url) throws IOException
    {
        final InputStream in = url.openStream();
        try {
            return IOUtils.toString(in);
        } finally {
            in.close();
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        IOUtils.copy(in, out);
    }

    /**
     * Extracts a zip stream into a folder, creating sub-folders as needed.
     */
    public static void extractZip(File folder, InputStream in) throws IOException
    {
        // A null stream is reported here as an IOException rather than failing later inside
        // ZipInputStream.
        if (in == null)
            throw new IOException("No zip data to extract into " + folder);
        final ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final File target = new File(folder, entry.getName());
                // An entry whose canonical path leaves the folder, such as "../x", stops
                // extraction with an exception, and entries already written stay. The trailing
                // separator keeps a sibling such as "out2" from passing as inside "out".
                final String root = folder.getCanonicalPath() + File.separator;
                if (!(target.getCanonicalPath() + File.separator).startsWith(root))
                    throw new IOException("Zip entry outside " + folder + ": " + entry.getName());
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    // Parent folders are created even when the zip has no directory entries for
                    // them.
                    FileUtils.forceMkdir(target.getParentFile());
                    final OutputStream out = new FileOutputStream(target);
                    try {
                        // copy reads only the current entry. getNextEntry then moves on to the
                        // next one.
                        IOUtils.copy(zip, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            // Closing the zip stream also closes the given input stream.
            zip.close();
        }
    }
}
