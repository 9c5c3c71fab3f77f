package uk.org.minerio.swing;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Sets up the credentials dialog used for HTTP authentication.
 */
final class JAuthenticatorDialog extends JDialog implements ActionListener {
	private static final ResourceBundle resources = ResourceBundle.getBundle(JAuthenticatorDialog.class.getName());
	private static final String CANCEL = resources.getString("Cancel");
	private static final String COMMAND = resources.getString("Command");
	private static final int GRIDBAG_INSETS_SIZE = 5;
	private static final int GRIDBAG_WIDTH = 2;
	private static final int GRIDX_LABELS = 0;
	private static final int GRIDX_FIELDS = 1;
	private static final int GRIDY_BUTTONS = 6;
	private static final int GRIDY_COMMAND = 2;
	private static final int GRIDY_HOST = 0;
	private static final int GRIDY_PASSWORD = 4;
	private static final int GRIDY_REALM = 1;
	private static final int GRIDY_USERNAME = 3;
	private static final String HOST = resources.getString("Host");
	private static final String HTML_BOLD_START = "<html><b>";
	private static final String HTML_BOLD_STOP = "</b></html>";
	private static final String OK = resources.getString("OK");
	private static final String PASSWORD = resources.getString("Password");
	private static final String PASSWORD_REQUIRED = resources.getString("PasswordRequired");
	private static final String REALM = resources.getString("Realm");
	private static final String USERNAME = resources.getString("Username");
	private JButton _cancelButton;
	private boolean _cancelled;
	private JButton _okButton;
	private JPasswordField _passwordField;
	private JTextField _usernameField;

	/**
	 * Constructs a new credentials dialog.
	 * 
	 * @param owner
	 *            The parent component of the dialog.
	 * @param host
	 *            The host the authentication was requested for.
	 * @param realm
	 *            The realm the authentication was requested for.
	 * @param command
	 *            The CGI command being executed.
	 */
	public JAuthenticatorDialog(final Frame owner,
			final String host,
			final String realm,
			final String command) {

		// Modal, so showing the dialog blocks the caller until it closes. After that, getUsername,
		// getPassword and isCancelled can be read.
		super(owner, PASSWORD_REQUIRED, true);

		JPanel buttonsPanel = new JPanel(new FlowLayout());
		Insets insets = new Insets(GRIDBAG_INSETS_SIZE, GRIDBAG_INSETS_SIZE, GRIDBAG_INSETS_SIZE, GRIDBAG_INSETS_SIZE);
		// The window close button does nothing. Only OK, Cancel or Escape close the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Enter triggers OK. The lazy getter makes this the same instance that actionPerformed
		// compares against.
		getRootPane().setDefaultButton(getOKButton());
		setLayout(new GridBagLayout());

		// Add the components.
		add(createJLabelWithBoldText(HOST), new GridBagConstraints(GRIDX_LABELS, GRIDY_HOST,
				1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
		// Labels sit in column 0, right-aligned. Values sit in column 1 with weightx 1, so they
		// take any extra width.
		add(createJLabel(host), new GridBagConstraints(GRIDX_FIELDS, GRIDY_HOST,
				GRIDBAG_WIDTH - 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		add(createJLabelWithBoldText(REALM), new GridBagConstraints(GRIDX_LABELS, GRIDY_REALM,
				1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
		add(createJLabel(realm), new GridBagConstraints(GRIDX_FIELDS, GRIDY_REALM,
				GRIDBAG_WIDTH - 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		add(createJLabelWithBoldText(COMMAND), new GridBagConstraints(GRIDX_LABELS, GRIDY_COMMAND,
				1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
		// clipTo(30) keeps long commands to 30 characters, for example 28 characters plus "..".
		add(createJLabel(clipTo(30, command)), new GridBagConstraints(GRIDX_FIELDS, GRIDY_COMMAND,
				GRIDBAG_WIDTH - 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		add(createJLabelWithBoldText(USERNAME), new GridBagConstraints(GRIDX_LABELS, GRIDY_USERNAME,
				1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
		add(getUsernameField(), new GridBagConstraints(GRIDX_FIELDS, GRIDY_USERNAME,
				GRIDBAG_WIDTH - 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		add(createJLabelWithBoldText(PASSWORD), new GridBagConstraints(GRIDX_LABELS, GRIDY_PASSWORD,
				1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
		add(getPasswordField(), new GridBagConstraints(GRIDX_FIELDS, GRIDY_PASSWORD,
				GRIDBAG_WIDTH - 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		buttonsPanel.add(getOKButton());
		buttonsPanel.add(getCancelButton());
		// The buttons span both columns in row 6.
		add(buttonsPanel, new GridBagConstraints(GRIDX_LABELS, GRIDY_BUTTONS,
				GRIDBAG_WIDTH, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		// Finally pack and make non-resizable.
		pack();
		// Called after pack so the packed size is kept.
		setResizable(false);

		// Centres the dialog over the owner, or on the screen when owner is null.
		setLocationRelativeTo(owner);
	}

	/**
	 * s must be non-null and length at least 2. Unlike createJLabel, there is no null check here.
	 */
	private static String clipTo(final int length, final String s) {
		return (s.length() <= length) ? s : (s.substring(0, length - 2) + "..");
	}

	/**
	 * Implementation of the ActionListener interface, so we can respond to the OK/cancel buttons.
	 * 
	 * @param ev
	 *            cause of the event.
	 */
	public void actionPerformed(final ActionEvent ev) {
		// Any source other than the OK button counts as a cancel.
		dispose();
		if (ev.getSource() == getOKButton()) {
			setCancelled(false);
		} else {
			setCancelled(true);
		}
	}

	/**
	 * Used to retrieve the password once the dialog is closed.
	 * 
	 * @return The password entered by the user.
	 */
	public char[] getPassword() {
		return getPasswordField().getPassword();
	}

	/**
	 * Used to retrieve the username once the dialog is closed.
	 * 
	 * @return The username entered by the user.
	 */
	public String getUsername() {
		// The fields outlive dispose, so their values can still be read after the dialog closes.
		return getUsernameField().getText();
	}

	/**
	 * Used to determine whether or not the dialog was cancelled.
	 * 
	 * @return true if the dialog was cancelled.
	 */
	public boolean isCancelled() {
		return _cancelled;
	}

	/**
	 * Creates a JLabel with the given text, and returns it.
	 * 
	 * @param text
	 *            The text for the label.
	 * @return The new label.
	 */
	private static JLabel createJLabel(final String text) {
		JLabel retJLabel = new JLabel();
		// Host and realm may be null; a null gives an empty label.
		if (text != null) {
			retJLabel.setText(text);
		}
		return retJLabel;
	}

	/**
	 * Creates a JLabel with bold text, and returns it.
	 * 
	 * @param text
	 *            The text for the label.
	 * @return The new label.
	 */
	private static JLabel createJLabelWithBoldText(final String text) {
		JLabel retJLabel = new JLabel();
		if (text != null) {
			// The HTML wrapper is what renders the text bold.
			retJLabel.setText(HTML_BOLD_START + text + HTML_BOLD_STOP);
		}
		return retJLabel;
	}

	/**
	 * Creates the cancel button and returns it.
	 * 
	 * @return The cancel button.
	 */
	private JButton getCancelButton() {
		// Created once so the listener is attached only once, and identity comparison with the
		// source works.
		if (_cancelButton == null) {
			_cancelButton = new JButton(CANCEL);
			_cancelButton.addActionListener(this);
		}
		return _cancelButton;
	}

	/**
	 * Creates the OK button and returns it.
	 * 
	 * @return The OK button.
	 */
	private JButton getOKButton() {
		if (_okButton == null) {
			_okButton = new JButton(OK);
			_okButton.addActionListener(this);
		}
		return _okButton;
	}

	/**
	 * Creates the password field and returns it.
	 * 
	 * @return The password field.
	 */
	private JPasswordField getPasswordField() {
		if (_passwordField == null) {
			_passwordField = new JPasswordField();
		}
		return _passwordField;
	}

	/**
	 * Creates the user name field and returns it.
	 * 
	 * @return The user name field.
	 */
	private JTextField getUsernameField() {
		if (_usernameField == null) {
			_usernameField = new JTextField();
		}
		return _usernameField;
	}

	/**
	 * Overridden to set cancelled when the dialog is closed via the escape key, to make cancellation behaviour
	 * consistent with using the cancel button.
	 * 
	 * @return A new root pane.
	 */
	@Override
	protected final JRootPane createRootPane() {
		// JDialog's constructor calls this during super(...), before this class's instance fields
		// are set up, so only constants are used here.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();

		rootPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// The flag is set before hiding so the caller sees a cancellation once the modal
				// wait ends.
				_cancelled = true;
				setVisible(false);
			}
		}, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	private void setCancelled(final boolean cancelled) {
		_cancelled = cancelled;
	}
}
