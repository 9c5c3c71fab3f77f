package com.ixvoza.utils.sitemap.swing;

import com.ixvoza.utils.sitemap.control.Archiver;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.CloseableDialog;

/**
 * Site Map archive dialog. Provides features for selecting a zipped backup file,
 * and provides the archiver for creating the backup.
 */
public abstract class SiteMapArchiveDialog extends CloseableDialog {
    /** The root of the database files. This should contain the Sites and SiteImages 
     * directories.*/
    private final File databaseDirectory;
    
    /**
     * Site Map archive dialog. 
     * @param databaseDirectory The root of the database files.
     * @param frame The parent frame.
     * @param modal The modal indicator.
     */
    protected SiteMapArchiveDialog(final File databaseDirectory, final JFrame frame, final boolean modal) {
        // The frame and modality must reach the parent dialog before any components are added.
        super(frame, modal);
        
        this.databaseDirectory = databaseDirectory;
        
        try {
            // Layout failures are logged, and the dialog is still created.
            jbInit();
        }
        catch (Exception ex) {
            Logger.getLogger(getClass()).error("", ex);
        }
    }

    /**
     * Initialise the GUI.
     */
    private void jbInit() throws Exception {
        this.setResizable(false);
        getContentPane().setLayout(borderLayout1);
        topPanel.setLayout(borderLayout2);
        bottomPanel.setLayout(flowLayout2);
        pathTextField.setBorder(BorderFactory.createLoweredBevelBorder());
        pathTextField.setText("");
        browseButton.setText("Browse");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectFiles();
            }
        });
        okButton.setText("Ok");
        okButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e) {
                // The extension is fixed before archiving so the subclass sees the final ".zip"
                // name.
                checkFileExtension();
                archiveSiteMap();
            }
    
        });
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
    
        });
        filenameLabel.setText("Enter an archive filename");
        filenamePanel.setLayout(flowLayout1);
        labelPanel.setLayout(flowLayout3);
        flowLayout3.setAlignment(FlowLayout.LEFT);
        filenamePanel.setBorder(BorderFactory.createEtchedBorder());
        getContentPane().add(bottomPanel,  java.awt.BorderLayout.SOUTH);
        bottomPanel.add(okButton, null);
        bottomPanel.add(cancelButton, null);
        filenamePanel.add(pathTextField, null);
        filenamePanel.add(browseButton, null);
        getContentPane().add(topPanel, java.awt.BorderLayout.CENTER);
        labelPanel.add(filenameLabel, null);
        topPanel.add(labelPanel,  java.awt.BorderLayout.NORTH);
        topPanel.add(filenamePanel, java.awt.BorderLayout.CENTER);
        
        //Provide the database root folder to the archiver.
        archiver.setDatabaseDirectory(databaseDirectory);
    }

    // Attributes
    private final JPanel topPanel = new JPanel();
    private final JPanel bottomPanel = new JPanel();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private final FlowLayout flowLayout2 = new FlowLayout();
    private final JButton browseButton = new JButton();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JPanel filenamePanel = new JPanel();
    private final JPanel labelPanel = new JPanel();
    private final BorderLayout borderLayout2 = new BorderLayout();
    private final JLabel filenameLabel = new JLabel();
    private final FlowLayout flowLayout1 = new FlowLayout();
    private final FlowLayout flowLayout3 = new FlowLayout();
    protected JTextField pathTextField = new JTextField(20);

    /** The file archiver. */
    protected Archiver archiver = new Archiver();


    /**
     * Displays a JFileChooser to select a file. Updates 'pathTextField' with the selected
     * file path.
     */
    public final void selectFiles() {

        final JFileChooser fileChooser = new JFileChooser();

        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.addChoosableFileFilter (new FileFilter () {
			@Override
            public boolean accept (File pathname) {
				// Folders must be accepted or the user cannot navigate into them.
				if (pathname.isDirectory ()) return true;
				// only files pass ...
				if (pathname.getName ().toUpperCase (Locale.ENGLISH).endsWith (".ZIP"))
					return true;
				return false;
			}

			@Override
            public String getDescription () {
				return "Archive file (*.zip)";
			}
		}
		);

        final int result = fileChooser.showDialog (SiteMapArchiveDialog.this, "Select");

        switch (result) {
            case JFileChooser.APPROVE_OPTION :
                // Cancelling or an error leaves the text field unchanged.
                pathTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
                break;
            default :
                break;
        }
    }

    /**
     * Called when Ok is pushed. Called method should implement archive process
     * for the destination file 'pathTextField'.
     */
    public abstract void archiveSiteMap();

    /**
     * Called when Cancel is pushed. Closes the dialog.
     */
    public final void closeDialog() {
        dispose();
    }

    /** If the user specifies an extension other than .zip, this routine converts the file name */
    public final void checkFileExtension() {
        final String filename = pathTextField.getText();

        // An empty field becomes ".zip".
        if (!filename.toUpperCase(Locale.ENGLISH).endsWith(".ZIP")) {
            // "backup.tar" becomes "backup.zip", and "backup" becomes "backup.zip".
            int extposition = filename.lastIndexOf('.');
            // A dot before the last path separator belongs to a folder name, not the extension
            if (extposition < Math.max(filename.lastIndexOf('\\'), filename.lastIndexOf('/'))) extposition = -1;
            // With no extension, ".zip" is appended to the full name.
            if (extposition < 0) extposition = filename.length();

            final String newString = filename.substring(0, extposition) + ".zip";
            pathTextField.setText(newString);
        }
    }
}
