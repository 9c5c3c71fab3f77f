/*
 * Builds the site panel: a site tree above an address entry row and a disconnect button, all
 * inside a vertical split pane that can also hold one child panel below them. Selecting a tree
 * node sets the URL label to the address of the selected device, the device that owns a selected
 * camera, or a decoder's URL. Pressing Enter in the address field or clicking the add button
 * registers the typed address as a temporary site and image server. Both the disconnect button and
 * executeTimeout go through disconnectFromAll, and the HttpManager switches the button's label
 * through the DisconnectButtonCallback that the constructor hands to it.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Decoder;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.MineRioBooleanCallback;
import uk.org.minerio.control.MineRioCallback;

/**
 * A panel used to hold a JSiteTree and some options to modify the tree.
 */
public final class JSiteTreePanel 
	extends JPanel 
	implements TreeSelectionListener, ActionListener {
    
    private static final Logger log = Logger.getLogger(JSiteTreePanel.class);

	private static final ResourceBundle resources = 
		ResourceBundle.getBundle(JSiteTreePanel.class.getName());
	private static final String URL =
		resources.getString("URL");				// $NON-NLS$
	
	private static final String AUTODISCOVERED_DEVICES = 
		resources.getString("AutoDiscoveredDevices");	// $NON-NLS$
	
	private static final String ENTER_IP_ADDRESS =
		resources.getString("EnterIPAddressOrDomainName");	// $NON-NLS$
	
	private static final String ADD =
		resources.getString("Add");				// $NON-NLS$

	private static final String DISCONNECT_FROM_ALL =	
		resources.getString("DisconnectFromAll"); 	// $NON-NLS$

	private static final String CANCEL_CONNECTION =	
		resources.getString("CancelConnection"); 		// $NON-NLS$

	private static final String NETWORK_DISCOVERY_REMOVED_DUPLICATE_SERVICE = 
		resources.getString("NetworkDiscoveryRemovedDuplicateService");
	

	/**
	 * Static, so all instances share one tree and each new panel replaces it; getJSiteTree and
	 * every listener method here use whichever tree was assigned last.
	 */
	private static JSiteTree jSiteTree;
	
	private final JLabel urlLabel;
	private final JLabel autoDiscoveredDeviceListLabel;
	/**
	 * Static like the tree, so actionPerformed reads the field assigned by the most recent
	 * constructor call.
	 */
	private static JTextField addressField;
	private final EDT<JButton> addButton;
	private final JButton disconnectAllButton;
	private final JSplitPane jSplitPane;
	
	/**
	 * Records only the latest addPanel or removePanel call; it is not a count of attached panels.
	 */
	private boolean isChildPanelVisible;
	
	private static final String RECORDING_PAR_LOG_PLEASE_STOP = 
		resources.getString("RecordingPARLogPleaseStop"); 	// $NON-NLS$
	private static final String CANNOT_DISCONNECT_WHILE_RECORDING_PAR_LOG_FILE = 
		resources.getString("CannotDisconnectWhileRecordingPARLogFile"); 	// $NON-NLS$

	
	
	// the HttpManager
	private final HttpManager httpManager;
	
	// the control set
	private final ControlSet controlSet;
	
	// the scroll pane that handles the autodiscovered device list
	private JScrollPane autoDiscoveredDevicePane;

	// callbacks invoked around disconnecting
	private MineRioCallback nvcb;
	/**
	 * rrcb runs before a disconnect is attempted, even when recording then blocks it; nvcb runs
	 * after the viewer has disconnected, on the background worker.
	 */
	private MineRioCallback rrcb = null;

	/**
	 * Created before it is registered with the HttpManager, so the manager can switch the button
	 * between its disconnect and cancel labels.
	 */
	private final DisconnectButtonCallback dbcb;
	
	public JSiteTreePanel(final JSiteTree siteTree, final HttpManager httpManager, ControlSet controlSet) {
		// Both callbacks are null here, so disconnectFromAll skips them.
		this(siteTree, httpManager, controlSet, null, null);
	}
	
	public JSiteTreePanel(final JSiteTree siteTree, final HttpManager httpManager, final ControlSet controlSet,
			final MineRioCallback nvcb, final MineRioCallback rrcb) {
		super();
		setName("JSiteTreePanel"); 							// $NON-NLS$
		
		dbcb  = new DisconnectButtonCallback();
		this.httpManager = httpManager;
		this.httpManager.setDisconnectButtonCallback(this.dbcb);
		this.controlSet = controlSet;
		
		// the callbacks
		this.nvcb = nvcb;
		this.rrcb = rrcb;
		
		JPanel south = new JPanel(new GridBagLayout());
		
		JSiteTreePanel.jSiteTree = siteTree;
		JLabel enterAddressLabel = new JLabel(ENTER_IP_ADDRESS);
		urlLabel = new JLabel(URL);
		autoDiscoveredDeviceListLabel = new JLabel(AUTODISCOVERED_DEVICES);
		
		addressField = new JTextField();
		addButton = EDT.create(new JButton(ADD));
		addButton.get().setName("add"); 						// $NON-NLS$
		addButton.get().setFocusable(false);
		
		disconnectAllButton = new JButton(DISCONNECT_FROM_ALL);
		disconnectAllButton.setFocusable(false);
		
		// One listener serves the tree, the add button, the address field and the disconnect
		// button; actionPerformed tells them apart by event source.
		siteTree.addTreeSelectionListener(this);
		addButton.get().addActionListener(this);
		addressField.addActionListener(this);
		disconnectAllButton.addActionListener(this);
		
		final JPanel sitePanel = new JPanel(new BorderLayout());
		final JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		center.setBorder(new EmptyBorder(0,0,0,0));
		final JScrollPane sitePane = new JScrollPane(siteTree);
		sitePane.setMinimumSize(new Dimension(0,200));
		sitePane.setPreferredSize(new Dimension(0,300));
		center.add(sitePane);
		
		// Grid rows: row 0 is the prompt across two columns, row 1 is the field (weightx 1, takes
		// the spare width) beside the add button (weightx 0), and row 2 is the disconnect button
		// across both columns.
		south.add(enterAddressLabel,     new GridBagConstraints(0,0,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,4,0,0),0,0));
		south.add(addressField,    new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,4,0,0),0,0));
		south.add(addButton.get(),    new GridBagConstraints(1,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		south.add(disconnectAllButton,    new GridBagConstraints(0,2,2,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		
		setLayout(new BorderLayout());
		sitePanel.add(urlLabel, BorderLayout.NORTH);
		sitePanel.add(center, BorderLayout.CENTER);
		sitePanel.add(south, BorderLayout.SOUTH);
		
		// The site panel is the split's first component; addPanel adds the child panel after it,
		// and resize weight 0.5 shares extra height evenly between the two.
		jSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSplitPane.setResizeWeight(0.5);
		jSplitPane.add(sitePanel);
		add(jSplitPane, BorderLayout.CENTER);
	}
	
	
	/**
	 * Return the JSiteTree
	 * @return
	 */
	public static JSiteTree getJSiteTree() { return jSiteTree; }
	
	/**
	 * Remove a panel (e.g. a PARLog panel) from the SplitPane
	 * @param panel
	 */
	public void removePanel(final Component panel) {
		isChildPanelVisible = false;
		jSplitPane.remove(panel);
		revalidate();
	}
	
	/**
	 * Add a child panel to the SplitPane
	 * @param panel
	 */
	public void addPanel(final Component panel) {
		isChildPanelVisible = true;
		jSplitPane.add(panel);
		
		// Puts the divider at half the panel height, e.g. 600 pixels gives 300; while the height
		// is still 0 the split pane keeps its own placement.
		if(getHeight() != 0) jSplitPane.setDividerLocation(getHeight()/2);
		revalidate();
	}
	
	
	/**
	 * Is a panel attached to the bottom of the tree?
	 * @return
	 */
	public boolean isChildPanelVisible() {
		return isChildPanelVisible;
	}
	
	
	// __________________________
	// TREE SELECTION LISTENER BEGIN
	// 

	public void valueChanged(final TreeSelectionEvent ev) {
		// depending on what the user selects in the tree, change the text in the url label
		final DefaultMutableTreeNode selected = (DefaultMutableTreeNode) jSiteTree.getLastSelectedPathComponent();
		
		// With no selection the label keeps its previous text.
		if(selected == null) return;
		
		MineRioDevice mineRioDevice = null;

		// A device node gives its own device; a camera node gives its parent's device, but only
		// when that parent holds one.
		if (selected.getUserObject() instanceof MineRioDevice) {
			mineRioDevice = (MineRioDevice) selected.getUserObject();
		} else if (selected.getUserObject() instanceof Camera) {
			// if they have clicked on a camera node, get the ImageServer node too
			final DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
			
			if (parent != null && parent.getUserObject() instanceof MineRioDevice) {
				mineRioDevice = (MineRioDevice) parent.getUserObject();
			}
		}
		
		if (mineRioDevice != null) {
			urlLabel.setText(URL + ' ' + mineRioDevice.getAddress());
		} else if (selected instanceof Decoder) {
			urlLabel.setText(URL + ' ' + ((Decoder)selected).getUrl());
		} else {
			// Any other node resets the label to the bare prefix.
			urlLabel.setText(URL);
		}
	}
	
	/**
	 * Open the current selection in the site tree.
	 */
	public void openCurrentSelection() {
		final DefaultMutableTreeNode selectedNode = jSiteTree.getSelectedNode();
		
		if(selectedNode != null) {
			jSiteTree.openConnection(selectedNode);
		}
	}
	
	//
	// TREE SELECTION LISTENER END
	// __________________________

	
	// __________________________
	// GIVE FOCUS TO TREE
	//
	/**
	 * Give focus to the site tree
	 */
	public void returnFocus() {
		jSiteTree.requestFocus();
	}
	//
	// GIVE FOCUS TO TREE
	//__________________________
	
	
	// __________________________
	// ACTION LISTENER BEGIN
	// 
	public void actionPerformed(final ActionEvent ev) {
		if(ev.getActionCommand().equals("comboBoxChanged"))
			return;
		// Any JTextField source is accepted, so Enter in the address field behaves like the add
		// button.
		if((ev.getSource() == addButton.get() || ev.getSource() instanceof JTextField)) {
			final String address = addressField.getText();
			// An empty field does nothing; the text is not trimmed, so whitespace is passed on as
			// an address.
			if(address.length()>0) {
				// The same string goes into the temporary-site map and, after parsing by
				// Hosts.fromString, becomes a temporary image server.
				jSiteTree.addToSiteToServerMap(JSiteTree.getTempSites(), address);
				jSiteTree.addTemporaryImageServer(Hosts.fromString(address), address);
			}
	
		} else if(ev.getSource() == disconnectAllButton) {
			disconnectFromAll();
		}
	}
	//
	// ACTION LISTENER END
	//__________________________
	
	
	/**
	 * Executes a timeout - disconnects from all connections unless the viewer is in its initial state
	 */
	
	public void executeTimeout() {
		// Only viewer states whose ordinal is not 0 cause a disconnect and the dialog; the state
		// with ordinal 0 is left alone.
		if(controlSet.getViewerControl().getState().ordinal() != 0) {
			disconnectFromAll();
			JOptionPane.showMessageDialog(null, "Timeout! All Connections Disconnected");
		}
	}

	/**
	 * Disconnect from all current connections
	 */
	public void disconnectFromAll() {
		final JViewer vc = controlSet.getViewerControl();
		
		// The two branches exclude each other: pending HTTP tasks are cancelled and the selection
		// returns to the last valid node, and the viewer is disconnected only when no task is
		// pending.
		if(httpManager.getTaskCount() > 0) {
			
			// cancel the current http thread
			httpManager.cancelAll();
			
			// set the last clicked node as being cancelled
			jSiteTree.setLastClickedNodeAsCancelled();
			jSiteTree.setSelectionRow(jSiteTree.getLastValidNodeIndex());
			
		} else if(vc != null) {
			// When the viewer is null or has no connections, the only effect is the label reset
			// below.
			if (vc.getConnections().length > 0) {
				
				if(rrcb != null)
					rrcb.callback();
	
				// Recording blocks the disconnect with an error dialog; rrcb has already run at
				// this point.
				if(vc.getDisplayer().isRecording()) {
					JOptionPane.showMessageDialog(this, RECORDING_PAR_LOG_PLEASE_STOP,
							CANNOT_DISCONNECT_WHILE_RECORDING_PAR_LOG_FILE, JOptionPane.ERROR_MESSAGE);						
				} else {
					// Runs off the event thread, in this order: cancel HTTP tasks, disconnect the
					// viewer, then run nvcb if it is set.
					new Worker() {
						@Override
                        public void doInBackground() {
							JSiteTreePanel.this.httpManager.cancelAll();
							vc.disconnect();
							if(JSiteTreePanel.this.nvcb != null) {
								JSiteTreePanel.this.nvcb.callback(); 
							}
						}
					}.execute();
				}
			}
		}
		// The button label goes back to the disconnect text on every path, including cancel and
		// recording-blocked.
		if(dbcb != null) {
			dbcb.setBoolean(false);
		}
	}
	
	public ControlSet getControlSet() {
		return controlSet;
	}
	
	/**
	 * Shared with DisconnectButtonCallback; true while the button shows the cancel-connection
	 * text.
	 */
	private boolean showCancelConnectionText = false;
	
	class DisconnectButtonCallback implements MineRioBooleanCallback {

		@Override
        public boolean getBoolean() {
			return showCancelConnectionText;
		}

		@Override
        public void setBoolean(boolean bool) {

			// Stores the flag before choosing the label, so getBoolean agrees with the text shown.
			showCancelConnectionText = bool;
			
			if(showCancelConnectionText)
				disconnectAllButton.setText(CANCEL_CONNECTION);
			else
				disconnectAllButton.setText(DISCONNECT_FROM_ALL);
				
			
			// Revalidate lets the layout adjust to the new label width, and repaint redraws the
			// button.
			disconnectAllButton.revalidate();
			disconnectAllButton.repaint();
			
		}
		
	}
}
