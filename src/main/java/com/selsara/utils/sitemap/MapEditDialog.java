/*
 * Edits one map's name, map image filename, optional icon filename and two integer size values
 * held in a MapComponentMemento. The constructor builds the sub-panels and fills them from the
 * memento, but the panels are placed in the content pane only when the window-opened event
 * arrives, which also refills the fields and packs the window. Browse buttons open a shared file
 * chooser and put the chosen path in their text field. One button handler checks both sizes before
 * writing anything back to the memento, records a result code read through getDialogResult, and
 * disposes the dialog. Top-level maps get no icon row, and their icon filename is never saved.
 */
package com.selsara.utils.sitemap;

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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.CloseableDialog;

public class MapEditDialog
    extends CloseableDialog
    implements WindowListener
{
    /**
     * Localized labels and messages, loaded when the class initialises, so a missing bundle makes
     * the class fail to load rather than failing later.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.selsara.utils.sitemap.Res");

    private static final String WIDTH_MUST_BE_INTEGER = res.getString("WidthMustBeAnInteger");
    private static final String HEIGHT_MUST_BE_INTEGER = res.getString("HeightMustBeAnInteger");
    private static Logger logger = Logger.getLogger(MapEditDialog.class);

    /**
     * Held by reference, so a successful OK edits the caller's object in place; the dialog keeps
     * no copy of its own.
     */
    private MapComponentMemento memento;
    // 0 = cancelled, 1 = ok, 2 = delete
    private int dialogState = 0;
    /**
     * Shared by both browse buttons, so the chooser's current directory carries over from one
     * browse to the next; getImageDirectory reports it.
     */
    final JFileChooser fc = new JFileChooser();
    /**
     * Starting point for each browse. After a selection it holds the canonical path of the chosen
     * file, not its folder, and JFileChooser then starts in that file's parent.
     */
    private String browseFolderRef = "";

    private JPanel pnlImageFilename;
    private JButton btnImageBrowse;

    private JPanel pnlIconImageFilename;
    private JButton btnIconImageBrowse;

    private JTextField txtName;
    private JTextField txtImageFilename;
    private JTextField txtIconImageFilename;

    private JPanel pnlImageSize;
    private JTextField txtImageWidth;
    private JTextField txtImageHeight;
    private JButton btnEditOk;
    /**
     * When true, the icon filename row is not built, not shown and not written back to the
     * memento.
     */
    private boolean topLevelMap = false;
    private boolean displayDeleteButtonRef;
    private JPanel pnlName;
    private JPanel pnlButtons;

    /**
     * Fields are assigned before setupDialog runs because setupDialog reads topLevelMap,
     * displayDeleteButtonRef and the memento.
     */
    public MapEditDialog(final Frame f, final String title, final boolean modal, final MapComponentMemento m,
        boolean displayDeleteButton, final String browseFolder, boolean topLevelMap)
    {
        super(f, title, modal);

        this.memento = m;
        this.topLevelMap = topLevelMap;
        this.displayDeleteButtonRef = displayDeleteButton;
        this.browseFolderRef = browseFolder;

        setupDialog();
    }

    /**
     * Creates and wires the sub-panels but does not add them to the content pane; windowOpened
     * does that.
     */
    private void setupDialog()
    {
        JLabel lblName = new JLabel(res.getString("Name"));
        lblName.setPreferredSize(new Dimension(100, 16));
        txtName = new JTextField(14);
        pnlName = new JPanel(new GridBagLayout());
        pnlName.add(lblName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        pnlName.add(txtName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        JLabel lblImageFilename = new JLabel(res.getString("Map_filename"));
        lblImageFilename.setPreferredSize(new Dimension(100, 16));
        txtImageFilename = new JTextField(14);
        // The button image is loaded from browse.png on the classpath next to this class.
        btnImageBrowse = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass()
            .getResource("browse.png"))));
        btnImageBrowse.setMaximumSize(new Dimension(20, 20));
        btnImageBrowse.setPreferredSize(new Dimension(20, 20));
        btnImageBrowse.setMinimumSize(new Dimension(20, 20));
        // Both browse buttons use the same handler type, which tells them apart by event source.
        btnImageBrowse.addActionListener(new ImageBrowseHandler());
        pnlImageFilename = new JPanel(new GridBagLayout());
        // Grid columns 1, 2 and 3 decide the order label, field, button, not the order of the add
        // calls. Only the field has weight 1.0, so it takes any extra width.
        pnlImageFilename.add(lblImageFilename, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        pnlImageFilename.add(btnImageBrowse, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        pnlImageFilename.add(txtImageFilename, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // For a top-level map the icon field, button and panel stay null. The later uses in
        // windowOpened and the OK handler are guarded by the same flag.
        if (!topLevelMap)
        {
            // top level maps have no icon image

            JLabel lblIconImageFilename = new JLabel(res.getString("Icon_filename"));
            lblIconImageFilename.setPreferredSize(new Dimension(100, 16));
            txtIconImageFilename = new JTextField(14);
            btnIconImageBrowse = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass()
                .getResource("browse.png"))));
            btnIconImageBrowse.setMaximumSize(new Dimension(20, 20));
            btnIconImageBrowse.setPreferredSize(new Dimension(20, 20));
            btnIconImageBrowse.setMinimumSize(new Dimension(20, 20));
            btnIconImageBrowse.addActionListener(new ImageBrowseHandler());
            pnlIconImageFilename = new JPanel(new GridBagLayout());
            pnlIconImageFilename.add(lblIconImageFilename, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            pnlIconImageFilename.add(txtIconImageFilename, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            pnlIconImageFilename.add(btnIconImageBrowse, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            txtIconImageFilename.setText(this.memento.getIconImageFilename());
            // This listener has no effect for the icon field, because KeyboardHandler acts only on
            // the name and map filename fields.
            txtIconImageFilename.addKeyListener(new KeyboardHandler());
        }

        JLabel lblImageSize = new JLabel(res.getString("Image_size_w_h_"));
        lblImageSize.setPreferredSize(new Dimension(100, 16));
        pnlImageSize = new JPanel(new GridBagLayout());
        // The two size fields hold the memento's icon percentage width and height as plain decimal
        // integers.
        txtImageWidth = new JTextField(4);
        txtImageHeight = new JTextField(4);
        pnlImageSize.add(lblImageSize, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        pnlImageSize.add(txtImageWidth, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        pnlImageSize.add(txtImageHeight, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // the buttons
        JButton btnEditDelete = new JButton(res.getString("Delete_map"));
        JButton btnEditCancel = new JButton(res.getString("Cancel"));
        btnEditOk = new JButton(res.getString("Ok"));
        pnlButtons = new JPanel(new GridBagLayout());
        pnlButtons.add(btnEditOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        pnlButtons.add(btnEditCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // The delete button is always created and wired, but it appears only when requested. A
        // DELETE result can therefore only come from a dialog that showed it.
        if (displayDeleteButtonRef)
        {
            pnlButtons.add(btnEditDelete, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }

        // This initial fill is repeated in windowOpened, so text set through setName between
        // construction and opening is replaced by the memento's values.
        txtName.setText(this.memento.getName());
        txtImageFilename.setText(this.memento.getImageFilename());
        txtImageWidth.setText(Integer.toString(this.memento.getIconPercentageWidth()));
        txtImageHeight.setText(Integer.toString(this.memento.getIconPercentageHeight()));

        // The dialog listens to its own window events; the opened event is where the layout is
        // finished.
        addWindowListener(this);
        txtName.addKeyListener(new KeyboardHandler());
        txtImageFilename.addKeyListener(new KeyboardHandler());

        // ButtonHandler matches on these command strings. Any command other than OK or DELETE is
        // treated as cancel.
        btnEditDelete.setActionCommand("DELETE");
        btnEditDelete.addActionListener(new ButtonHandler());
        btnEditCancel.setActionCommand("CANCEL");
        btnEditCancel.addActionListener(new ButtonHandler());
        btnEditOk.setActionCommand("OK");
        btnEditOk.addActionListener(new ButtonHandler());
    }

    public void windowActivated(final WindowEvent e)
    {
    }

    public void windowClosed(final WindowEvent e)
    {
    }

    /**
     * Closing from the window frame only hides the dialog and leaves dialogState unchanged, so the
     * result stays 0 (cancelled) unless a button set it first.
     */
    public void windowClosing(final WindowEvent e)
    {
        setVisible(false);
    }

    public void windowDeactivated(final WindowEvent e)
    {
    }

    public void windowDeiconified(final WindowEvent e)
    {
    }

    public void windowIconified(final WindowEvent e)
    {
    }

    /**
     * Builds the final layout from the prepared panels. Rows run 0 to 3, and for a top-level map
     * row 2 is simply absent, which GridBagLayout collapses.
     */
    public void windowOpened(final WindowEvent e)
    {
        getContentPane().setLayout(new BorderLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(pnlName, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 5, 5));
        panel.add(pnlImageFilename, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 5, 5));
        if (!topLevelMap)
        {
            panel.add(pnlIconImageFilename, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 5, 5));
        }
        panel.add(pnlImageSize, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 5, 5));
        getContentPane().add(panel, BorderLayout.NORTH);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);

        // Refreshes the fields from the memento so the opened dialog shows its current values.
        txtName.setText(this.memento.getName());
        txtImageFilename.setText(this.memento.getImageFilename());
        if (!topLevelMap)
        {
            txtIconImageFilename.setText(this.memento.getIconImageFilename());
        }

        txtImageWidth.setText(Integer.toString(this.memento.getIconPercentageWidth()));
        txtImageHeight.setText(Integer.toString(this.memento.getIconPercentageHeight()));

        // Packing after the panels are added sizes the window to their preferred sizes.
        pack();
        txtName.requestFocus();

        // Select the text so that the user can replace it.
        txtName.setSelectionStart(0);
        // With the whole name selected, typing replaces it; an empty name gives a zero-length
        // selection.
        txtName.setSelectionEnd(txtName.getText().length());
    }

    /**
     * Reports the chooser's current directory; before any browse this is the chooser's default
     * directory.
     */
    public String getImageDirectory()
    {
        File fn;

        fn = fc.getCurrentDirectory();
        return fn.getPath();
    }

    /**
     * Binds a chooser title and the text field that receives the chosen path, so both browse
     * buttons share one routine.
     */
    private class ImageBrowseDialog
    {
        String title;
        JTextField textField;

        public ImageBrowseDialog(final String title, final JTextField textField) 
        {
            this.title = title;
            this.textField = textField;
        }
            
        /** Opens a file chooser for files only. **/
        public void browseForFolder()
        {
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.setCurrentDirectory(new File(browseFolderRef));
            // Blocks until the user closes the chooser. The approve button reads "Select "
            // followed by the title, for example "Select Map Image File".
            int returnVal = fc.showDialog(MapEditDialog.this, "Select " + title);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                File file = fc.getSelectedFile();
                try
                {
                    // Remember the selection as the next starting point.
                    browseFolderRef = file.getCanonicalPath();
                    if (logger.isDebugEnabled()) logger.debug("New browse folder = " + browseFolderRef);
                    // The field gets the path as the chooser returned it, while the remembered
                    // folder uses the canonical form. If canonicalising throws, the field is left
                    // unchanged.
                    textField.setText(file.getPath());
                }catch(IOException ioe) {logger.debug(ioe.toString());}
            }else
            {
                if (logger.isDebugEnabled()) logger.debug("Open command cancelled by user.");
            }
        }
    }
    
    /**
     * Compares the event source with both browse buttons. For a top-level map the icon button is
     * null, so only the first branch can match.
     */
    private class ImageBrowseHandler
        implements ActionListener
    {
        public void actionPerformed(final ActionEvent m)
        {
            if (m.getSource() == btnImageBrowse)
            {
                new ImageBrowseDialog("Map Image File", txtImageFilename).browseForFolder();
            }
            if (m.getSource() == btnIconImageBrowse)
            {
                new ImageBrowseDialog("Icon Image file", txtIconImageFilename).browseForFolder();
            }            
        }
    }

    /**
     * Turns the pressed button into the result code: OK gives 1 after validation, DELETE gives 2,
     * anything else gives 0.
     */
    private class ButtonHandler
        implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            // Nothing is written to the memento until both sizes are checked. If a size is rejected
            // the memento is left as it was, and the dialog stays open for another try.
            if (e.getActionCommand().equals("OK"))
            {
                // Each size field is parsed again here and below. Both checks must pass before
                // any value is stored.
                if (getImageWidth().isNone())
                {
                    // Returning before dispose keeps the dialog open with the user's text intact.
                    JOptionPane.showMessageDialog(MapEditDialog.this, WIDTH_MUST_BE_INTEGER);
                    // try again
                    return;
                }
                if (getImageHeight().isNone())
                {
                    JOptionPane.showMessageDialog(MapEditDialog.this, HEIGHT_MUST_BE_INTEGER);
                    // try again
                    return;
                }
                // Name and filenames are stored as typed, with no check for empty text.
                memento.setName(getName());
                memento.setImageFilename(getMapImageFilename());
                if (!topLevelMap)
                {
                    // top level maps have no icon image file
                    memento.setIconImageFilename(getIconImageFilename());
                }
                // Both parses have already succeeded above, so some() yields the parsed values.
                memento.setIconPercentageWidth(getImageWidth().some());
                memento.setIconPercentageHeight(getImageHeight().some());
                dialogState = 1;
            }else
            {
                // Delete and cancel leave the memento untouched; only the result code differs.
                if (e.getActionCommand().equals("DELETE"))
                {
                    dialogState = 2;
                }else
                {
                    dialogState = 0;
                }
            }

            // Runs for every command except a rejected OK. The result code stays readable after
            // disposal.
            dispose();
        }
    }

    /**
     * Enter or Tab moves focus from the name field to the map filename field, and from there to
     * the OK button. Other fields and keys are ignored.
     */
    private class KeyboardHandler
        implements KeyListener
    {
        public void keyPressed(final KeyEvent e)
        {
            if ((e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_TAB))
            {
                if (e.getSource() == txtName)
                {
                    txtImageFilename.requestFocus();
                }
                if (e.getSource() == txtImageFilename)
                {
                    btnEditOk.requestFocus();
                }
            }
        }

        public void keyReleased(final KeyEvent e)
        {
        }

        public void keyTyped(final KeyEvent e)
        {
        }
    }

    /**
     * Returns 0 for cancelled or closed, 1 for OK, or 2 for delete, as set by ButtonHandler.
     */
    public int getDialogResult()
    {
        return dialogState;
    }

    /**
     * Overrides Component.getName, so it returns the name text field's contents rather than the
     * component's own name.
     */
    @Override
    public String getName()
    {
        return txtName.getText();
    }

    @Override
    public void setName(final String s)
    {
        txtName.setText(s);
    }

    public String getMapImageFilename()
    {
        return txtImageFilename.getText();
    }
    
    /**
     * Only for non-top-level maps, since the icon field is created only in that case.
     */
    public String getIconImageFilename()
    {
        return txtIconImageFilename.getText();
    }

    /**
     * Parses the whole field with Integer.parseInt. "12" gives some(12) and "-5" gives some(-5),
     * while "", " 12", "12%" or a value beyond int range give none.
     */
    public Option<Integer> getImageWidth()
    {
        try
        {
            return Option.some(Integer.parseInt(txtImageWidth.getText()));
        }catch (NumberFormatException e)
        {
            return Option.none();
        }
    }

    /**
     * Parses the height the same way as getImageWidth; for example "abc" gives none and "40" gives
     * some(40).
     */
    public Option<Integer> getImageHeight()
    {
        try
        {
            return Option.some(Integer.parseInt(txtImageHeight.getText()));
        }catch (NumberFormatException e)
        {
            return Option.none();
        }
    }
}
