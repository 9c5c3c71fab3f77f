package uk.org.minerio.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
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
        Vector<String> lines = new Vector<String>();
        if (!file.exists()) {
            return lines;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read " + file, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.debug("Cannot close " + file, e);
                }
            }
        }
        return lines;
    }

    /**
     * Adds line (and a line end) to the end of the file at path, creating it if needed.
     */
    public static void appendFile(String path, String line) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(path, true));
        try {
            writer.write(line);
            writer.newLine();
        } finally {
            writer.close();
        }
    }

    /**
     * Replaces the file at path with lines, one a line.
     */
    public static void writeFile(String path, Vector<String> lines) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(path, false));
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            LOGGER.error("Cannot write " + path, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOGGER.debug("Cannot close " + path, e);
                }
            }
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
