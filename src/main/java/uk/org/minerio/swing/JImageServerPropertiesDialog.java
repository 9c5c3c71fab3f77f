/*
 * Lets a user view and edit one image server's settings in a modal dialog. The constructor fills
 * the transcode-profile list, builds the form, copies the device's values into it and sizes the
 * window. OK checks that name and address are filled in, then writes every field back to the
 * device, saves it, passes the new login to any host data held for the address, and refreshes the
 * device's site-tree node. The dialog closes only after a successful save or on Cancel. The
 * device, tree and node are held for the dialog's lifetime and are shared with the caller.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import fj.F;
import fj.data.Option;

import uk.org.minerio.control.HostData;
import uk.org.minerio.control.SiteInfo;
import uk.org.minerio.control.SiteInfo.SystemConfigMethod;
import uk.org.minerio.control.TranscodeProfiles;
import uk.org.minerio.i18n.Common;

/**
 * Modal editor of an image server's stored properties (its siteinfo.ini): name, address and
 * protocol, login, site ID and the connection options. OK saves the device and updates the host
 * data of its address; Cancel leaves the device unchanged, so a new device keeps an empty name.
 */
public final class JImageServerPropertiesDialog extends CloseableDialog {

  /**
   * The bundle is looked up by this class's full name, so its properties file must sit beside the
   * class; any key below missing from it throws when the class is first loaded, before any dialog
   * exists.
   */
  private static final ResourceBundle resources = ResourceBundle.getBundle(JImageServerPropertiesDialog.class.getName());

  /**
   * The public labels can be read by other classes; the private ones serve only this form.
   */
  public static final String TITLE = resources.getString("Title");
  public static final String IP_ADDRESS = resources.getString("IPAddress");
  public static final String REQUIRED_INFORMATION = resources.getString("RequiredInformation");
  public static final String OK = resources.getString("OK");
  public static final String CANCEL = resources.getString("Cancel");
  public static final String ERROR_MESSAGE = resources.getString("ErrorMessage");
  public static final String WARNING_MESSAGE = resources.getString("WarningMessage");
  public static final String UNABLE_TO_SAVE_IMAGE_SERVER_PROPERTIES = resources.getString("UnableToSaveImageServerProperties");
  public static final String FTP_USERNAME = resources.getString("FTPUsername");
  public static final String FTP_PASSWORD = resources.getString("FTPPassword");
  private static final String NAME = resources.getString("Name");
  private static final String NAME_IS_REQUIRED = resources.getString("NameIsRequired");
  private static final String PROTOCOL = resources.getString("Protocol");
  private static final String LOGIN = resources.getString("Login");
  private static final String USER_ID = resources.getString("UserID");
  private static final String PASSWORD = resources.getString("Password");
  private static final String OPTIONS = resources.getString("Options");
  private static final String SITE_ID = resources.getString("SiteID");
  private static final String WAN_MODE = resources.getString("WANMode");
  private static final String SHOW_DISCONNECTED_CAMERAS = resources.getString("ShowDisconnectedCameras");
  private static final String ALWAYS_SHOW_TELEMETRY_CONTROLS = resources.getString("AlwaysShowTelemetryControls");
  private static final String DEFAULT_TRANSCODE_PROFILE = resources.getString("DefaultTranscodeProfile");
  private static final String BLOWFISH_KEYFILE = resources.getString("BlowfishKeyfile");
  private static final String BROWSE = resources.getString("Browse");
  private static final String DB_PROXY = resources.getString("DBProxy");
  private static final String DATABASE_LOOKUP = resources.getString("DatabaseLookup");
  private static final String TELEMETRY = resources.getString("Telemetry");
  private static final String SEPARATE_CONNECTION_PER_SEGMENT = resources.getString("SeparateConnectionPerSegment");

  /** A key file as the path stored in siteinfo.ini. */
  public static final F<File, String> fileToString = new F<File, String>() {
    @Override
    public String f(File file) {
      return file.getPath();
    }
  };

  /**
   * The device is edited in place: saving changes the caller's object rather than a copy.
   */
  private final MineRioDevice mineRioDevice;
  private final JSiteTree siteTree;
  private final DefaultMutableTreeNode node;

  /**
   * Each control holds only the form's copy of a value; the device changes only when OK passes
   * validation.
   */
  private final JTextField nameField = new JTextField(20);
  private final JTextField addressField = new JTextField(20);
  /**
   * The protocol choices are every Protocol constant, in declaration order.
   */
  private final JComboBox<Protocol> protocolBox = new JComboBox<Protocol>(Protocol.values());
  private final JTextField userIdField = new JTextField(20);
  private final JPasswordField passwordField = new JPasswordField(20);
  private final JTextField siteIdField = new JTextField(20);
  private final JCheckBox wanMode = new JCheckBox(WAN_MODE);
  private final JCheckBox showDisconnectedCameras = new JCheckBox(SHOW_DISCONNECTED_CAMERAS);
  private final JCheckBox alwaysShowTelemetryControls = new JCheckBox(ALWAYS_SHOW_TELEMETRY_CONTROLS);
  /**
   * Starts empty; the constructor adds the fixed entries and the known profile names.
   */
  private final JComboBox<String> transcodeProfileBox = new JComboBox<String>();
  private final JTextField blowfishKeyfileField = new JTextField(20);
  /**
   * The four boxes offer the same SystemConfigMethod constants, but each has its own model, so
   * each keeps its own selection.
   */
  private final JComboBox<SystemConfigMethod> dbProxyBox = new JComboBox<SystemConfigMethod>(SystemConfigMethod.values());
  private final JComboBox<SystemConfigMethod> databaseLookupBox = new JComboBox<SystemConfigMethod>(SystemConfigMethod.values());
  private final JComboBox<SystemConfigMethod> telemetryBox = new JComboBox<SystemConfigMethod>(SystemConfigMethod.values());
  private final JComboBox<SystemConfigMethod> separateConnectionBox = new JComboBox<SystemConfigMethod>(SystemConfigMethod.values());

  /**
   * @param node the device's node in the site tree, or null when the device is not in the tree
   */
  public JImageServerPropertiesDialog(final JFrame owner, final MineRioDevice mineRioDevice, final TranscodeProfiles transcodeProfiles,
                                      final JSiteTree siteTree, final DefaultMutableTreeNode node) {
    // Passing true makes the dialog modal, so showing it blocks the owner until OK or Cancel
    // disposes it.
    super(owner, TITLE, true);
    this.mineRioDevice = mineRioDevice;
    this.siteTree = siteTree;
    this.node = node;
    // The two fixed entries always come first, ahead of the known profiles; with null profiles
    // they are the only choices.
    transcodeProfileBox.addItem(TranscodeProfiles.NO_TRANSCODING);
    transcodeProfileBox.addItem(TranscodeProfiles.DEFAULT);
    if (transcodeProfiles != null) {
      for (String profile : transcodeProfiles.keySet()) {
        transcodeProfileBox.addItem(profile);
      }
    }
    // The profiles must be added before loading, so a stored profile that is already listed gets
    // selected rather than appended a second time; packing comes last so the window fits the
    // filled-in fields.
    initialise();
    loadFromImageServer();
    pack();
  }

  @Override
  public void setVisible(final boolean visible) {
    // Centring on the owner happens every time the dialog is shown, not only the first time.
    if (visible) {
      setLocationRelativeTo(getParent());
    }
    super.setVisible(visible);
  }

  /**
   * Copies each stored device value into its control, in the same order as the form.
   */
  private void loadFromImageServer() {
    nameField.setText(mineRioDevice.getFriendlyName());
    final String address = mineRioDevice.getParameter(SiteInfo.SECTION_SITEINFO, SiteInfo.KEY_ADDRESS);
    // A missing address shows as an empty field.
    addressField.setText(address == null ? "" : address);
    protocolBox.setSelectedItem(mineRioDevice.getProtocol());
    userIdField.setText(mineRioDevice.getUserID());
    passwordField.setText(mineRioDevice.getPassword());
    siteIdField.setText(mineRioDevice.getSiteID());
    wanMode.setSelected(mineRioDevice.getWanModeAsBoolean());
    showDisconnectedCameras.setSelected(mineRioDevice.getShowDisconnectedCamerasAsBoolean());
    alwaysShowTelemetryControls.setSelected(mineRioDevice.getAlwaysShowTelemetryControlsAsBoolean());
    final String profile = mineRioDevice.getDefaultTranscodeProfile();
    if (profile != null) {
      // A non-editable combo box ignores a selection that is not in its list, so a stored profile
      // missing from the known set is added first; otherwise the box would fall back to its first
      // entry and OK would save that instead. The cast holds because the box was created with the
      // default model.
      if (((javax.swing.DefaultComboBoxModel<String>) transcodeProfileBox.getModel()).getIndexOf(profile) < 0) {
        transcodeProfileBox.addItem(profile);
      }
      transcodeProfileBox.setSelectedItem(profile);
    }
    // An unset key file shows as an empty field; a set one shows as its path.
    blowfishKeyfileField.setText(mineRioDevice.getBlowfishKeyfile().map(fileToString).orSome(""));
    dbProxyBox.setSelectedItem(mineRioDevice.getDBProxy());
    databaseLookupBox.setSelectedItem(mineRioDevice.getDatabaseLookupOption());
    telemetryBox.setSelectedItem(mineRioDevice.getTelemetry());
    separateConnectionBox.setSelectedItem(mineRioDevice.getSeparateConnectionPerSegment());
  }

  /**
   * Returns true only when the save succeeded; every field is written to the device before saving,
   * so after a failed save the device object still holds the edited values even though nothing was
   * stored.
   */
  private boolean saveToImageServer() {
    // Name and address are trimmed, so surrounding spaces never reach the file; user ID, password
    // and site ID are stored as typed.
    mineRioDevice.setName(nameField.getText().trim());
    mineRioDevice.setAddress(addressField.getText().trim());
    mineRioDevice.setProtocol((Protocol) protocolBox.getSelectedItem());
    mineRioDevice.setUserID(userIdField.getText());
    // The password field gives its text as a char array, which is turned into the String the
    // device stores.
    mineRioDevice.setPassword(new String(passwordField.getPassword()));
    mineRioDevice.setSiteID(siteIdField.getText());
    mineRioDevice.setWanMode(wanMode.isSelected());
    mineRioDevice.setShowDisconnectedCameras(showDisconnectedCameras.isSelected());
    mineRioDevice.setAlwaysShowTelemetryControls(alwaysShowTelemetryControls.isSelected());
    mineRioDevice.setDefaultTranscodeProfile((String) transcodeProfileBox.getSelectedItem());
    final String keyfile = blowfishKeyfileField.getText().trim();
    // A blank field becomes no key file, the reverse of how loading shows an unset one, so an
    // unset key file stays unset after a save.
    mineRioDevice.setBlowfishKeyfile(keyfile.isEmpty() ? Option.<File>none() : Option.some(new File(keyfile)));
    mineRioDevice.setDBProxy((SystemConfigMethod) dbProxyBox.getSelectedItem());
    mineRioDevice.setDatabaseLookupOption((SystemConfigMethod) databaseLookupBox.getSelectedItem());
    mineRioDevice.setTelemetry((SystemConfigMethod) telemetryBox.getSelectedItem());
    mineRioDevice.setSeparateConnectionPerSegment((SystemConfigMethod) separateConnectionBox.getSelectedItem());
    // On failure the error is logged and shown, and false keeps the dialog open so the user can
    // try again.
    try {
      mineRioDevice.save();
    } catch (final IOException e) {
      Logger.getLogger(getClass()).error("", e);
      JOptionPane.showMessageDialog(this, UNABLE_TO_SAVE_IMAGE_SERVER_PROPERTIES, ERROR_MESSAGE, JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The saved login replaces the one held for the address, so the next connection uses it.
    final HostData hd = HostData.getHostData(mineRioDevice.getAddress());
    // There may be no host data for the address, in which case there is nothing to update.
    if (hd != null) {
      hd.setUsername(mineRioDevice.getUserID());
      hd.setPassword(mineRioDevice.getPassword().toCharArray());
    }
    // Only a device shown in the tree has a node to refresh; nodeChanged makes the tree redraw it,
    // so a new name appears at once.
    if (siteTree != null && node != null) {
      ((DefaultTreeModel) siteTree.getModel()).nodeChanged(node);
    }
    return true;
  }

  /**
   * Stacks three titled panels (required fields, login, options) above the button row.
   */
  private void initialise() {
    final Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    // The first column holds the labels at their natural width; the second grows and fills, so the
    // fields widen with the dialog.
    final JPanel required = new JPanel(new MigLayout("", "[][grow,fill]"));
    required.setBorder(BorderFactory.createTitledBorder(REQUIRED_INFORMATION));
    required.add(new JLabel(NAME));
    required.add(nameField, "wrap");
    required.add(new JLabel(IP_ADDRESS));
    required.add(addressField, "wrap");
    required.add(new JLabel(PROTOCOL));
    required.add(protocolBox, "wrap");

    final JPanel login = new JPanel(new MigLayout("", "[][grow,fill]"));
    login.setBorder(BorderFactory.createTitledBorder(LOGIN));
    login.add(new JLabel(USER_ID));
    login.add(userIdField, "wrap");
    login.add(new JLabel(PASSWORD));
    login.add(passwordField, "wrap");

    // The options panel has a third column for the Browse button; every other row spans two or
    // three columns so its fields and check boxes line up with the key-file row.
    final JPanel options = new JPanel(new MigLayout("", "[][grow,fill][]"));
    options.setBorder(BorderFactory.createTitledBorder(OPTIONS));
    options.add(new JLabel(SITE_ID));
    options.add(siteIdField, "span 2, wrap");
    options.add(wanMode, "span 3, wrap");
    options.add(showDisconnectedCameras, "span 3, wrap");
    options.add(alwaysShowTelemetryControls, "span 3, wrap");
    options.add(new JLabel(DEFAULT_TRANSCODE_PROFILE));
    options.add(transcodeProfileBox, "span 2, wrap");
    options.add(new JLabel(BLOWFISH_KEYFILE));
    // The key-file field takes only the middle column, leaving the last one for Browse.
    options.add(blowfishKeyfileField);
    final JButton browse = new JButton(BROWSE);
    browse.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent ev) {
        // The chooser starts from the field's text as a path; the field changes only when the user
        // approves a file.
        final JFileChooser chooser = new JFileChooser(blowfishKeyfileField.getText());
        if (chooser.showOpenDialog(JImageServerPropertiesDialog.this) == JFileChooser.APPROVE_OPTION) {
          blowfishKeyfileField.setText(chooser.getSelectedFile().getPath());
        }
      }
    });
    options.add(browse, "wrap");
    options.add(new JLabel(DB_PROXY));
    options.add(dbProxyBox, "span 2, wrap");
    options.add(new JLabel(DATABASE_LOOKUP));
    options.add(databaseLookupBox, "span 2, wrap");
    options.add(new JLabel(TELEMETRY));
    options.add(telemetryBox, "span 2, wrap");
    options.add(new JLabel(SEPARATE_CONNECTION_PER_SEGMENT));
    options.add(separateConnectionBox, "span 2, wrap");

    // The single growing column makes all three panels as wide as the widest.
    final JPanel panels = new JPanel(new MigLayout("", "[grow,fill]"));
    panels.add(required, "wrap");
    panels.add(login, "wrap");
    panels.add(options, "wrap");
    contentPane.add(panels, BorderLayout.CENTER);
    contentPane.add(createButtons(), BorderLayout.SOUTH);
  }

  /**
   * Builds the OK and Cancel row, right-aligned.
   */
  private JComponent createButtons() {
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    final JButton okButton = new JButton(OK);
    final JButton cancelButton = new JButton(CANCEL);
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent ev) {
        // Name is checked before address, so only the first missing value is reported; after
        // either warning the dialog stays open with nothing saved.
        if (nameField.getText().trim().isEmpty()) {
          JOptionPane.showMessageDialog(JImageServerPropertiesDialog.this, NAME_IS_REQUIRED, WARNING_MESSAGE, JOptionPane.WARNING_MESSAGE);
        } else if (addressField.getText().trim().isEmpty()) {
          JOptionPane.showMessageDialog(JImageServerPropertiesDialog.this, Common.ADDRESS_IS_REQUIRED, WARNING_MESSAGE, JOptionPane.WARNING_MESSAGE);
        } else if (saveToImageServer()) {
          dispose();
        }
      }
    });
    // Cancel disposes the dialog without touching the device.
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent ev) {
        dispose();
      }
    });
    buttons.add(okButton);
    buttons.add(cancelButton);
    // Pressing Enter in any field acts as OK and goes through the same checks.
    getRootPane().setDefaultButton(okButton);
    return buttons;
  }
}
