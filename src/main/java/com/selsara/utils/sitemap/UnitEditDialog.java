/*
 * An AWT dialog that lets the user edit a UnitLeaf's name, icon image, icon size, IP address,
 * cameras and resolution, or ask for the unit to be deleted. The constructor builds every widget,
 * but the widgets are put into the grid and filled from the leaf only in windowOpened, so the
 * layout happens when the dialog is first shown. Each button stores a result code in dialogState
 * and disposes the dialog. The caller then reads getDialogResult and the getters, which return the
 * edited text without writing anything back to the leaf.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Dialog for editing the sitemap. Allows the user to enter the values for the new sitemap UnitLeaf
 */
public class UnitEditDialog extends Dialog implements WindowListener {
  /**
   * Loaded once for the class, and supplies every label and button text. A missing key throws
   * MissingResourceException while the dialog is being built.
   */
  static ResourceBundle res = ResourceBundle.getBundle("com.selsara.utils.sitemap.Res");

  //The UnitLeaf that is to be edited.
  private UnitLeaf unitLeaf;
  /**
   * Kept as a field so the folder last browsed stays available to getImageDirectory after the
   * chooser closes.
   */
  final JFileChooser fc = new JFileChooser();
  /**
   * Result code: 0 means Cancel or no choice, 1 means Ok and 2 means Delete. Closing the window
   * leaves it unchanged, so that reads as a cancel.
   */
  private int dialogState = 0;
  private JPanel pnlImageFilename;
  private JButton btnImageBrowse;
  private JLabel lblName;
  private JLabel lblImageFilename;
  private JTextField txtName;
  private JTextField txtImageFilename;
  private JLabel lblImageSize;
  private Panel pnlImageSize;
  private JTextField txtImageWidth;
  private JTextField txtImageHeight;
  private JLabel lblIPAddress;
  private JTextField txtIPAddress;
  private JLabel lblCamera;
  private JTextField txtCamera;
  private JLabel lblCamResolution;
  private JComboBox cboCamResolution;
  private JButton btnEditDelete;
  private JButton btnEditCancel;
  private JButton btnEditOk;
  /**
   * Decides both the number of grid rows and whether the Delete button is added in windowOpened.
   */
  private boolean displayDeleteButtonRef;
  /**
   * Folder the file chooser opens in each time the browse button is pressed.
   */
  private String browseFolderRef;

  public UnitEditDialog(Frame f, String title, boolean modal, UnitLeaf mdi, boolean displayDeleteButton, String browseFolder) {
    super(f, title, modal);
    this.unitLeaf = mdi;
    this.displayDeleteButtonRef = displayDeleteButton;
    this.browseFolderRef = browseFolder;
    setupDialog();
  }

  private void setupDialog() {
    lblName = new JLabel(res.getString("Name"));
    lblImageFilename = new JLabel(res.getString("Image_filename"));
    lblIPAddress = new JLabel(res.getString("IP_Address"));
    lblCamera = new JLabel(res.getString("Cameras"));
    lblCamResolution = new JLabel(res.getString("Resolution"));

    // The icon is loaded from a browse.png resource that sits next to this class.
    btnImageBrowse = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("browse.png"))));
    btnImageBrowse.setMaximumSize(new Dimension(16, 16));
    btnImageBrowse.addMouseListener(new ImageBrowseMouseHandler());
    pnlImageFilename = new JPanel(new BorderLayout());
    pnlImageFilename.add(lblImageFilename, BorderLayout.WEST);
    pnlImageFilename.add(btnImageBrowse, BorderLayout.EAST);

    txtName = new JTextField(14);
    txtImageFilename = new JTextField(14);
    txtIPAddress = new JTextField(14);
    txtCamera = new JTextField(14);
    cboCamResolution = new JComboBox();
    // The order of the items must match the index mapping in getCameraResolution and
    // setCameraResolution: 0 is High, 1 is Medium and 2 is Low.
    cboCamResolution.addItem(res.getString("High"));
    cboCamResolution.addItem(res.getString("Medium"));
    cboCamResolution.addItem(res.getString("Low"));

    lblImageSize = new JLabel(res.getString("Image_size_w_h_"));
    pnlImageSize = new Panel(new GridLayout(1, 2, 5, 5));
    txtImageWidth = new JTextField(4);
    txtImageHeight = new JTextField(4);
    pnlImageSize.add(txtImageWidth);
    pnlImageSize.add(txtImageHeight);

    btnEditDelete = new JButton(res.getString("Delete_unit"));
    btnEditCancel = new JButton(res.getString("Cancel"));
    btnEditOk = new JButton(res.getString("Ok"));

    // Two columns, with one extra row for the Delete button and its blank partner. With Delete
    // that is 9 rows holding 18 cells, and without it 8 rows holding 16 cells, which matches the
    // components added in windowOpened.
    if (displayDeleteButtonRef) {
      setLayout(new GridLayout(9, 2, 5, 5));
    }
    else {
      setLayout(new GridLayout(8, 2, 5, 5));
    }
    // Registering the dialog as its own listener is what makes windowOpened fill the grid and
    // windowClosing hide the dialog.
    addWindowListener(this);

    txtName.addKeyListener(new KeyboardHandler());
    txtImageFilename.addKeyListener(new KeyboardHandler());

    // ButtonHandler tells the three buttons apart by these command strings.
    btnEditDelete.setActionCommand("DELETE");
    btnEditDelete.addActionListener(new ButtonHandler());

    btnEditCancel.setActionCommand("CANCEL");
    btnEditCancel.addActionListener(new ButtonHandler());

    btnEditOk.setActionCommand("OK");
    btnEditOk.addActionListener(new ButtonHandler());
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowClosing(WindowEvent e) {
    // Only hides the dialog, so dialogState keeps its last value, which is 0 unless a button was
    // pressed.
    setVisible(false);
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
    add(lblName);
    add(txtName);
    add(pnlImageFilename);
    add(txtImageFilename);
    add(lblImageSize);
    add(pnlImageSize);
    add(lblIPAddress);
    add(txtIPAddress);
    add(lblCamera);
    add(txtCamera);
    add(lblCamResolution);
    add(cboCamResolution);
    // Adding a component that is already in the container moves it to the end. The second adds of
    // Cancel and Ok below therefore leave both buttons in the last row, after the blanks and the
    // optional Delete.
    add(btnEditCancel);
    add(btnEditOk);
    add(new JLabel(""));
    add(new JLabel(""));
    if (displayDeleteButtonRef) {
      add(btnEditDelete);
      add(new JLabel(""));
    }
    add(btnEditCancel);
    add(btnEditOk);

    // The fields are filled after the components are added. The camera mask is shown as text
    // produced by ParseCameraSpecifier.getCameraStringConcat.
    txtName.setText(unitLeaf.name);
    txtImageFilename.setText(unitLeaf.iconImageFilename);
    txtIPAddress.setText(unitLeaf.getIpAddress());
    txtCamera.setText(ParseCameraSpecifier.getCameraStringConcat(unitLeaf.getCameraMask()));
    setCameraResolution(unitLeaf.getCameraResolution());
    txtImageWidth.setText(new Integer(unitLeaf.iconPercentageWidth).toString());
    txtImageHeight.setText(new Integer(unitLeaf.iconPercentageHeight).toString());

    // Packing after the adds sizes the window to the final grid.
    pack();

    // Selecting all of the name puts focus there and lets typing replace the old name at once.
    txtName.requestFocus();
    txtName.setSelectionStart(0);
    txtName.setSelectionEnd(txtName.getText().length());
  }

  /**
   * Returns the chooser's current folder, which is the last folder browsed or the one it started
   * in.
   */
  public String getImageDirectory() {
    File fn = fc.getCurrentDirectory();
    return fn.getPath();
  }

  private class ImageBrowseMouseHandler implements MouseListener {
    /**
     * Works on mouse press rather than on an action event, so activating the button from the
     * keyboard does not open the chooser.
     */
    public void mousePressed(MouseEvent m) {
      if (m.getSource() == btnImageBrowse) {
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setCurrentDirectory(new File(browseFolderRef));
        int returnVal = fc.showDialog(UnitEditDialog.this, "Select image file");
        // Only an approved choice replaces the image filename text. Cancelling just logs at debug
        // level.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          File file = fc.getSelectedFile();
          txtImageFilename.setText(file.getPath());
        }
        else {
          Logger logger = Logger.getLogger(UnitEditDialog.this.getClass());
          if (logger.isDebugEnabled())
            logger.debug("Open command cancelled by user.");
        }
      }
    }

    public void mouseEntered(MouseEvent m) {
    }

    public void mouseExited(MouseEvent m) {
    }

    public void mouseReleased(MouseEvent m) {
    }

    public void mouseClicked(MouseEvent m) {
    }


  }

  private class ButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Each command maps to a result code, and any other command counts as cancel. Dispose is
      // called after the code is set, so a caller that showed the dialog modally sees the final
      // state once the call returns.
      if (e.getActionCommand() == "OK") {
        dialogState = 1;
      }
      else if (e.getActionCommand() == "DELETE") {
        dialogState = 2;
      }
      else {
        dialogState = 0;
      }
      dispose();
    }
  }

  private class KeyboardHandler implements KeyListener {
    public void keyPressed(KeyEvent e) {
      // Enter or Tab moves focus from the name to the image filename, then to Ok.
      if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
        if (e.getSource() == txtName) {
          txtImageFilename.requestFocus();
        }
        if (e.getSource() == txtImageFilename) {
          btnEditOk.requestFocus();
        }
      }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
  }

  public int getDialogResult() {
    return dialogState;
  }

  public String getName() {
    return txtName.getText();
  }

  public void setName(String s) {
    txtName.setText(s);
  }

  public String getImageFilename() {
    return txtImageFilename.getText();
  }

  /**
   * Throws NumberFormatException when the text is not an integer, including when it is empty. The
   * same holds for getImageHeight.
   */
  public int getImageWidth() {
    return Integer.parseInt(txtImageWidth.getText());
  }

  public int getImageHeight() {
    return Integer.parseInt(txtImageHeight.getText());
  }

  public String getIPAddress() {
    return txtIPAddress.getText();
  }

  public String getCamera() {
    return txtCamera.getText();
  }

  public Resolution getCameraResolution() {
    // If no item is selected (index -1), this falls back to HIGH.
    switch (cboCamResolution.getSelectedIndex()) {
      case 0:
        return Resolution.HIGH;
      case 1:
        return Resolution.MEDIUM;
      case 2:
        return Resolution.LOW;
    }
    return Resolution.HIGH;
  }

  public void setCameraResolution(Resolution resolution) {
    // The resolution must not be null. A value matching none of the three leaves the current
    // selection as it is.
    if (resolution.equals(Resolution.HIGH))
      cboCamResolution.setSelectedIndex(0);
    else if (resolution.equals(Resolution.MEDIUM))
      cboCamResolution.setSelectedIndex(1);
    else if (resolution.equals(Resolution.LOW))
      cboCamResolution.setSelectedIndex(2);
  }
}
