package uk.org.minerio.edp2.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The login card of the EDPPanel: username and password fields with Login and Cancel buttons.
 * Both buttons fire the one login action, told apart by their action commands.
 */
public class LoginPanel extends JPanel {

	/**
	 * Each string is both a button's label and its action command. The one login action uses the
	 * command to tell Login from Cancel.
	 */
	public static final String ACTION_LOGIN  = "Login";
	public static final String ACTION_CANCEL = "Cancel";

	private final JTextField     _username = new JTextField( 12 );
	private final JPasswordField _password = new JPasswordField( 12 );
	private final JButton        _login    = new JButton( ACTION_LOGIN );
	private final JButton        _cancel   = new JButton( ACTION_CANCEL );
	private Action               _loginAction;

	public LoginPanel() {
		super( new GridBagLayout() );
		_login.setActionCommand( ACTION_LOGIN );
		_cancel.setActionCommand( ACTION_CANCEL );
		// Enter in the password field logs in.
		_password.setActionCommand( ACTION_LOGIN );
		// Cancel starts disabled because no login is running yet.
		_cancel.setEnabled( false );

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 2, 2, 2, 2 );
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 0;
		add( new JLabel( "Username" ), c );
		c.gridx = 1;
		add( _username, c );
		c.gridx = 0; c.gridy = 1;
		add( new JLabel( "Password" ), c );
		c.gridx = 1;
		add( _password, c );
		JPanel buttons = new JPanel();
		buttons.add( _login );
		buttons.add( _cancel );
		// The constraints object is reused and changes carry over, so gridwidth 2 is set only for
		// this last row.
		c.gridx = 0; c.gridy = 2; c.gridwidth = 2; c.anchor = GridBagConstraints.CENTER;
		add( buttons, c );
	}

	public void setLoginAction( Action loginAction ) {
		// The old action is detached first, so a replaced action stops firing and the same one is
		// never added twice.
		if ( _loginAction != null ) {
			_login.removeActionListener( _loginAction );
			_cancel.removeActionListener( _loginAction );
			_password.removeActionListener( _loginAction );
		}
		_loginAction = loginAction;
		// A null action only detaches the previous one.
		if ( loginAction != null ) {
			_login.addActionListener( loginAction );
			_cancel.addActionListener( loginAction );
			_password.addActionListener( loginAction );
		}
	}

	/**
	 * Enables the fields and Login while no login is running; Cancel only while one is.
	 */
	public void setLoginEnabled( boolean enabled ) {
		_username.setEnabled( enabled );
		_password.setEnabled( enabled );
		_login.setEnabled( enabled );
		_cancel.setEnabled( !enabled );
	}

	public String getUsername() {
		return _username.getText();
	}

	public String getPassword() {
		// Builds a new String on each call.
		return new String( _password.getPassword() );
	}

	public JPasswordField getPasswordField() {
		return _password;
	}

}
