/*
 * Lets the user edit one camera leaf in a form and reports which of OK, Delete or Cancel closed
 * it. The constructor fills every field from the CameraLeafMemento it is given. Only an OK whose
 * width, height and camera fields all parse as integers copies the edits back into that same
 * memento and sets the result to OK. Delete and Cancel dispose without touching the memento. The
 * icon browse button opens a JFileChooser that starts in the given folder, and later in the folder
 * of the last picked file, which getImageDirectory reports.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;

import fj.data.Option;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.CloseableDialog;

/**
 * Modal editor for one CameraLeafMemento: name, icon file, icon size, IP address, camera number
 * and resolution. On OK the edits are written into the memento; the caller reads
 * getDialogResult() after it closes (see MapDialogState) and then restores the leaf from the memento.
 */
public class CameraEditDialog
    extends CloseableDialog
{
    /**
     * Shared by every instance; supplies the labels, the combo items and the three error messages
     * below.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.selsara.utils.sitemap.Res");

    /**
     * Read once when the class loads, so a missing key in the bundle fails class initialisation
     * rather than the OK click.
     */
    private static final String WIDTH_MUST_BE_INTEGER = res.getString("WidthMustBeAnInteger");
    private static final String HEIGHT_MUST_BE_INTEGER = res.getString("HeightMustBeAnInteger");
    private static final String CAMERA_MUST_BE_INTEGER = res.getString("CameraMustBeAnInteger");
    private static Logger logger = Logger.getLogger(CameraEditDialog.class);

    private final CameraLeafMemento memento;
    /**
     * Only ButtonHandler changes this value, so a dialog closed any other way reports CANCEL.
     */
    private int dialogState = MapDialogState.CANCEL;
    /**
     * Kept as a field so getImageDirectory can read its current directory after the dialog closes.
     */
    final JFileChooser fc = new JFileChooser();
    /**
     * May be null, in which case the chooser keeps its own start directory; after a pick it holds
     * the chosen file's path, and JFileChooser then opens in that file's parent folder.
     */
    private String browseFolderRef;

    private final JTextField txtName = new JTextField(14);
    private final JTextField txtIconImageFilename = new JTextField(14);
    private final JTextField txtImageWidth = new JTextField(4);
    private final JTextField txtImageHeight = new JTextField(4);
    private final JTextField txtIPAddress = new JTextField(14);
    private final JTextField txtCamera = new JTextField(4);
    /**
     * Item positions must match the indexes used by getCameraResolution and setCameraResolution: 0
     * High, 1 Medium, 2 Low.
     */
    private final JComboBox cboCamResolution = new JComboBox();

    public CameraEditDialog(final Frame f, final String title, final boolean modal, final CameraLeafMemento m,
        final boolean displayDeleteButton, final String browseFolder)
    {
        super(f, title, modal);

        this.memento = m;
        this.browseFolderRef = browseFolder;

        cboCamResolution.addItem(res.getString("High"));
        cboCamResolution.addItem(res.getString("Medium"));
        cboCamResolution.addItem(res.getString("Low"));

        final JButton btnIconImageBrowse = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass()
            .getResource("browse.png"))));
        btnIconImageBrowse.setPreferredSize(new Dimension(20, 20));
        // Listens for a mouse press rather than an action, so the chooser opens on press and
        // keyboard activation of the button does not open it.
        btnIconImageBrowse.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(final MouseEvent e)
            {
                browseForIcon();
            }
        });
        final JPanel pnlIcon = new JPanel(new BorderLayout(5, 5));
        pnlIcon.add(txtIconImageFilename, BorderLayout.CENTER);
        pnlIcon.add(btnIconImageBrowse, BorderLayout.EAST);

        final JPanel pnlImageSize = new JPanel(new GridBagLayout());
        pnlImageSize.add(txtImageWidth, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        pnlImageSize.add(txtImageHeight, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        final JPanel panel = new JPanel(new GridBagLayout());
        addRow(panel, 0, res.getString("Name"), txtName);
        addRow(panel, 1, res.getString("Icon_filename"), pnlIcon);
        addRow(panel, 2, res.getString("Image_size_w_h_"), pnlImageSize);
        addRow(panel, 3, res.getString("IP_Address"), txtIPAddress);
        addRow(panel, 4, res.getString("Camera"), txtCamera);
        addRow(panel, 5, res.getString("Resolution"), cboCamResolution);

        final JButton btnEditOk = new JButton(res.getString("Ok"));
        final JButton btnEditCancel = new JButton(res.getString("Cancel"));
        final JButton btnEditDelete = new JButton(res.getString("Delete_camera"));
        btnEditOk.setActionCommand("OK");
        btnEditCancel.setActionCommand("CANCEL");
        btnEditDelete.setActionCommand("DELETE");
        final ButtonHandler buttonHandler = new ButtonHandler();
        btnEditOk.addActionListener(buttonHandler);
        btnEditCancel.addActionListener(buttonHandler);
        btnEditDelete.addActionListener(buttonHandler);
        final JPanel pnlButtons = new JPanel();
        pnlButtons.add(btnEditOk);
        pnlButtons.add(btnEditCancel);
        // The Delete button is built and wired in every case but shown only when the caller asks
        // for it.
        if (displayDeleteButton)
        {
            pnlButtons.add(btnEditDelete);
        }
        // Enter in any field presses OK, which goes through the same integer checks as a click.
        getRootPane().setDefaultButton(btnEditOk);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.NORTH);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);

        // CameraLeaf.getState hands the camera's icon over as the memento's image filename.
        txtName.setText(memento.getName());
        txtIconImageFilename.setText(memento.getImageFilename());
        // Width and height are shown as plain integers and come back through parseInt on OK.
        txtImageWidth.setText(Integer.toString(memento.getIconPercentageWidth()));
        txtImageHeight.setText(Integer.toString(memento.getIconPercentageHeight()));
        txtIPAddress.setText(memento.getIpAddress());
        txtCamera.setText(Integer.toString(memento.getCamera()));
        // Must run after the three combo items are added, or setSelectedIndex would have no item
        // to select.
        setCameraResolution(memento.getCameraResolution());

        // Focus is requested once the window is open, because a request made before it is shown
        // has no effect.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(final WindowEvent e)
            {
                txtName.requestFocus();
                txtName.selectAll();
            }
        });
        pack();
    }

    /**
     * Puts the label in column 0 at a fixed 100 by 16 preferred size and the field in column 1.
     * The field stretches horizontally and takes all extra width (weightx 1.0).
     */
    private static void addRow(final JPanel panel, final int row, final String label, final java.awt.Component field)
    {
        final JLabel lbl = new JLabel(label);
        lbl.setPreferredSize(new Dimension(100, 16));
        panel.add(lbl, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Runs the chooser modally over this dialog; on a cancel only a debug line is logged and the
     * icon field keeps its text.
     */
    private void browseForIcon()
    {
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (browseFolderRef != null)
        {
            fc.setCurrentDirectory(new File(browseFolderRef));
        }
        final int returnVal = fc.showDialog(this, "Select Icon Image file");
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            final File file = fc.getSelectedFile();
            try
            {
                // If the canonical path cannot be built, the IOException is logged and neither the
                // start folder nor the icon field changes.
                browseFolderRef = file.getCanonicalPath();
                txtIconImageFilename.setText(file.getPath());
            }catch (IOException ioe) {logger.debug(ioe.toString());}
        }else
        {
            if (logger.isDebugEnabled()) logger.debug("Open command cancelled by user.");
        }
    }

    private class ButtonHandler
        implements ActionListener
    {
        /**
         * OK checks width, then height, then camera; the first failure shows its message and
         * returns without disposing, so the user can correct it and the memento stays untouched.
         */
        public void actionPerformed(final ActionEvent e)
        {
            if (e.getActionCommand().equals("OK"))
            {
                final Option<Integer> width = parseInt(txtImageWidth);
                final Option<Integer> height = parseInt(txtImageHeight);
                final Option<Integer> camera = parseInt(txtCamera);
                if (width.isNone())
                {
                    JOptionPane.showMessageDialog(CameraEditDialog.this, WIDTH_MUST_BE_INTEGER);
                    return;
                }
                if (height.isNone())
                {
                    JOptionPane.showMessageDialog(CameraEditDialog.this, HEIGHT_MUST_BE_INTEGER);
                    return;
                }
                if (camera.isNone())
                {
                    JOptionPane.showMessageDialog(CameraEditDialog.this, CAMERA_MUST_BE_INTEGER);
                    return;
                }
                // Name, icon file name and IP address are copied as typed with no check, so empty
                // text is stored as empty.
                memento.setName(txtName.getText());
                memento.setIconImageFilename(txtIconImageFilename.getText());
                memento.setIconPercentageWidth(width.some());
                memento.setIconPercentageHeight(height.some());
                memento.setIpAddress(txtIPAddress.getText());
                memento.setCamera(camera.some());
                memento.setCameraResolution(getCameraResolution());
                dialogState = MapDialogState.OK;
            }else if (e.getActionCommand().equals("DELETE"))
            {
                dialogState = MapDialogState.DELETE;
            }else
            {
                dialogState = MapDialogState.CANCEL;
            }
            // Every path that gets here closes the dialog; only the failed OK checks above return
            // before it.
            dispose();
        }
    }

    /**
     * Trims spaces before parsing, so " 42 " gives 42 and "-5" gives -5. Empty text, "4.5" or a
     * value beyond the int range gives none.
     */
    private static Option<Integer> parseInt(final JTextField field)
    {
        try
        {
            return Option.some(Integer.parseInt(field.getText().trim()));
        }catch (NumberFormatException e)
        {
            return Option.none();
        }
    }

    /**
     * OK, DELETE or CANCEL from MapDialogState; meant to be read after the dialog has closed.
     */
    public int getDialogResult()
    {
        return dialogState;
    }

    /**
     * Before any browse, this is whatever directory the chooser started in; after a pick, it is
     * the folder of the picked file.
     */
    public String getImageDirectory()
    {
        return fc.getCurrentDirectory().getPath();
    }

    /**
     * An index of -1 (nothing selected) falls to the default and gives HIGH.
     */
    private Resolution getCameraResolution()
    {
        switch (cboCamResolution.getSelectedIndex())
        {
            case 1:
                return Resolution.MEDIUM;
            case 2:
                return Resolution.LOW;
            default:
                return Resolution.HIGH;
        }
    }

    /**
     * A null resolution and HIGH both select index 0.
     */
    private void setCameraResolution(final Resolution resolution)
    {
        if (Resolution.MEDIUM.equals(resolution))
            cboCamResolution.setSelectedIndex(1);
        else if (Resolution.LOW.equals(resolution))
            cboCamResolution.setSelectedIndex(2);
        else
            cboCamResolution.setSelectedIndex(0);
    }
}
