/*
 * Restore variant of the archive dialog: archiveSiteMap passes the path field's text to the
 * inherited archiver's restore and reports success, or the exception message, in a message box.
 */
package com.ixvoza.utils.sitemap.swing;

import java.awt.Cursor;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class SiteMapRestoreDialog extends SiteMapArchiveDialog {
    public SiteMapRestoreDialog(File databaseDirectory, JFrame frame, boolean modal) {
        super(databaseDirectory, frame, modal);
        setTitle("Restore");
    }

    @Override
    public void archiveSiteMap() {
        try {
            // The finally block always restores the default cursor and disposes the dialog, so it
            // closes after a failed restore as well as after a successful one.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            archiver.restore(pathTextField.getText());
            JOptionPane.showMessageDialog(this, "Restore successful.", "Restore",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Restore", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            dispose();
        }
    }
}
