package uk.org.minerio.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.UnknownHostException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionDBControl;
import uk.org.minerio.control.ConnectionDBControlSupport;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.ViewerControl;

/**
 * A simple GUI Component that allows a user to select a connection from a
 * defined set of them.
 * 
 * It also provides a number of options for editing this list itself, saving it
 * to and loading it from a file, and passing information about the current
 * connection to objects that require notification of this, in the form of an
 * implementation of <code>ControlSet</code>.
 * 
 */
public class ConnectionDBChoice extends Container implements
ConnectionDBControl, ActionListener, ItemListener {

	/**
	 * A constant value holding the text that will be displayed when no
	 * connection is currently selected from the <code>Choice</code>.
	 */
	public static String NULL_HOST = "No server selected";

	/**
	 * Logger for use by the <code>ConnectionDBChoice</code> class.
	 */
	private static Logger log = Logger.getLogger(ConnectionDBChoice.class);

	/**
	 * A <code>Choice</code> used for displaying the connection labels and
	 * letting the user pick from them.
	 */
	private Choice connectionChoice = new Choice();

	/**
	 * A <code>Button</code> for use by the user to display the
	 * <code>ConnectionDialog</code> which allows editing of the list of
	 * connections.
	 */
	private Button showDialog = new Button("...");

	/**
	 * An instance of <code>ConnectionDBControlSupport</code> used in order
	 * to implement <code>ConnectionDBControl</code>.
	 */
	private ConnectionDBControlSupport helper = new ConnectionDBControlSupport(
			this);

	/**
	 * An internal <code>ConnectionDialog</code> used for allowing editing of
	 * the list of connections.
	 */
	private ConnectionDialog dialog = null;

	/**
	 * Default constructor. Sets up the GUI of this Component and attaches
	 * listeners to the internal <code>Button</code> and <code>Choice</code>.
	 */
	public ConnectionDBChoice() {

		// One constraints object is reused for both cells; only weightx changes between the two
		// add calls, so the Button keeps its preferred width while the Choice stretches.
		GridBagConstraints gbc = new GridBagConstraints();

		// Set up the layout.
		// Both Choice and Button fill their cells; only the Choice takes
		// extra horizontal space.
		setLayout(new GridBagLayout());
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		add(connectionChoice, gbc);
		gbc.weightx = 0;
		add(showDialog, gbc);

		// Now add ourselves as listeners to both the Choice and the Button.
		connectionChoice.addItemListener(this);
		showDialog.addActionListener(this);

		// NULL_HOST is always item 0, so a freshly built component starts with no server selected.
		loadChoiceMenu();
	}

	/**
	 * Respond to this Component's <code>Button</code> being pressed by showing
	 * an edit dialog.
	 */
	public void actionPerformed(ActionEvent evt) {

		// The Frame search only runs when the dialog is first created; later presses reuse the
		// same dialog even if this component has moved to another Frame.
		Container parent = getParent();

		if (dialog == null) {
			// The dialog hasn't been created yet, so do it now.
			// It needs a reference to the enclosing Frame, so walk up the
			// Component tree finding it.
			while (!(parent instanceof Frame)) {

				// If no Frame encloses this component, getParent eventually returns null and the
				// next loop test throws a NullPointerException.
				parent = parent.getParent();
			}

			dialog = new ConnectionDialog((Frame) parent);
		}

		// The dialog is modal, so this call blocks until it is closed or disposed.
		dialog.show();
	}

	/**
	 * Respond to the <code>Choice</code> in this Component having something
	 * selected from it by attempting to change the connection in the
	 * <code>ViewerControl</code> found in the current <code>ControlSet</code>.
	 */
	public void itemStateChanged(ItemEvent evt) {

		// Fetch everything.
		ControlSet cs = getControlSet();
		ViewerControl vc = null;
		String label = null;
		Connection c = null;
		String URL = null;

		if (cs != null) {

			vc = cs.getViewerControl();

			if (vc != null) {
				// A ViewerControl has been found, so now try setting the new
				// host.
				vc.disconnect();
				// The viewer is disconnected before the label is read, so even an unknown label or
				// an unresolvable host leaves it disconnected rather than on the old host.
				label = connectionChoice.getSelectedItem();

				// Reference comparison works because loadChoiceMenu adds this exact String object;
				// a stored connection whose label has the same text is not treated as the null
				// host.
				if (label == NULL_HOST) {

					// However! We have now selected the NULL connection, so
					// call
					// setHost with null.
					try {

						vc.setHost(null);
					} catch (UnknownHostException ex) {

						// Nothing to do for the null host.
					}
				} else {
					// Get the connection details of the new connection.
					c = getConnectionFromLabel(label);

					// A label with no matching Connection leaves the viewer disconnected with its
					// host unchanged.
					if (c != null) {

						URL = c.getURL();
						try {

							vc.setHost(URL);
						} catch (UnknownHostException ex) {

							// An unresolvable host is only logged.
							if (log.isEnabledFor(Level.DEBUG)) {

								// Failure is only visible at DEBUG level; the Choice still shows
								// the new label.
								log.debug(ex.getMessage());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Add another connection to the database.
	 * 
	 * @param toAdd
	 *            The connection details to add to the database, in the form of
	 *            a Connection object.
	 */
	public void addConnection(Connection toAdd) {

		helper.addConnection(toAdd);
	}

	/**
	 * Delete a connection from the database.
	 * 
	 * @param toDelete
	 *            The connection details to delete from the database.
	 */
	public void deleteConnection(Connection toDelete) {

		helper.deleteConnection(toDelete);
	}

	/**
	 * Retrieve the connection from the database that is associated with the
	 * given label.
	 * 
	 * @param label
	 *            The label of the <code>Connection</code> to retrieve.
	 * @return If the label matched one of the labels in the database, then the
	 *         <code>Connection</code> associated with it is returned.
	 *         Otherwise, it returns <code>null</code>.
	 */
	public Connection getConnectionFromLabel(String label) {

		return helper.getConnectionFromLabel(label);
	}

	/**
	 * Retrieve the connection from the database that is associated with the
	 * given URL.
	 * 
	 * @param url
	 *            The URL of the <code>Connection</code> to retrieve.
	 * @return If the URL matched one of the URLs in the database, then the
	 *         <code>Connection</code> associated with it is returned.
	 *         Otherwise, it returns <code>null</code>.
	 */
	public Connection getConnectionFromURL(String url) {

		return helper.getConnectionFromURL(url);
	}

	/**
	 * Return a list of all the labels associated with each connection stored in
	 * the database.
	 * 
	 * @return An array of each Connection's label.
	 */
	public String[] getConnectionLabels() {

		return helper.getConnectionLabels();
	}

	/**
	 * The Choice does not follow host changes made elsewhere, so its selection can differ from the
	 * viewer's actual host.
	 */
	public void onHostChange(String newHost) {
		// Ignore this event.
	}

	/**
	 * Retrieve all the connection details from a file and add them all to the
	 * database, then reload the <code>Choice</code> menu.
	 * 
	 * @param source
	 *            The file to load the connection details from.
	 */
	public void loadConnectionsFromFile(File source) {

		helper.loadConnectionsFromFile(source);
		// Rebuilding the menu resets the selection to NULL_HOST without notifying the
		// ViewerControl, because removeAll and addItem fire no ItemEvent.
		loadChoiceMenu();
	}

	/**
	 * Retrieve all the connection details from a file and add them all to the
	 * database, then reload the <code>Choice</code> menu.
	 * 
	 * @param source
	 *            The file to load the connection details from.
	 */
	public void loadConnectionsFromFile(String source) {

		loadConnectionsFromFile(new File(source));
	}

	/**
	 * Save all the connection details stored in the database to a file.
	 * 
	 * @param dest
	 *            The file to save the connection details to.
	 */
	public void saveConnectionsToFile(File dest) {

		helper.saveConnectionsToFile(dest);
	}

	/**
	 * Save all the connection details stored in the database to a file.
	 * 
	 * @param dest
	 *            The file to save the connection details to.
	 */
	public void saveConnectionsToFile(String dest) {

		// Unlike the loading overload, this passes the String straight to the helper instead of
		// wrapping it in a File.
		helper.saveConnectionsToFile(dest);
	}

	/**
	 * Change the <code>ControlSet</code> that this Component is using
	 * (generally so as to allow it to change the connection used by a
	 * particular <code>ViewerControl</code>).
	 * 
	 * @param newCS
	 *            The new <code>ControlSet</code> to use.
	 */
	public void setControlSet(ControlSet newCS) {

		helper.setControlSet(newCS);
	}

	/**
	 * Retrieve the <code>ControlSet</code> that is currently being used by this
	 * Component.
	 * 
	 * @return The currently used <code>ControlSet</code>.
	 */
	public ControlSet getControlSet() {

		return helper.getControlSet();
	}

	/**
	 * Returns the currently-selected connection from the <code>Choice</code>
	 * used in this Component.
	 * 
	 * @return The name of the currently-selected connection. If no valid
	 *         connection has been selected, then <code>NULL_HOST</code> is
	 *         returned.
	 */
	public String getSelectedItem() {

		return connectionChoice.getSelectedItem();
	}

	/**
	 * Load the list of current connections into the menu of the
	 * <code>Choice</code> used in this Component.
	 */
	protected void loadChoiceMenu() {

		String[] labels = null;

		// Clearing first keeps NULL_HOST as index 0 and avoids duplicate labels on repeated
		// reloads.
		connectionChoice.removeAll();
		connectionChoice.addItem(NULL_HOST);
		labels = helper.getConnectionLabels();

		// A null label array still leaves the NULL_HOST entry, so the Choice is never empty.
		if (labels == null) {

			return;
		}

		for (int i = 0; i < labels.length; i++) {

			connectionChoice.addItem(labels[i]);
		}
	}

	/**
	 * Represents a dialog that pops up in response to a user pressing the
	 * internal <code>Button</code> of the <code>ConnectionDBChoice</code>. It
	 * allows the user to add, edit and delete the current list of connections.
	 * It comprises two "pages", each occupying the entire Dialog, with one
	 * being the "Main Menu" and the other the "Edit Menu". Only one is visible
	 * at any one time, being chosen via a <code>CardLayout</code>.
	 */
	class ConnectionDialog extends Dialog {

		private static final String MENU_PAGE = "menu";

		private static final String EDIT_PAGE = "edit";

		/**
		 * A <code>Panel</code> to hold the two "pages" of the dialog.
		 */
		private Panel pages = new Panel();

		/**
		 * A <code>CardLayout</code> used to manage <code>pages</code>. This
		 * makes sure that only one of the "pages" is displayed at any one time.
		 */
		private CardLayout cards = new CardLayout();

		/**
		 * The "Main Menu" page. This is usually the first page displayed on
		 * this Dialog, containing a <code>Choice</code> with a list of all the
		 * database contents and several buttons relating to the edit operations
		 * that are available (Edit, Add New, Delete).
		 */
		private MenuPage menu = new MenuPage();

		/**
		 * The "Edit Menu" page. This is usually the second page displayed on
		 * this Dialog, allows editing of a current connection or for new
		 * connection details to be added.
		 */
		private EditPage edit = new EditPage();

		/**
		 * The connection currently selected on the "Main Menu" page.
		 */
		private Connection currentConn;

		/**
		 * Construct a ConnectionDialog once the parent <code>Frame</code> has
		 * been found. Sets up its various Components and attaches listeners as
		 * necessary.
		 * 
		 * @param parent
		 *            The <code>Frame</code> that contains the
		 *            <code>ConnectionDBChoice</code> that created this Dialog.
		 *            This is necessary as a parent object is needed to display
		 *            this Component.
		 */
		public ConnectionDialog(Frame parent) {

			// Modal: show blocks the caller and input to the parent Frame is held until the dialog
			// closes.
			super(parent, true);

			// Set up the pages.
			pages.setLayout(cards);
			pages.add(menu, MENU_PAGE);
			pages.add(edit, EDIT_PAGE);
			this.add(pages, BorderLayout.CENTER);
			setTitle("Edit Connections...");
			// Packing first gives the height the two pages need; the width is then overridden.
			pack();

			// Use a fixed width, keeping the packed height.
			setSize(240, getSize().height);

			// Don't allow user resizing, and place the Dialog relative to
			// the parent Frame.
			setResizable(false);
			setLocationRelativeTo(parent);

			// Dispose of the Dialog when the user closes its window.
			addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent evt) {

					// dispose only releases native resources; the field in the outer class still
					// refers to this dialog, so the next show reuses it.
					ConnectionDBChoice.ConnectionDialog.this.dispose();
					ConnectionDBChoice.this.loadChoiceMenu();
				}
			});
		}

		/**
		 * Overrides the default method used to make a Component visible, which
		 * forces the Dialog to become visible and also populates the menu page
		 * on it with the current list of connection details from the database.
		 */
		@Override
		public void show() {

			// Labels are reloaded before every show so the list reflects changes made since the
			// last time the dialog was open.
			menu.loadLabels();
			super.show();
		}

		/**
		 * Represents the "Main Menu" Component in the
		 * <code>ConnectionDialog</code> GUI. This contains the
		 * <code>Choice</code> used to display the list of connections stored in
		 * the database, and is the most visible part of the Dialog.
		 */
		class MenuPage extends Panel implements ActionListener, ItemListener {

			/**
			 * A <code>Panel</code> used to hold the <code>Choice</code> used to
			 * select existing connections, as well as the buttons used for
			 * deleting, editing and adding connections.
			 */
			private Panel buttons = new Panel();

			/**
			 * A <code>Panel</code> used to position the "Done" button in the
			 * bottom right-hand corner of the <code>MenuPage</code>.
			 */
			private Panel base = new Panel();

			/** A <code>Button</code> that closes this <code>Dialog</code>. */
			private Button doneButton = new Button("Done");

			/**
			 * A <code>Choice</code> used to display a list of all the
			 * connection labels stored in the database, as well as provide a
			 * means for the user to select a connection for editing or
			 * deletion.
			 */
			private Choice connectChoice = new Choice();

			/**
			 * A <code>Button</code> that changes the display to the
			 * <code>EditPage</code> so as to add a new connection.
			 */
			private Button addButton = new Button("Add New Connection...");

			/** A <code>Button</code> that deletes the current connection. */
			private Button delButton = new Button("Delete Current Connection");

			/**
			 * A <code>Button</code> that changes the display to the
			 * <code>EditPage</code> so as to alter the details of the current
			 * connection.
			 */
			private Button editButton = new Button("Edit Current Connection...");

			/**
			 * Constructor for a <code>MenuPage</code>. Sets up the layout of the
			 * <code>Component</code>s contained within it and attaches listeners
			 * as necessary.
			 */
			public MenuPage() {

				// Set up the layout.
				buttons.setLayout(new GridLayout(4, 1, 5, 5));
				buttons.add(connectChoice);
				buttons.add(delButton);
				buttons.add(editButton);
				buttons.add(addButton);
				base.setLayout(new FlowLayout(FlowLayout.RIGHT));
				base.add(doneButton);
				setLayout(new BorderLayout());
				add(buttons, BorderLayout.CENTER);
				add(base, BorderLayout.SOUTH);

				// Set up the listeners.
				delButton.addActionListener(this);
				editButton.addActionListener(this);
				addButton.addActionListener(this);
				doneButton.addActionListener(this);
				connectChoice.addItemListener(this);
			}

			/**
			 * React to the buttons contained in this page being selected by the
			 * user.
			 */
			public void actionPerformed(ActionEvent evt) {

				Button source = (Button) evt.getSource();

				if (source == doneButton) {

					// Close the dialog and refresh the main Choice with any
					// changes.
					ConnectionDBChoice.ConnectionDialog.this.dispose();
					// The main Choice is rebuilt here and also when the dialog is closed through
					// the window frame.
					ConnectionDBChoice.this.loadChoiceMenu();
				}

				else if (source == editButton) {

					// Make sure setOperation is called first so as to prime the
					// EditPage to be provided with the correct information.
					EditPage page = ConnectionDBChoice.ConnectionDialog.this.edit;
					// Both local variables refer to the same EditPage; only page is used.
					EditPage page1 = ConnectionDBChoice.ConnectionDialog.this.edit;
					// setOperation must run before the card switch so the fields are filled from
					// currentConn before they are shown.
					page.setOperation(EditPage.EDIT);
					ConnectionDBChoice.ConnectionDialog.this.cards.show(
							ConnectionDBChoice.ConnectionDialog.this.pages,
							EDIT_PAGE);
				}

				else if (source == addButton) {

					// Make sure setOperation is called first so as to prime the
					// EditPage to be provided with the correct information.
					EditPage page = ConnectionDBChoice.ConnectionDialog.this.edit;
					EditPage page1 = ConnectionDBChoice.ConnectionDialog.this.edit;
					// ADD clears the fields, so nothing from a previous edit carries over.
					page.setOperation(EditPage.ADD);
					ConnectionDBChoice.ConnectionDialog.this.cards.show(
							ConnectionDBChoice.ConnectionDialog.this.pages,
							EDIT_PAGE);
				}

				else if (source == delButton) {

					// Delete the selected item, then update the display.
					ConnectionDBChoice.this
							.deleteConnection(ConnectionDBChoice.ConnectionDialog.
									this.currentConn);
					// Reloading also resets currentConn to the first remaining label, or leaves it
					// unchanged when no labels come back.
					loadLabels();
				}
			}

			/**
			 * When a connection is selected from the <code>Choice</code> used
			 * to show the possible connections, update <code>currentConn</code>
			 * to this new selection.
			 */
			public void itemStateChanged(ItemEvent evt) {

				// currentConn is null when the selected label matches no stored Connection.
				ConnectionDBChoice.ConnectionDialog.this.currentConn = ConnectionDBChoice.
						this.getConnectionFromLabel(connectChoice.getSelectedItem());
			}

			/**
			 * Populate the menu with the stored connections. If the database
			 * contains no connections then no items are placed in the
			 * menu.
			 */
			public void loadLabels() {

				String[] labels = ConnectionDBChoice.this.getConnectionLabels();
				// The Choice is cleared even when labels is null, so an empty database shows an
				// empty list.
				connectChoice.removeAll();

				if (labels == null) {

					return;
				}

				// Load all the labels into the Choice menu, then set
				// currentConn to be the first item in this list.
				for (int i = 0; i < labels.length; i++) {

					connectChoice.addItem(labels[i]);
				}

				// An empty array (not null) makes getItem(0) throw, since the Choice then has no
				// items.
				ConnectionDBChoice.ConnectionDialog.this.currentConn = ConnectionDBChoice.
						this.getConnectionFromLabel(connectChoice.getItem(0));
			}
		}

		/**
		 * Represents a page containing a <code>Panel</code> consisting of
		 * several <code>TextFields</code> for entering new connections or for
		 * making changes to an existing one. This is, in comparison to the
		 * <code>MenuPage</code>, a much simpler page display.
		 */
		class EditPage extends Panel implements ActionListener {

			/**
			 * A constant value indicating that no operation other than changing
			 * position will be carried out when the button is clicked.
			 */
			public static final int IDLE = 0;

			/**
			 * A constant value indicating that a new connection is to be added
			 * when the button is clicked.
			 */
			public static final int ADD = 1;

			/**
			 * NOT CURRENTLY USED; HERE FOR SAKE OF NEATNESS. A constant value
			 * indicating that the current connection is to be deleted when the
			 * button is clicked.
			 */
			public static final int DELETE = 2;

			/**
			 * A constant value indicating that the current connection is to be
			 * edited when the button is clicked.
			 */
			public static final int EDIT = 3;

			/**
			 * A <code>Label</code> used to tag the <code>TextField</code> that
			 * allows editing of connection labels.
			 */
			private Label labelLabel = new Label("Label:");

			/**
			 * A <code>Label</code> used to tag the <code>TextField</code> that
			 * allows editing of connection URLs.
			 */
			private Label urlLabel = new Label("URL:");

			/**
			 * A <code>Label</code> used to tag the <code>TextField</code> that
			 * allows editing of connection usernames.
			 */
			private Label usernameLabel = new Label("Username:");

			/**
			 * A <code>Label</code> used to tag the <code>TextField</code> that
			 * allows editing of connection passwords.
			 */
			private Label passwordLabel = new Label("Password:");

			/**
			 * A <code>TextField</code> used to enter and edit connection
			 * labels.
			 */
			private TextField labelEdit = new TextField();

			/**
			 * A <code>TextField</code> used to enter and edit connection URLs.
			 */
			private TextField urlEdit = new TextField();

			/**
			 * A <code>TextField</code> used to enter and edit connection
			 * usernames.
			 */
			private TextField usernameEdit = new TextField();

			/**
			 * A <code>TextField</code> used to enter and edit connection
			 * passwords.
			 */
			private TextField passwordEdit = new TextField();

			/**
			 * Pressing the <code>Button</code> <code>ok</code> sets the
			 * database to contain the value entered in the
			 * <code>EditPage</code>'s <code>TextField</code>s and then returns
			 * to the <code>MenuPage</code> page display.
			 */
			private Button ok = new Button("OK");

			/**
			 * Pressing the <code>Button</code> <code>cancel</code> does not
			 * write information to the database. Instead, it cancels any
			 * changes that may have been made and returns to the
			 * <code>MenuPage</code> page.
			 */
			private Button cancel = new Button("Cancel");

			/**
			 * The <code>Panel</code> that is used to hold the
			 * <code>Component</code>s used for displaying the connection
			 * information.
			 */
			private Panel editPanel = new Panel();

			/**
			 * The <code>Panel</code> that is used to hold the
			 * <code>Button</code>s on the page.
			 */
			private Panel buttonPanel = new Panel();

			/**
			 * An <code>int</code> variable used to hold the current operation
			 * selected for this <code>EditPage</code>.
			 */
			private int currentOperation = IDLE;

			/**
			 * Constructor for an <code>EditPage</code>. Sets up the
			 * <code>Component</code>s in the Dialog and adds listeners to
			 * them.
			 */
			public EditPage() {

				// Set up the layout.
				editPanel.setLayout(new GridLayout(4, 2, 5, 10));
				editPanel.add(labelLabel);
				editPanel.add(labelEdit);
				editPanel.add(urlLabel);
				editPanel.add(urlEdit);
				editPanel.add(usernameLabel);
				editPanel.add(usernameEdit);
				editPanel.add(passwordLabel);
				editPanel.add(passwordEdit);
				buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
				buttonPanel.add(cancel);
				buttonPanel.add(ok);
				setLayout(new BorderLayout());
				add(editPanel, BorderLayout.CENTER);
				add(buttonPanel, BorderLayout.SOUTH);

				// Add listeners.
				ok.addActionListener(this);
				cancel.addActionListener(this);

				// Make sure the password is hidden.
				passwordEdit.setEchoChar('*');
			}

			/**
			 * Responds to users pressing the buttons situated on this Panel.
			 * Depending on which <code>Button</code> has been pressed, a
			 * different action may be carried out (eg. pressing
			 * <code>ok</code> may result in the new connection details being
			 * written to the database). At the end of the method, the current
			 * operation is reset to <code>IDLE</code> and the
			 * <code>MenuPage</code> is shown once more.
			 */
			public void actionPerformed(ActionEvent evt) {

				Button source = (Button) evt.getSource();

				if (source == ok) {

					if (currentOperation == ADD) {

						// Add the connection currently specified in the
						// EditPage
						// fields.
						ConnectionDBChoice.this.addConnection(new Connection(
								labelEdit.getText(), urlEdit.getText(),
								usernameEdit.getText(), passwordEdit.getText()));
						// Only the dialog's list is refreshed here; the main Choice waits until
						// the dialog closes.
						menu.loadLabels();
					} else if (currentOperation == EDIT) {

						// Editing is done by removing the old connection
						// and then re-adding the new one.
						ConnectionDBChoice.this
								.deleteConnection(ConnectionDBChoice.ConnectionDialog.
										this.currentConn);
						// Delete then add means the edited entry moves to wherever addConnection
						// places it, and if the add fails the original is already gone.
						ConnectionDBChoice.this.addConnection(new Connection(
								labelEdit.getText(), urlEdit.getText(),
								usernameEdit.getText(), passwordEdit.getText()));
						menu.loadLabels();
					}
				}

				// Make sure the operation is reset and switch back to the
				// menu.
				currentOperation = IDLE;
				// Cancel and any operation other than ADD or EDIT fall through to here with no
				// database change.
				ConnectionDBChoice.ConnectionDialog.this.cards.show(
						ConnectionDBChoice.ConnectionDialog.this.pages,
						MENU_PAGE);
			}

			/**
			 * Clears all the text fields.
			 */
			public void clearFields() {

				// TextField treats a null text as an empty string.
				labelEdit.setText(null);
				urlEdit.setText(null);
				usernameEdit.setText(null);
				passwordEdit.setText(null);
			}

			/**
			 * Shows the details of the current connection, or clears the
			 * fields if there is none.
			 */
			public void showCurrentConnection() {

				// A null currentConn, as when the list is empty, shows blank fields; OK in EDIT
				// then deletes null and adds a new connection.
				if (ConnectionDBChoice.ConnectionDialog.this.currentConn != null) {

					labelEdit
							.setText(ConnectionDBChoice.ConnectionDialog.this.currentConn
									.getLabel());
					urlEdit.setText(ConnectionDBChoice.ConnectionDialog.this.currentConn
							.getURL());
					usernameEdit
							.setText(ConnectionDBChoice.ConnectionDialog.this.currentConn
									.getUsername());
					passwordEdit
							.setText(ConnectionDBChoice.ConnectionDialog.this.currentConn
									.getPassword());
				} else {

					clearFields();
				}
			}

			/**
			 * Set the current operation to be one of the constants
			 * <code>IDLE, ADD, DELETE</code>, <code>EDIT</code>.
			 * 
			 * @param op
			 *            A constant value indicating the operation that the
			 *            <code>EditPage</code> is to be used for.
			 */
			public void setOperation(int op) {

				// DELETE and IDLE change only the stored operation and leave the fields as they
				// are.
				currentOperation = op;

				if (currentOperation == ADD) {

					clearFields();
				} else if (currentOperation == EDIT) {

					showCurrentConnection();
				}
			}
		} // End of ConnectionDBChoice.ConnectionDialog.EditPage class
	} // End of ConnectionDBChoice.ConnectionDialog class
} // End of ConnectionDBChoice class
