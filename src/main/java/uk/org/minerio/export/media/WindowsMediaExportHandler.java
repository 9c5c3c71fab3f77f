/*
 * Builds the Windows-specific contents of an export disc, where each map pairs a local source file
 * with the path it takes on the disc. createObserver combines a located JRE folder under /jre, the
 * generated autorun scripts, and the observer jars and icon into one map; copyVideoFiles maps
 * chosen recordings into /video together with their companion index or properties files. Generated
 * files are written as temp files, and when one step fails it is logged and its entry left out
 * while the other steps still run.
 */
package uk.org.minerio.export.media;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import uk.org.minerio.util.ResourceHelper;

public class WindowsMediaExportHandler extends MediaExportHandler {

    @Override
    public Map<File, String> createAutorun() {

        Map<File, String> results = new HashMap<File, String>();
        File runBat = null;
        FileOutputStream fout = null;

        try {
            // run.bat is deleted when the JVM exits, so the disc must be written from this map
            // before then.
            runBat = File.createTempFile("run", ".bat");
            runBat.deleteOnExit();
            fout = new FileOutputStream(runBat);
            // Changes into the observer folder and starts observer.bat, which the next block maps
            // to /observer/observer.bat; lines end in a bare newline.
            String runBatStr = "@echo off\n" +
                    "echo Loading, please wait. This may take several minutes...\n" +
                    "cd observer\n" +
                    "observer.bat";
            (new PrintStream(fout)).print(runBatStr);
            fout.close();

            results.put(runBat, "/run.bat");

        } catch (IOException e) {
            Logger.getLogger(this.getClass()).error("Exception writing run.bat");
            Logger.getLogger(this.getClass()).error("", e);
            getLog().error("Exception writing run.bat", e);
        }

        try {
            // observer.bat is copied line by line from a classpath resource read as UTF-8; println
            // writes it back with the platform charset and line separator.
            InputStream is = ResourceHelper.getInputStream(
                    "uk/org/minerio/export/media/observer.bat");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            File observerBat = File.createTempFile("observer", ".bat");
            PrintWriter fw = new PrintWriter(new FileWriter(observerBat));
            String s;
            while ((s = br.readLine()) != null) {
                fw.println(s);
            }
            br.close();
            fw.close();
            results.put(observerBat, "/observer/observer.bat");

        } catch (IOException e) {
            Logger.getLogger(this.getClass()).error("Exception writing observer.bat");
            Logger.getLogger(this.getClass()).error("", e);
            getLog().error("Exception writing observer.bat", e);
        }

        try {
            File autoRun = File.createTempFile("autorun", ".inf");
            fout = new FileOutputStream(autoRun);
            // Uses CRLF line endings; open runs run.bat from the disc root, and the icon points to
            // the favicon that copyObserverFiles maps to /observer/favicon.ico.
            String fileContents = "[autorun]\r\nopen=run.bat\r\nicon=observer\\favicon.ico";
            (new PrintStream(fout)).print(fileContents);
            fout.close();
            results.put(autoRun, "autorun.inf");

        } catch (IOException e) {
            Logger.getLogger(this.getClass()).error("Exception writing autorun.inf");
            Logger.getLogger(this.getClass()).error("", e);
        }

        return results;
    }

    @Override
    public File locateJRE() {

        // The registry is only queried when the base class finds no JRE.
        File jreFolder = super.locateJRE();
        if (jreFolder == null) {
            Process proc = null;
            try {
                String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Runtime Environment";
                // First query lists the values of the JRE key, and the loop below stops at the
                // CurrentVersion line.
                proc = Runtime.getRuntime().exec("REG QUERY \"" + key + "\"");

                InputStream is = proc.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);

                String line;
                String currentVersion = null;
                while (((line = br.readLine()) != null) && currentVersion == null) {
                    line = line.trim();
                    if (line.startsWith("CurrentVersion")) {
                        // Expects REG QUERY lines of the form name, type, data separated by tabs,
                        // e.g. CurrentVersion<TAB>REG_SZ<TAB>value, so the third token is the
                        // data.
                        String[] tokens = line.split("\t");
                        currentVersion = tokens[2];
                    }
                }
                String javaHome = null;
                if (currentVersion != null) {
                    // Second query opens the subkey named by that version and reads its JavaHome
                    // value the same way.
                    proc = Runtime.getRuntime().exec("REG QUERY \"" + key + "\\" + currentVersion + "\"");
                    is = proc.getInputStream();
                    isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);
                    while (((line = br.readLine()) != null) && javaHome == null) {
                        line = line.trim();
                        if (line.startsWith("JavaHome")) {
                            String[] tokens = line.split("\t");
                            javaHome = tokens[2];
                        }
                    }
                }
                // If either value is missing, jreFolder stays null and the caller gets no JRE.
                if (javaHome != null) {
                    jreFolder = new File(javaHome);
                }

            } catch (IOException e) {
                Logger.getLogger(this.getClass()).error("Problem querying Windows registry...");
                Logger.getLogger(this.getClass()).error("", e);
            }
        }
        return jreFolder;
    }

    public Map<File, String> createObserver() {

        Map<File, String> results = new HashMap<File, String>();

        File jreSource = locateJRE();
        if (jreSource != null) {
            // The whole JRE folder goes in as one entry under /jre; when none is found the disc
            // has no JRE entry.
            results.put(jreSource, "/jre");
        }

        results.putAll(createAutorun());
        results.putAll(copyObserverFiles());
        return results;
    }

    private Map<File, String> copyObserverFiles() {

        Map<File, String> results = new HashMap<File, String>();
        List<File> locateJars = locateJars();
        for (int i = 0; i < locateJars.size(); i++) {
            File f = locateJars.get(i);
            // Every jar is placed flat under /observer/lib by its file name.
            results.put(f, "/observer/lib/" + f.getName());
        }

        // Create Favicon.ico
        try {
            InputStream in = ResourceHelper.getInputStream(
                    "uk/org/minerio/export/media/favicon.ico");
            File faviconIco = File.createTempFile("favicon", ".ico");
            OutputStream faviconIcoStream = new FileOutputStream(faviconIco);
            byte buf[] = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns no more bytes.
            while ((len = in.read(buf)) > 0) {
                faviconIcoStream.write(buf, 0, len);
            }
            in.close();
            faviconIcoStream.close();

            results.put(faviconIco, "/observer/favicon.ico");
        } catch (IOException e) {
            Logger.getLogger(this.getClass()).error("Error Copying favicon.ico");
            Logger.getLogger(this.getClass()).error("", e);
            getLog().error("Error Copying favicon.ico", e);
        }
        return results;
    }

    public Map<File, String> copyVideoFiles(List<String> files) {
        Map<File, String> results = new HashMap<File, String>();

        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.get(i));
            results.put(file, "/video/" + file.getName());
            // Each recording adds its own /video entry plus any companion files found beside it.
            results.putAll(copyExtraFiles(file));
        }
        return results;
    }

    private static Map<File, String> copyExtraFiles(File fromFile) {
        Map<File, String> results = new HashMap<File, String>();
        // copy VID Index file if needed
        if (fromFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".vid")) {
            String vidIdx = fromFile.getAbsolutePath();
            // Swaps the last three characters, the extension, for IDX, e.g. C:\rec\cam1.vid
            // becomes C:\rec\cam1.IDX, and adds it only if that file exists.
            vidIdx = vidIdx.substring(0, vidIdx.length() - 3) + "IDX";
            File vidIdxFile = new File(vidIdx);
            if (vidIdxFile.exists()) {
                results.put(vidIdxFile, "/video/" + vidIdxFile.getName());
            }
        }

        // copy the properties file associated with a PAR file
        if (fromFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".par")) {
            String properties = fromFile.getAbsolutePath();
            // Same swap for PAR files, e.g. cam1.par becomes cam1.properties in the same folder.
            properties = properties.substring(0, properties.length() - 3) + "properties";
            File propertiesFile = new File(properties);
            if (propertiesFile.exists()) {
                results.put(propertiesFile, "/video/" + propertiesFile.getName());
            }
        }
        return results;
    }
}
