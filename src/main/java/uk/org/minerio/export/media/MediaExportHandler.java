/*
 * Serves as the base for exporting to media through an external process. The ExecProcessor
 * callbacks receive that process's output, errors and exit code, pass each on to the ExecProcessor
 * listeners in a lazily created EventListenerList, and report errors and the final result on a
 * shared JStatusBar. Subclasses implement createAutorun. Cancel and writing-to-disk flags are
 * shared with callers through setters, and processEnded clears the writing flag. Static helpers
 * build a relative class path string from the running JVM's class path, including libraries named
 * in a jar manifest, and locateJRE returns the running JRE's home folder.
 */
package uk.org.minerio.export.media;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.util.ExecProcessor;

public abstract class MediaExportHandler implements ExecProcessor
{
    private Logger          _log              = null;
    private JStatusBar      _statusBar        = null;

    /**
     * Set by callers through setCancelExport and only reported back by exportCancelled; nothing in
     * this class stops a running export when it becomes true.
     */
    private boolean         _cancelExport     = false;
    private EventListenerList _listenerList   = null;
    private boolean         _writingToDisk    = false;

    //--------------------------------------------------------------------------------------------------------------------------------

    public EventListenerList getListeners()
    {
        // Created on first use, so the fire methods and callers that register listeners share one
        // list; a listener must be added under ExecProcessor.class for the fire methods to reach
        // it.
        if(_listenerList==null)
        {
            _listenerList = new EventListenerList();
        }
        return _listenerList;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public JStatusBar getStatusBar()
    {
        return _statusBar;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setStatusBar(JStatusBar sb)
    {
        // Must be set to a non-null bar before any non-blank error or process end arrives, since
        // processNewError and processEnded use it without a null check.
        _statusBar = sb;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public abstract Map<File, String>    createAutorun();

    //--------------------------------------------------------------------------------------------------------------------------------

    public boolean exportCancelled()
    {
        return _cancelExport;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setCancelExport(boolean ce)
    {
        _cancelExport = ce;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public boolean isWritingToDisk()
    {
        return _writingToDisk;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setWritingToDisk(boolean wtd)
    {
        _writingToDisk = wtd;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public static boolean canMovePrevious()
    {
        return false;
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    public static String getClasspath()
    {
        // Builds a relative class path: an i18n entry when an i18n folder sits in the working
        // directory, then one ./lib entry per located class path file, joined by the platform path
        // separator. On Unix, with the folder present and a.jar and b.jar found, the result is
        // ./observer/i18n/:./lib/a.jar:./lib/b.jar; with neither it is empty.
        String retStr = "";

        String pathSeparator = System.getProperty("path.separator");
        String fileSeparator = System.getProperty("file.separator");

        String currentDir = System.getProperty("user.dir");
        File i18nDir = new File(currentDir,
                "i18n");
        if (i18nDir.exists() && i18nDir.isDirectory())
        {
            retStr = '.' + fileSeparator;
            retStr += "observer" + fileSeparator;
            retStr += "i18n" + fileSeparator;
        }

        List<File> jars = locateJars();

        for (File f : jars)
        {
            // A separator goes only between entries, so there is no leading separator when the
            // i18n entry is absent.
            if (!"".equals(retStr))
            {
                retStr += pathSeparator;
            }
            retStr += '.' + fileSeparator;
            retStr += "lib" + fileSeparator;
            // Only the file name is kept, so every located entry, wherever it lives, is named as
            // though it sat inside ./lib.
            retStr += f.getName();
        }

        return retStr;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    protected Logger getLog()
    {
        if (_log == null)
        {
            _log = Logger.getLogger(MediaExportHandler.class);
        }
        return _log;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @NotNull
    public static List<File> locateJars()
    {
        // Collects each existing class path entry, plus, for each entry that is a file, the
        // existing libraries named in its manifest. Entries are not de-duplicated, so a library
        // listed both on the class path and in a manifest appears twice.
        List<File> results = new ArrayList<File>();
        String[] classpath = System.getProperty("java.class.path").split(File.pathSeparator);
        for (String path : classpath)
        {
            File file = new File(path);
            // Existing directories are kept too, so the list is not limited to jars.
            if (file.exists()) results.add(file);
            // Started with -jar, the class path holds only the jar: its libraries are named in its
            // manifest's Class-Path, relative to the jar.
            if (file.isFile()) try (JarFile jar = new JarFile(file))
            {
                String libs = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                if (libs != null) for (String lib : libs.trim().split("\\s+"))
                {
                    // For a bare relative jar name the parent is null, and File then resolves lib
                    // against the working directory.
                    File libFile = new File(file.getParentFile(), lib);
                    if (libFile.exists()) results.add(libFile);
                }
            }
            catch (IOException e)
            {
                // A file that isn't a readable jar is logged and skipped; the loop goes on with
                // the next entry.
                Logger.getLogger(MediaExportHandler.class).error("Error reading the manifest of " + file, e);
            }
        }
        return results;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public File locateJRE()
    {
        // Null only when the java.home property is unset; the folder is not checked for existence.
        File jreFolder = null;
        String javaHome = System.getProperty("java.home");
        if (javaHome != null)
        {
            jreFolder = new File(javaHome);
        }
        return jreFolder;

    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private static class JarFileFilter implements FilenameFilter
    {
        /**
         * Accepts only regular files whose name ends in lowercase .jar, so a folder named x.jar or
         * a file named A.JAR is refused.
         */
        public boolean accept(File dir, String name)
        {
            boolean flag = false;
            File file = new File(dir, name);
            if (file.isFile())
            {
                flag = name.endsWith(".jar");
            }
            return flag;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private static String getLastLine(String line)
    {
        // Splitting on single CR or LF characters leaves an empty piece inside each CRLF pair, but
        // split drops trailing empties, so for a\r\nb\n the pieces are a, empty and b, and b is
        // returned.
        String[]    lines = line.split("[\r\n]");
        return lines[lines.length - 1];
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void processNewInput(String input)
    {
        fireProcessNewInput(input);
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void processNewError(String error)
    {
        fireProcessNewError(error);

        // Blank text still reaches listeners but isn't shown or logged; the trim check also
        // ensures split leaves at least one piece, so getLastLine's index can't go negative.
        if (error.trim().length() > 0)
        {
            String err = getLastLine(error);

            // Only the last line reaches the status bar, with 30000 as the clear delay; the full
            // text goes to the log.
            _statusBar.setMainMessageAndClear(err, 30000);

            getLog().error("ERROR WRITING EVIDENCE TO MEDIA: " + error);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void processEnded(int exitValue)
    {
        // Cleared before listeners are told, so any that call isWritingToDisk from within
        // processEnded already see false.
        _writingToDisk = false;

        fireProcessEnded(exitValue);

        // Exit code 0 counts as success; any other value, negative included, is shown with its
        // code and given a 60000 delay instead of 3000.
        if (exitValue == 0)
        {
            _statusBar.setShowProgress(false);
            _statusBar.setMainMessageAndClear(
                    "Media written successfully",
                    3000);
        }
        else
        {
            _statusBar.setShowProgress(false);
            _statusBar.setMainMessageAndClear(
                    "Errors creating media (Exit Code "
                            + exitValue
                            + ')',
                    60000);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    // Fires to all registered listeners with the specified error
    // @see EventListenerList

    protected void fireProcessNewError(String error)
    {
        // Guaranteed to return a non-null array
        Object[] listeners = getListeners().getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            // The list holds (class, listener) pairs, so i walks the class slots and i+1 is the
            // listener; only entries registered under ExecProcessor.class are called.
            if (listeners[i] == ExecProcessor.class)
            {
                ((ExecProcessor) listeners[i + 1]).processNewError(error);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    // Fires to all registered listeners with the specified input
    // @see EventListenerList

    protected void fireProcessNewInput(String input)
    {
        // Guaranteed to return a non-null array
        Object[] listeners = getListeners().getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            // Each listener runs synchronously on the calling thread before processNewInput
            // returns.
            if (listeners[i] == ExecProcessor.class)
            {
                ((ExecProcessor) listeners[i + 1]).processNewInput(input);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    // Fires to all registered listeners with the specified exit value
    // @see EventListenerList

    protected void fireProcessEnded(int exitValue)
    {
        // Guaranteed to return a non-null array
        Object[] listeners = getListeners().getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            // Listeners run before processEnded updates the status bar, so they are called while
            // the progress display is still on.
            if (listeners[i] == ExecProcessor.class)
            {
                ((ExecProcessor) listeners[i + 1]).processEnded(exitValue);
            }
        }
    }

}
