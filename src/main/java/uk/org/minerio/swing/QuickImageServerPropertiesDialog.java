/*
 * A modal dialog that asks for a single address and turns the supplied MineRioDevice into an image
 * server at that address. The OK handler checks the text and rejects an address that a different
 * device in the site tree already uses. It then calls saveToImageServer, which writes the address
 * into the device, saves it, and copies the device's credentials into any HostData held for that
 * address. Cancel only disposes the dialog, and setVisible centres it on its owner each time it is
 * shown.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.i18n.Common;

public final class QuickImageServerPropertiesDialog extends CloseableDialog {

  private JTextField           addressField;
  private final MineRioDevice    mineRioDevice;
  private final JSiteTree      siteTree;

  /**
   * initialise must run before requestFocus because addressField is only created inside it, by
   * initRequiredInformation.
   */
  public QuickImageServerPropertiesDialog(final JFrame owner, final MineRioDevice mineRioDevice, final JSiteTree siteTree) {
    super(owner);
    this.mineRioDevice = mineRioDevice;
    this.siteTree = siteTree;
    initialise();
    addressField.requestFocus();
  }

  @Override
  public void setVisible(final boolean visible) {
    if (visible) {
      setLocationRelativeTo(getParent());
    }
    super.setVisible(visible);
  }

  /**
   * The typed text becomes both the device's name and its address, and both display flags are
   * forced on. If save throws IOException, the host data is left untouched and only an error box
   * is shown; the OK handler still disposes the dialog afterwards.
   */
  private void saveToImageServer() {
    mineRioDevice.setName(addressField.getText());
    mineRioDevice.setAddress(addressField.getText());
    mineRioDevice.setAlwaysShowTelemetryControls(true);
    mineRioDevice.setShowDisconnectedCameras(true);
    try {
      mineRioDevice.save();
      updateHostData(mineRioDevice);
    } catch (final IOException ignored) {
      JOptionPane.showMessageDialog(this, JImageServerPropertiesDialog.UNABLE_TO_SAVE_IMAGE_SERVER_PROPERTIES, JImageServerPropertiesDialog.ERROR_MESSAGE, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Looks up the existing HostData by the device's new address and, when there is one, overwrites
   * its username and password with the device's. Nothing is created when no entry exists, and a
   * null device is ignored.
   */
  private static void updateHostData(final MineRioDevice device) {
    if (device != null) {
      final HostData hd = HostData.getHostData(device.getAddress());
      if (hd != null) {
        hd.setUsername(device.getUserID());
        hd.setPassword(device.getPassword().toCharArray());
      }
    }
  }

  /**
   * initRequiredInformation has to run before the components are added, because it creates
   * addressField. The label, field and button row go into a MigLayout content pane, and pack sizes
   * the non-resizable window to them.
   */
  private void initialise() {
    final Container contentPane = getContentPane();
    final JPanel requiredInformation = new JPanel();

    setTitle(JImageServerPropertiesDialog.TITLE);
    setModal(true);

    initRequiredInformation(requiredInformation);
    setResizable(false);

    contentPane.setLayout(new MigLayout());
    contentPane.add(new JLabel(Common.ADDRESS));
    contentPane.add(addressField, "grow");
    contentPane.add(createButtons(), "South");

    pack();
  }

  private void initRequiredInformation(final JPanel requiredInformation) {
    final Font boldFont = getFont().deriveFont(Font.BOLD);
    final JLabel addressLabel = new JLabel(JImageServerPropertiesDialog.IP_ADDRESS);
    addressLabel.setFont(boldFont);
    addressField = new JTextField();

    requiredInformation.setBorder(BorderFactory.createTitledBorder(null, JImageServerPropertiesDialog.REQUIRED_INFORMATION, TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, boldFont));
  }

  private JComponent createButtons() {
    final JPanel buttonPanel = new JPanel(new BorderLayout());
    final JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    final JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JButton okButton = new JButton(JImageServerPropertiesDialog.OK);
    final JButton cancelButton = new JButton(JImageServerPropertiesDialog.CANCEL);

    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent ev) {
        // Only a completely empty field is rejected; whitespace-only text passes, since the check
        // uses isEmpty without trimming.
        if (addressField.getText().isEmpty()) {
          JOptionPane.showMessageDialog(QuickImageServerPropertiesDialog.this, Common.ADDRESS_IS_REQUIRED, JImageServerPropertiesDialog.WARNING_MESSAGE, JOptionPane.WARNING_MESSAGE);
        } else {
          final MineRioDevice server = siteTree.getImageServerFromAddress(Hosts.fromString(addressField.getText()));
          // Finding this same device under the address is allowed, so re-saving an unchanged
          // address works. Any other device with that address blocks the save and is named in the
          // warning.
          if (server != null && !server.equals(mineRioDevice)) {
            JOptionPane.showMessageDialog(QuickImageServerPropertiesDialog.this, Common.TEMP_SERVER_ALREADY_EXISTS + ": " + server.getName(), JImageServerPropertiesDialog.WARNING_MESSAGE, JOptionPane.WARNING_MESSAGE);
          } else {
            saveToImageServer();
            dispose();
          }
        }
      }
    });

    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent ev) {
        dispose();
      }
    });

    east.add(okButton);
    east.add(cancelButton);

    buttonPanel.add(west, BorderLayout.WEST);
    buttonPanel.add(east, BorderLayout.EAST);

    return buttonPanel;
  }

}
