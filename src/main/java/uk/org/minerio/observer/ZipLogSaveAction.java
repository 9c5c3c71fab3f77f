/*
 * Lets the user choose a zip path in a Swing save dialog, then, on a background Worker, writes the
 * observer log, the error log and at most one JVM crash log into that zip. Crash logs are gathered
 * from the temp and working directories, and the most recently modified one is picked. If the file
 * cannot be created, a message is shown and the save dialog is opened again on the event thread.
 */
package uk.org.minerio.observer;

import fj.F;
import fj.F2;
import fj.Ord;
import fj.Ordering;
import fj.data.Array;
import fj.data.List;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import uk.org.minerio.swing.Worker;

final class ZipLogSaveAction implements ActionListener
{

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(MineRioObserVer.ZIP_FILES, "zip"));

        // Cancelling or closing the dialog returns here without writing anything.
        if (chooser.showSaveDialog(MineRioObserVer.frame) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        File raw = chooser.getSelectedFile();

        // Adds a .zip suffix unless the name already ends with one, in any case: "logs" becomes
        // "logs.zip", while "LOGS.ZIP" is kept.
        final File selected = raw.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip") ? raw : new File(raw.getAbsolutePath() + ".zip");
        new Worker()
        {
            @Override
            public void doInBackground() throws IOException
            {
                ZipOutputStream zip = null;
                try
                {
                    zip = new ZipOutputStream(new FileOutputStream(selected));
                    MineRioObserVer.writeZip(zip, "observer.log", MineRioObserVer.logLocation());
                    MineRioObserVer.writeZip(zip, "observerErrors.log", MineRioObserVer.errorLogLocation());
                    FilenameFilter filter = new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            // matches tests the whole name, so "hs_err_pid42.log" is accepted but
                            // "old_hs_err.log" is not.
                            return name.matches("hs_err.*\\.log");
                        }
                    };

                    Array<File> tempHsFiles = Array.array(new File(System.getProperty("java.io.tmpdir")).listFiles(filter));
                    Array<File> cwdHsFiles = Array.array(new File(System.getProperty("user.dir")).listFiles(filter));

                    // Curried because Ord.ord takes a function returning a function; it compares
                    // existing files by lastModified.
                    final F<File, F<File, Ordering>> fileModificationOrdering = new F2<File, File, Ordering>()
                    {
                        @Override
                        public Ordering f(final File one, final File two)
                        {
                            // a file that no longer exists compares as greater than an existing one.
                            return one.exists() ? two.exists() ? Ord.longOrd.compare(one.lastModified(), two.lastModified()) : Ordering.LT : Ordering.GT;
                        }
                    }.curry();

                    // The sort is ascending, so reversing it puts later-modified existing files
                    // ahead of earlier ones.
                    List<File> hsFilesModificationOrder = tempHsFiles.append(cwdHsFiles).toList().sort(Ord.ord(fileModificationOrdering)).reverse();

                    // toOption holds only the list's head, or nothing if the list is empty, so
                    // this loop runs zero or one time.
                    for (File lastCrashLog : hsFilesModificationOrder.toOption())
                    {
                        MineRioObserVer.writeZip(zip, "hs_err.log", lastCrashLog);
                    }
                } catch (FileNotFoundException e1)
                {
                    JOptionPane.showMessageDialog(MineRioObserVer.frame, String.format(MineRioObserVer.CANNOT_CREATE_THE_SELECTED_FILE_XX, e1.getMessage()));
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // call the outer method to reopen the dialog
                            ZipLogSaveAction.this.actionPerformed(e);
                        }
                    });
                } finally
                {
                    // zip stays null when the FileOutputStream constructor threw, so there is
                    // nothing to close.
                    if (zip != null)
                    {
                        zip.close();
                    }
                }
            }
        }.execute();
    }
}
