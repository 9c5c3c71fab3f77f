package com.ixvoza.utils.sitemap.swing;

import java.awt.Cursor;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Dialog for backing up a Site Map database.
 * Provides features for selecting a filename,
 * and writes the database backup to a ZIP file.
 */
public final class SiteMapBackupDialog extends SiteMapArchiveDialog {

    /**
     * Standard constructor. Sets the backup dialog title.
     * @param databaseDirectory The root of the database files.
     * @param frame The parent frame.
     * @param modal Modal indicator.
     */
    public SiteMapBackupDialog(File databaseDirectory, JFrame frame, boolean modal) {
        super(databaseDirectory, frame, modal);
        this.setTitle("Backup");
    }

    /**
     * Called when Ok is pushed. Writes the database to the file 'pathTextField'.
     */
    @Override
    public void archiveSiteMap()
    {
        // A relative path is resolved against the working directory.
        final boolean exists = new File(pathTextField.getText()).exists();
        if(exists) {
            final int choice = JOptionPane.showConfirmDialog(this, "Overwrite existing file?",
                    "Backup", JOptionPane.YES_NO_OPTION);
            // Declining the overwrite keeps the dialog open for another name.
            if(choice != JOptionPane.YES_OPTION) {
                return;
            }
        }
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            archiver.backup(pathTextField.getText());
            JOptionPane.showMessageDialog(this, "Backup successful.", "Backup", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // Exceptions without a message show an empty error box.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Backup", JOptionPane.ERROR_MESSAGE);
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            // The dialog closes after success or failure alike.
            this.dispose();
        }
    }
}
