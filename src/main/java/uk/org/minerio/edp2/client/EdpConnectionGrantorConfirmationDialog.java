/*
 * Modal warning that connecting while logged into the EDP creates an ad-hoc billable patrol. It
 * offers Connect and Cancel buttons and a check box to stop asking. Either button records
 * CONNECT_BUTTON or CANCEL_BUTTON and disposes the dialog. Closing the window leaves the selection
 * at -1. Callers show the dialog, then read getSelectedButton and shouldRememberConnect. For a
 * modal dialog, setVisible(true) returns only once it has closed, so both values are final by
 * then.
 */
package uk.org.minerio.edp2.client;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class EdpConnectionGrantorConfirmationDialog extends JDialog
{
	/**
	 * Values stored in _selectedButton; anything else, here only -1, means no button was pressed.
	 */
	public static final int CONNECT_BUTTON = 1;
	public static final int CANCEL_BUTTON = 2;
	
	private JCheckBox _rememberConnectCheckBox;
	private JLabel _mainMessageLabel;
	/**
	 * Stays at -1 if the window is closed without pressing a button.
	 */
	private int _selectedButton = -1;
	private String _dialogTitle;
	
	public EdpConnectionGrantorConfirmationDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		try
			{
				// Closing by the window frame disposes the dialog without calling
				// setSelectedButton.
				setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				jbInit();
				// pack runs after jbInit so the size is computed from the components just added.
				pack();
			}
		catch(Exception exception)
			{
				// Any exception from building or packing is printed, and the constructor still
				// completes.
				exception.printStackTrace();
			}
	}
	
	public EdpConnectionGrantorConfirmationDialog()
	{
		this(new Frame(), "EdpConnectionGrantorConfirmationDialog", false);
		// _dialogTitle cannot have been set yet, so this title is always "Create ad-hoc connection
		// to server".
		setTitle(getDialogTitle());
	}
	
	private JCheckBox getRememberCheckBox()
	{
		// Created once so that jbInit and shouldRememberConnect use the same check box.
		if(_rememberConnectCheckBox == null)
		{
			_rememberConnectCheckBox = new JCheckBox();
			_rememberConnectCheckBox.setText("Don't ask again during this session");
		}
		return(_rememberConnectCheckBox);
	}

	/**
	 * Reads the box at call time, so the value reflects the user's choice after the dialog closes.
	 */
	public boolean shouldRememberConnect()
	{
		return(getRememberCheckBox().isSelected());
	}
	
	public int getSelectedButton() {
		return(_selectedButton);
	}
	
	private JLabel getMainMessageLabel() {
		if(_mainMessageLabel == null)
		{
			// The HTML markup lets the JLabel break the message over several lines.
			String msg = 
				"<html><b>Please note:</b>"+
				"<br>Connecting to a server whilst logged into the EDP"+
				"<br>creates an ad-hoc billable patrol"+
				"<br><br>Please click \"Connect\" to create an ad-hoc patrol of this server"+
				"<br>Please click \"Cancel\" to cancel this request and return</html>";
		_mainMessageLabel = new JLabel(msg);
		_mainMessageLabel.setVerticalAlignment(SwingConstants.TOP);
		}
		return(_mainMessageLabel);
	}

	private void setSelectedButton(int selectedButton) {
		_selectedButton = selectedButton;
		// Pressing a button also closes the dialog, which lets a caller blocked in
		// setVisible(true) on a modal dialog continue.
		this.dispose();
	}
	
	private String getDialogTitle() {
		String retStr = _dialogTitle;
		
		if(retStr == null) {
			retStr = "Create ad-hoc connection";
		
			String server = " to server";
			retStr += server;
		}
		
		return(retStr);
	}
	
	public void setDialogTitle(String dialogTitle) {
		_dialogTitle = dialogTitle;
	}
	
	private void jbInit() throws Exception
	{
		JPanel mainPanel = new JPanel();
		JPanel mainCenterPanel = new JPanel();
		JPanel mainSouthPanel = new JPanel();
		JPanel mainWestPanel = new JPanel();
		JPanel mainEastPanel = new JPanel();
		JPanel mainNorthPanel = new JPanel();
		JPanel southButtonPanel = new JPanel();
		JPanel southCheckBoxPanel = new JPanel();
		JButton cancelButton = new JButton();
		JButton connectButton = new JButton();
		GridBagLayout gridBagLayout1 = new GridBagLayout();

		this.getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout());
		
		mainCenterPanel.setLayout(gridBagLayout1);
		mainSouthPanel.setLayout(new BorderLayout());
		cancelButton.setText("Cancel");
		connectButton.setText("Connect");

		JLabel iconLabel = new JLabel(UIManager.getIcon("OptionPane.warningIcon"));

	
		mainPanel.add(mainCenterPanel, BorderLayout.CENTER);

		mainPanel.add(mainSouthPanel, BorderLayout.SOUTH);

		mainPanel.add(mainWestPanel, BorderLayout.WEST);

		mainPanel.add(mainEastPanel, BorderLayout.EAST);

		mainPanel.add(mainNorthPanel, BorderLayout.NORTH);

		mainSouthPanel.add(southButtonPanel, BorderLayout.EAST);
		mainSouthPanel.add(southCheckBoxPanel, BorderLayout.WEST);
		
		southCheckBoxPanel.add(getRememberCheckBox());
		
		southButtonPanel.add(connectButton);
		southButtonPanel.add(cancelButton);

		// The icon sits in column 0 at its natural size. The message in column 1 takes all spare
		// space (weights 1.0, fill BOTH). Both are anchored to the top.
		mainCenterPanel.add(iconLabel, 
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
	            GridBagConstraints.NORTH, GridBagConstraints.NONE,
	            new Insets(0,0,0,0), 0,0));
		mainCenterPanel.add(getMainMessageLabel(), 
				new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
		            GridBagConstraints.NORTH, GridBagConstraints.BOTH,
		            new Insets(0,0,0,0), 0,0));

		connectButton.addActionListener(new ConnectButtonAdapter());
		cancelButton.addActionListener(new CancelButtonAdapter());

	}
	
	class ConnectButtonAdapter implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			setSelectedButton(CONNECT_BUTTON);
		}
	}
	
	class CancelButtonAdapter implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			setSelectedButton(CANCEL_BUTTON);
		}
	}
	
}
