package uk.org.minerio.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import fj.data.Option;

/**
 * File helpers: whole-file reads, copies and line files.
 */
public class FileProcessing {

    private static final Logger LOGGER = Logger.getLogger(FileProcessing.class);

    private FileProcessing() {
    }

    /**
     * The bytes of file, or none if it cannot be read.
     */
    public static Option<byte[]> readToByteArray(File file) {
        try {
            // Read failures are logged and turned into none, so callers never see the exception.
            return Option.some(FileUtils.readFileToByteArray(file));
        } catch (IOException e) {
            LOGGER.error("Cannot read " + file, e);
            return Option.none();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        FileUtils.copyFile(source, destination);
    }

    public static void copyDirectory(File source, File destination) throws IOException {
        FileUtils.copyDirectory(source, destination);
    }

    /**
     * The lines of file; empty if it does not exist or cannot be read.
     */
    public static Vector<String> getTextVectorFromFile(File file) {
        // A missing file gives an empty list without logging; other read errors are logged.
        if (!file.exists()) {
            return new Vector<String>();
        }
        try {
            // Lines are decoded with the platform default charset, so non-ASCII text can read
            // differently from one machine to another.
            return new Vector<String>(FileUtils.readLines(file, Charset.defaultCharset()));
        } catch (IOException e) {
            LOGGER.error("Cannot read " + file, e);
            return new Vector<String>();
        }
    }

    /**
     * Adds line (and a line end) to the end of the file at path, creating it if needed.
     */
    public static void appendFile(String path, String line) throws IOException {
        // The append flag keeps existing content; the line end is the system line separator.
        FileUtils.writeLines(new File(path), Collections.singleton(line), true);
    }

    /**
     * Replaces the file at path with lines, one a line.
     */
    public static void writeFile(String path, Vector<String> lines) {
        try {
            // Write errors are logged, not thrown, so callers cannot tell whether the file was
            // written.
            FileUtils.writeLines(new File(path), lines);
        } catch (IOException e) {
            LOGGER.error("Cannot write " + path, e);
        }
    }

    public static boolean deleteFile(File file) {
        // False when the file could not be deleted, including when it does not exist.
        return file.delete();
    }
}
