/*
 * Shows a dialog for editing a camera group's name, icon image file, icon size and camera settings
 * table, then hands the edited values back to the caller. The constructor stores the leaf and the
 * start folder for browsing, builds the grid-bag layout in jbInit and attaches the listeners. When
 * the window first opens, windowOpened copies the leaf's values into the fields. Each of the Ok,
 * Delete group and Cancel buttons records a result code in dialogState and disposes the dialog.
 * The caller then reads getDialogResult and the getters, since nothing here assigns the leaf's
 * fields.
 */
package com.selsara.utils.sitemap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.CloseableDialog;

/**
 * This class is used to pop up the dialog box for setting the properties of
 * a CameraGroupLeaf object
 *
 */
public class CameraGroupEditDialog
        extends CloseableDialog
        implements WindowListener
{
    /**
     * Static bundle shared by every instance; it supplies the button and label texts and the two
     * messages shown when a size does not parse.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.selsara.utils.sitemap.Res");
    private static Logger logger = Logger.getLogger("com.selsara.utils");
    private CameraGroupLeaf cameraGroupLeaf;
    /**
     * One chooser is reused for every browse click, so its current directory persists and is what
     * getImageDirectory reports.
     */
    final JFileChooser fc = new JFileChooser();
    // 0 = cancel, 1 = ok, 2 = delete
    private int dialogState = 0;
    /**
     * Folder the chooser is reset to on every browse click; new File(String) throws
     * NullPointerException on null, so browsing needs a non-null value.
     */
    private String browseFolderRef;
    private JLabel lblName = new JLabel("Name");
    private JLabel lblImageFilename = new JLabel("Image filename");
    private JTextField txtName = new JTextField(14);
    private JTextField txtImageFilename = new JTextField(14);
    /**
     * Camera settings rows edited by the Add, Delete and Clear List buttons and filled from the
     * leaf's unit list when the window opens.
     */
    MultiCamSettingsTable tblCamSettings = new MultiCamSettingsTable();
    /**
     * The browse icon is loaded from browse.png, looked up next to this class through getResource.
     */
    private JButton btnImageBrowse = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().
            getImage(getClass().getResource("browse.png"))));
    private JLabel jLabel1 = new JLabel();
    private JLabel jLabel3 = new JLabel();
    private JTextField txtImageWidth = new JTextField(4);
    private JTextField txtImageHeight = new JTextField(4);
    private JButton btnGroupEditCancel = new JButton(res.getString("Cancel"));
    private JButton btnGroupEditOk = new JButton(res.getString("Ok"));
    private JButton btnGroupEditDelete = new JButton(res.getString("Delete_group"));
    private JButton btnDetailsAdd = new JButton();
    private Border border1 = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145,
            140));
    private JButton btnDetailsDelete = new JButton();
    private Border border2 = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145,
            140));
    private JButton btnDetailsClear = new JButton();
    private Border border3 = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145,
            140));
    private GridBagLayout gridBagLayout1 = new GridBagLayout();

    /**
     * When displayDeleteButton is false the Delete group button is hidden, so result 2 cannot come
     * from this dialog.
     */
    public CameraGroupEditDialog(Frame frame, String title, boolean modal,
            CameraGroupLeaf cameraGroupLeaf, boolean displayDeleteButton, String browseFolder)
    {
        super(frame, title, modal);
        this.cameraGroupLeaf = cameraGroupLeaf;
        this.browseFolderRef = browseFolder;

        try
        {
            // Any layout exception is logged and swallowed, so construction still completes and
            // the listeners below are attached even if the layout is partial.
            jbInit();
        }
        catch (Exception e)
        {
            Logger.getLogger(getClass()).error("", e);
        }
        btnGroupEditDelete.setVisible(displayDeleteButton);

        // The dialog listens to its own window events; windowOpened is where the leaf's values
        // reach the fields.
        addWindowListener(this);
        btnImageBrowse.addActionListener(new ImageBrowseHandler());
        txtName.addKeyListener(new KeyboardHandler());
        txtImageFilename.addKeyListener(new KeyboardHandler());

        // All six buttons share the DialogButtonHandler logic, each through its own instance, and
        // it branches on the event source.
        btnGroupEditDelete.addActionListener(new DialogButtonHandler());
        btnGroupEditCancel.addActionListener(new DialogButtonHandler());
        btnGroupEditOk.addActionListener(new DialogButtonHandler());

        btnDetailsAdd.addActionListener(new DialogButtonHandler());
        btnDetailsDelete.addActionListener(new DialogButtonHandler());
        btnDetailsClear.addActionListener(new DialogButtonHandler());

    }

    /**
     * Columns 0 and 1 hold the labels and table buttons, column 2 the browse button, and columns 3
     * and 4 the text fields and table. Row 7 holds Delete group, Cancel and Ok.
     */
    private void jbInit()
            throws Exception
    {
        this.getContentPane().setLayout(gridBagLayout1);
        lblName.setText(res.getString("Name"));
        btnImageBrowse.setMaximumSize(new Dimension(16, 16));
        jLabel1.setText(res.getString("Camera_Details"));
        jLabel3.setText(res.getString("Image_Size"));
        // The value 32 is only a default until windowOpened replaces both sizes with the leaf's
        // icon percentages.
        txtImageWidth.setText("32");
        txtImageHeight.setText("32");
        btnDetailsAdd.setBorder(border1);
        btnDetailsAdd.setText(res.getString("Add"));
        btnDetailsDelete.setBorder(border2);
        btnDetailsDelete.setText(res.getString("Delete"));
        btnDetailsClear.setBorder(border3);
        btnDetailsClear.setText(res.getString("Clear_List"));
        this.getContentPane().add(lblName, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 3, 0, 24), 28, 8));
        this.getContentPane().add(lblImageFilename,
                new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 8, 8));
        // Negative internal padding (-29, -3) shrinks the browse button below its preferred size.
        this.getContentPane().add(btnImageBrowse,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 10, 0, 0), -29, -3));
        this.getContentPane().add(txtImageWidth,
                new GridBagConstraints(3, 2, 1, 2, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 7, 0), 57, 1));
        this.getContentPane().add(txtImageHeight,
                new GridBagConstraints(4, 2, 1, 2, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 7, 0), 57, 1));
        this.getContentPane().add(txtImageFilename,
                new GridBagConstraints(3, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 72, 1));
        this.getContentPane().add(txtName,
                new GridBagConstraints(3, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 0, 0, 0), 72, 1));
        this.getContentPane().add(btnDetailsClear,
                new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(18, 3, 31, 0), 0, 0));
        this.getContentPane().add(btnDetailsAdd,
                new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(28, 3, 0, 0), 4, 0));
        this.getContentPane().add(btnDetailsDelete,
                new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(28, 0, 0, 0), 4, 0));
        this.getContentPane().add(btnGroupEditOk,
                new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(32, 0, 0, 0), 50, 0));
        this.getContentPane().add(btnGroupEditDelete,
                new GridBagConstraints(0, 7, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(32, 3, 0, 10), 6, 0));
        this.getContentPane().add(btnGroupEditCancel,
                new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(32, 0, 0, 0), 25, 0));
        // The table spans columns 3 to 4 and rows 4 to 6 and fills both ways; the padding of -265
        // and -327 shrinks it well below its preferred size.
        this.getContentPane().add(tblCamSettings,
                new GridBagConstraints(3, 4, 2, 3, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), -265, -327));
        this.getContentPane().add(jLabel1,
                new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 8));
        this.getContentPane().add(jLabel3,
                new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 8));

    }

    private class ImageBrowseHandler
            implements ActionListener
    {
        public void actionPerformed(ActionEvent actionEvent)
        {
            if (actionEvent.getSource() == btnImageBrowse)
            {
                //    By default, choose only files
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // The start folder is reset on every click, so a folder reached in an earlier
                // browse is not where the next browse begins.
                fc.setCurrentDirectory(new File(browseFolderRef));

                // Pop up the file selection dialog
                int returnVal = fc.showDialog(CameraGroupEditDialog.this, "Select image file");
                if (returnVal == JFileChooser.APPROVE_OPTION)
                {
                    File file = fc.getSelectedFile();
                    // The full path of the chosen file is stored, not a name relative to the
                    // browse folder.
                    txtImageFilename.setText(file.getPath());
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Open command cancelled by user.");
                    }
                }
            }
        }
    }

    private class DialogButtonHandler
            implements ActionListener
    {
        public void actionPerformed(ActionEvent actionEvent)
        {
            // Branches are tested in order; the final else treats any source other than the five
            // named buttons as Cancel.
            if (actionEvent.getSource() == btnDetailsAdd)
            {
                tblCamSettings.addData();
            }
            else if (actionEvent.getSource() == btnDetailsDelete)
            {
                tblCamSettings.deleteSelectedData();
            }
            else if (actionEvent.getSource() == btnDetailsClear)
            {
                tblCamSettings.clearAllData();
            }
            else if (actionEvent.getSource() == btnGroupEditOk)
            {
                if (logger.isDebugEnabled())
                    logger.debug("OK");
                // A size that is not a whole number keeps the dialog open for another try, since
                // the caller reads both sizes as numbers once OK is given.
                try
                {
                    // The return value is discarded; the call only tests that the text parses. For
                    // example "32" and "-5" pass, while "3.5" or an empty field throws. Width is
                    // checked before height, so at most one message appears per click.
                    getImageWidth();
                }
                catch (NumberFormatException e)
                {
                    JOptionPane.showMessageDialog(CameraGroupEditDialog.this, res.getString("WidthMustBeAnInteger"));
                    return;
                }
                try
                {
                    getImageHeight();
                }
                catch (NumberFormatException e)
                {
                    JOptionPane.showMessageDialog(CameraGroupEditDialog.this, res.getString("HeightMustBeAnInteger"));
                    return;
                }
                tblCamSettings.myModel.fireTableDataChanged();
                // The result becomes 1 only after both sizes have parsed.
                dialogState = 1;
                dispose();
            }
            else if (actionEvent.getSource() == btnGroupEditDelete)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("DELETE");
                }
                // Delete skips the size checks, so the size fields may hold any text when the
                // result is 2.
                dialogState = 2;
                dispose();
            }
            else   // cancel
            {
                if (logger.isDebugEnabled())
                    logger.debug("CANCEL");
                dialogState = 0;
                dispose();
            }

        }
    }

    private class KeyboardHandler
            implements KeyListener
    {
        public void keyTyped(KeyEvent keyEvent)
        {}

        public void keyReleased(KeyEvent keyEvent)
        {}

        public void keyPressed(KeyEvent keyEvent)
        {
            // Enter or Tab moves focus from the name field to the file name field and from there
            // to Ok. Keys in other components are ignored.
            if ((keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
                    || (keyEvent.getKeyCode() == KeyEvent.VK_TAB))
            {
                if (keyEvent.getSource() == txtName)
                    txtImageFilename.requestFocus();
                if (keyEvent.getSource() == txtImageFilename)
                    btnGroupEditOk.requestFocus();
            }
        }
    }

    /**
     * The result is 0 for cancel, 1 for ok and 2 for delete. Closing from the window menu only
     * hides the dialog, so the code stays at its last value, which is 0 if no button was pressed.
     */
    public int getDialogResult()
    {
        return dialogState;
    }

    /**
     * This overrides Component.getName, so it returns the typed group name rather than the
     * component's name; setName likewise writes to the text field.
     */
    public String getName()
    {
        return txtName.getText();
    }

    public void setName(String s)
    {
        txtName.setText(s);
    }

    /**
     * Returns the chooser's current directory, which is the last folder shown in it. Before any
     * browse this is the chooser's default directory, not browseFolderRef.
     */
    public String getImageDirectory()
    {
        File fn = fc.getCurrentDirectory();
        return fn.getPath();
    }

    public String getImageFilename()
    {
        return txtImageFilename.getText();
    }

    /**
     * Integer.parseInt throws NumberFormatException on non-integer text. After result 1 the parse
     * succeeds, because Ok checked it, but after cancel or delete it may not.
     */
    public int getImageWidth()
    {
        return Integer.parseInt(txtImageWidth.getText());
    }

    public int getImageHeight()
    {
        return Integer.parseInt(txtImageHeight.getText());
    }

    //Invoked when a window has been activated.
    public void windowActivated(WindowEvent windowEvent)
    {}

    //Invoked when a window has been closed.
    public void windowClosed(WindowEvent windowEvent)
    {}

    //Invoked when the user attempts to close the window from the window's system menu.
    public void windowClosing(WindowEvent windowEvent)
    {
        // Closing only hides the window, leaving dialogState unchanged, unlike the buttons, which
        // dispose it.
        setVisible(false);
    }

    //Invoked when a window is no longer the active window.
    public void windowDeactivated(WindowEvent windowEvent)
    {}

    //Invoked when a window is changed from a minimized to a normal state.
    public void windowDeiconified(WindowEvent windowEvent)
    {}

    //Invoked when a window is changed from a normal to a minimized state.
    public void windowIconified(WindowEvent windowEvent)
    {}

    //Invoked the first time a window is made visible.
    public void windowOpened(WindowEvent windowEvent)
    {
        // Values are loaded when the window opens, not in the constructor, and they replace the
        // layout defaults.
        txtName.setText(cameraGroupLeaf.name);
        txtImageFilename.setText(cameraGroupLeaf.iconImageFilename);

        if (logger.isDebugEnabled())
            logger.debug("Camera group edit : extension item count = "
                    + cameraGroupLeaf.getUnitList().size());
        // setData is called only for a non-empty list, so a group with no entries leaves the table
        // as it was built.
        if (cameraGroupLeaf.getUnitList().size() > 0)
        {
            tblCamSettings.setData(cameraGroupLeaf.getUnitList());
        }

        // The icon's width and height percentages fill the Image Size fields, replacing the
        // default of 32.
        txtImageWidth.setText(new Integer(cameraGroupLeaf.iconPercentageWidth).toString());
        txtImageHeight.setText(new Integer(cameraGroupLeaf.iconPercentageHeight).toString());
        // Packing after the fields are filled sizes the dialog to the loaded content.
        pack();
        txtName.requestFocus();
        // Selecting the whole name means the first keystroke replaces it.
        txtName.setSelectionStart(0);
        txtName.setSelectionEnd(txtName.getText().length());
    }

}
