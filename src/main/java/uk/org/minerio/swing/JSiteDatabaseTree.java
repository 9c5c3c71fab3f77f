package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import fj.data.Option;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.SiteDatabaseControl;
import uk.org.minerio.control.SiteDatabaseControlSupport;
import uk.org.minerio.control.SiteNode;
import uk.org.minerio.control.TransferableData;
import uk.org.minerio.event.SiteConnectionListener;

/**
 * A Swing component for viewing a site database. This version extends
 * {@link JPanel}, using a {@link JTree} with a (hidden) combobox and
 * buttons for the user to connect to and disconnect from a selected site.
 * 
 */
public class JSiteDatabaseTree extends JPanel 
implements SiteDatabaseControl, ActionListener, PropertyChangeListener
{
    static ResourceBundle res = ResourceBundle.getBundle(JSiteDatabaseTree.class.getName());

    private static final String URL = "URL_";
    private static final String SITES = "Sites";
    private static final String CONNECT = "Connect";
    private static final String DISCONNECT = "Disconnect";
    private static final String REFRESH = "Refresh";

    private SiteDatabaseControlSupport support = new SiteDatabaseControlSupport(this);

    private DefaultMutableTreeNode root = new DefaultMutableTreeNode(res.getString(SITES));
    private DefaultTreeModel model = new DefaultTreeModel(root, true);
    private JTree tree = new JTree(model);
    private SiteNodeRenderer renderer = new SiteNodeRenderer();
    private JScrollPane scroll = new JScrollPane(tree);
    private JButton connect = new JButton(res.getString(CONNECT));
    private JButton disconnect = new JButton(res.getString(DISCONNECT));
    private JLabel url = new JLabel(res.getString(URL));
    private JPanel buttons = new JPanel(new GridBagLayout());
    private boolean buttonsVisible = true;
    private JSiteCombo combo = new JSiteCombo();
    private MouseEvent firstMouseEvent = null;

    private MouseListener mouseListener = new MouseAdapter() {
	public void mousePressed(MouseEvent e) {
	    // Only the press position is kept; a later drag compares against it to decide when to
	    // start the export.
	    firstMouseEvent = e;
	}
    };

    private MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {        
	public void mouseDragged(MouseEvent e) {
	    int dx = 0;
	    int dy = 0;

	    // A drag can arrive without a recorded press, for example when drag mode was enabled
	    // mid-gesture; then the event is left unconsumed.
	    if (firstMouseEvent != null) {
		e.consume();
		dx = Math.abs(e.getX() - firstMouseEvent.getX());
		dy = Math.abs(e.getY() - firstMouseEvent.getY());
		// Any movement of at least one pixel starts the export, and clearing the press afterwards
		// means one press yields at most one drag export.
		if (dx > 0 || dy > 0) {
		    tree.getTransferHandler().exportAsDrag(((JComponent)e.getSource()), firstMouseEvent, TransferHandler.COPY);
		    firstMouseEvent = null;
		}
	    }
	}
    };

    private boolean dragEnabled = false;

    /**
     * Creates a new JSiteDatabaseTree, with drag mode disabled
     */
    public JSiteDatabaseTree() {
	super();

	setLayout(new BorderLayout());

	// Add tree and combo listeners
	tree.setCellRenderer(renderer);

	// This listener is always installed, independent of drag mode, and drives selection, the URL
	// label and double-click connection.
	tree.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent me) {
		TreePath clickedPath = tree.getClosestPathForLocation(me.getX(), me.getY());
		DefaultMutableTreeNode selected = null;
                DefaultMutableTreeNode clicked = null;
		SiteNode sitenode = null;

		// Only interested in left mouse button
		if (me.getButton() == MouseEvent.BUTTON1) {
		    // Get the last selected component
		    clicked = (DefaultMutableTreeNode) clickedPath.getLastPathComponent();
		    // The existing selection wins over the clicked row; the clicked row is selected only
		    // when nothing was selected.
		    selected = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		    if (selected == null) {
			tree.setSelectionPath(clickedPath);
			selected = clicked;
		    }
		    // Clearing the combo keeps the Connect button from falling back to a typed host while
		    // a tree node is in use.
		    combo.setSelectedIndex(-1);
		    // Every node except the root holds a SiteNode
		    if (selected != root) {
			sitenode = (SiteNode)selected.getUserObject();
			// Initialise the URL whilst we're at it
			setURL(sitenode);
			// A double click connects only on a site node (one that allows no children) and only
			// when that node is also the one clicked.
			if (!selected.getAllowsChildren() && (selected.equals(clicked))) {
			    if (me.getClickCount() > 1) {
				// Connect to the current site
				connectTo(sitenode);
			    }
			}
		    }
		}
	    }
	});

	combo.addItemListener(new ItemListener() {
	    public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
		    // The label shows the resource key prefix followed by the chosen item, not a localised
		    // text.
		    url.setText(URL+e.getItem());
		}	
	    }
	});

	combo.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
	    public void focusGained(FocusEvent e) {
		// Focusing the typed-host editor clears the tree selection so Connect acts on the combo
		// instead of a node.
		tree.setSelectionRow(-1);
		url.setText(URL);
	    }
	});

	combo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
	    public void keyPressed(KeyEvent e) {
		String host = (String)combo.getEditor().getItem();
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		    // An empty or null host is ignored, so pressing Enter in a blank editor does nothing.
		    if (host != null && !host.equals(""))
			combo.connectTo(host);
		}
	    }
	});

	// Add the scroll panel
	add(scroll, BorderLayout.CENTER);

	// Add the two buttons
	connect.addActionListener(this);
	disconnect.addActionListener(this);
	// Disconnect stays disabled until a non-null ViewerControl.Host change arrives through
	// propertyChange.
	disconnect.setEnabled(false);
	buttons.add(url, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	buttons.add(connect, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	buttons.add(disconnect, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	add(buttons, BorderLayout.SOUTH);

	// Add the combo
	add(combo, BorderLayout.NORTH);
	// The combo is laid out but hidden; it can be shown through getJSiteCombo.
	combo.setVisible(false);

	//Enable drag and drop
	tree.setTransferHandler(new JSiteDatabaseTreeTransferHandler());
	
	buildPopupMenu();
    }

    /**
     * Enable drag mode.
     * @param b true to enable drag mode, false to disable it
     */
    public void setDragEnabled(boolean b) {
	// Adding and removing go through the same listener instances, so repeated true calls register
	// them more than once.
	dragEnabled = b;
	if (b) {
	    tree.addMouseListener(mouseListener);
	    tree.addMouseMotionListener(mouseMotionListener);	    
	} else {
	    tree.removeMouseListener(mouseListener);
	    tree.removeMouseMotionListener(mouseMotionListener);
	}
    }

    /**
     * Get the state of drag mode.
     * 
     */
    public boolean getDragEnabled() {
	return dragEnabled;
    }

    /**
     * Set the root folder containing the site database.
     * @param path the path to the root folder
     */
    public void setRootFolder(String path) throws FileNotFoundException {
	setRootFolder(new File(path));
    }

    /**
     * Set the root folder containing the site database.
     * @param path the root folder
     */
    public void setRootFolder(File path) throws FileNotFoundException {

	SiteNode rootOfSites = null;

	// Repaint the tree with the new file contents
	root.removeAllChildren();
	// Reloading before the support call means the tree is already empty if setRootFolder throws.
	model.reload();

	// Apply new root folder
	support.setRootFolder(path);

	// Import the site nodes to the tree
	rootOfSites = support.getRootNode();
	// Rebuilds the tree under the fixed display root; the SiteNode root itself is never inserted.
	importSiteNodes(rootOfSites, root);	
    }

    /**
     * Get the root folder containing the site database.
     * @return File, the path to the root folder
     */
    public File getRootFolder() {
	return support.getRootFolder();
    }

    /**
     * Refresh the current folder contents.
     * 
     */
    public void refresh() {

	SiteNode rootOfSites = null;

	// Repaint the tree with the new file contents
	root.removeAllChildren();
	// The tree is emptied first so stale nodes are not shown while the support rereads the folder.
	model.reload();

	// Refresh the contents of the site nodes
	support.refresh();

	// Import the site nodes to the tree
	rootOfSites = support.getRootNode();
	importSiteNodes(rootOfSites, root);
    }

    /**
     * Get a child node.
     * @param parent the parent node
     * @param index the child index
     * @return SiteNode, the child node
     */
    public SiteNode getChildNode(SiteNode parent, int index) {
	return support.getChildNode(parent, index);
    }

    /**
     * Get the number of child nodes for a parent.
     * @param parent the parent node
     * @return int, the number of children
     */
    public int getNumberOfChildrenNodes(SiteNode parent) {
	return support.getNumberOfChildrenNodes(parent);
    }

    /**
     * Get the index of a child node.
     * @param parent the parent node
     * @param child the child node
     * @return int, the child index
     */
    public int getIndexOfChildNode(SiteNode parent, SiteNode child) {
	return support.getIndexOfChildNode(parent, child);
    }

    /**
     * Get the root node.
     * @return SiteNode, the root node
     */
    public SiteNode getRootNode() {
	return support.getRootNode();
    }

    /**
     * Returns a site only; null when nothing, the root, or a folder node is selected.
     */
    public SiteNode getSelectedNode() {
	DefaultMutableTreeNode selected = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
	SiteNode sitenode = null;
	if (selected != null) {
	    if (selected != root) {
		sitenode = (SiteNode)selected.getUserObject();
		if (sitenode.isLeaf()) {
		    return sitenode;
		}
	    }
	}
	return null;
    }

    /**
     * Returns true if the node represents a site or false if the node represents
     * a directory.
     * @param node the node to be tested
     * @return boolean, true if the node represents a site, false otherwise
     */
    public boolean isLeafNode(SiteNode node) {
	return support.isLeafNode(node);
    }

    /**
     * Connect to the selected site.
     * @param node the site to connect to
     */
    public void connectTo(SiteNode node) {
	ControlSet cs = getControlSet();
	JViewer vc = null;

	// Connecting needs a control set with a viewer control; otherwise the call does nothing, and
	// live view starts only after the support connects.
	if ((cs != null) && ((vc = cs.getViewerControl()) != null)) {
	    support.connectTo(node);
	    vc.live();
	}
    }

    /**
     * Disconnect from the selected site.
     * 
     */
    public void disconnect() {
	support.disconnect();
    }

    /**
     * @return ControlSet, the control set currently being used
     */
    public ControlSet getControlSet() {
	return support.getControlSet();
    }

    /**
     * Set the current control set.
     * @param newCS the control set to be used
     */
    public void setControlSet(ControlSet newCS) {
	ControlSet cs = getControlSet();

	// The listener moves from the old control set to the new one so only the current set reports
	// host changes.
	if (cs != null)
	    cs.removePropertyChangeListener(this);
	support.setControlSet(newCS);
	if (newCS != null)
	    newCS.addPropertyChangeListener(this);
    }

    // Implementation from interface ActionListener
    public void actionPerformed(ActionEvent ae) {
	DefaultMutableTreeNode selected = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();

	if (ae.getSource().equals(connect)) {
	    // A selected tree node takes precedence over any combo item.
	    if (selected != null) {
		// The root holds no SiteNode
		if (selected != root) {
		    connectTo((SiteNode)selected.getUserObject());
		}
	    } else if (combo.getSelectedItem() != null) {
		combo.connectTo((String)combo.getSelectedItem());
	    }
	} else if (ae.getSource().equals(disconnect)) {
	    disconnect();
	}
    }

    /**
     * Sets the visibility of the buttons for connecting and disconnecting
     * to and from the selected site.
     * @param onoff show buttons if true, hide buttons otherwise
     */
    public void setConnectButtonsVisible(boolean onoff) {
	// The flag guards against adding or removing the button panel twice.
	if (onoff && !buttonsVisible) {
	    add(buttons, BorderLayout.SOUTH);
	    buttonsVisible = true;
	} else if (!onoff && buttonsVisible) {
	    remove(buttons);
	    buttonsVisible = false;
	}
    }

    /**
     * @return boolean, true if the connect and disconnect buttons 
     *         are VISIBLE, false otherwise
     */
    public boolean isConnectButtonsVisible() {
	return buttonsVisible;
    }

    /**
     * Get a reference to the JSiteCombo.
     *
     */
    public JSiteCombo getJSiteCombo() {
	return combo;
    }
    
    // Use this method to detect changes to the Host property of the viewer control
    // Specifically, to disable the disconnect button if the host is null
    public void propertyChange(PropertyChangeEvent pce) { 
	// Disconnect is enabled exactly while the viewer has a host.
	if (pce.getPropertyName().equals("ViewerControl.Host")) {
	    disconnect.setEnabled(pce.getNewValue() != null);
	}
    }

    /**
     * Register a new SiteConnectionListener for this control.
     * @param sitelistener the SiteConnectionListener to be added
     */
    public void addSiteConnectionListener(SiteConnectionListener sitelistener) {
	support.addSiteConnectionListener(sitelistener);
    }

    /**
     * Remove the SiteConnectionListener for this control.
     * @param sitelistener the SiteConnectionListener to remove
     */
    public void removeSiteConnectionListener(SiteConnectionListener sitelistener) {
	support.removeSiteConnectionListener(sitelistener);
    }

    /**
     * Register a new MouseListener for this control.
     * @param mouselistener the MouseListener to be added
     */
    public void addMouseListener(MouseListener mouselistener) {
	tree.addMouseListener(mouselistener);
    }

    /**
     * Remove the MouseListener for this control.
     * @param mouselistener the MouseListener to remove
     */
    public void removeMouseListener(MouseListener mouselistener) {
	tree.removeMouseListener(mouselistener);
    }

    private void setURL(SiteNode sitenode) {
	// Folders have no address, so the label is reduced to the prefix.
	if (sitenode.isLeaf())
	    url.setText(URL+sitenode.getSiteInfo().getParameter("SITEINFO", "address"));
	else
	    url.setText(URL);
    }

    // Import sitenodes into the JTree
    private void importSiteNodes(SiteNode from, DefaultMutableTreeNode to) {
	SiteNode[] fromNodes = from.getChildren();
	DefaultMutableTreeNode temp = null;

	for (int i = 0; i < fromNodes.length; i++) {
	    temp = new DefaultMutableTreeNode(fromNodes[i]);
	    // Children keep the support's order because the index i matches their position in the
	    // array.
	    model.insertNodeInto(temp, to, i);
	    if (fromNodes[i].isLeaf()) {
		// Sites are marked as unable to hold children so the tree shows them as leaves; folders
		// recurse.
		temp.setAllowsChildren(false);
	    } else {
		importSiteNodes(fromNodes[i], temp);
	    }
	}
    }

    private void buildPopupMenu(){
	final JPopupMenu popup = new JPopupMenu();
	JMenuItem refresh = new JMenuItem(res.getString(REFRESH));
        popup.add(refresh);
        refresh.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
        	refresh();
            }
        });

	tree.addMouseListener(new MouseAdapter() {
	    public void mousePressed(MouseEvent e) {
		// Both press and release are checked because platforms differ in which event is the popup
		// trigger.
		showPopup(e);
	    }
	    public void mouseReleased(MouseEvent e) {
		showPopup(e);
	    }
	    private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
		    popup.show(tree, e.getX(), e.getY());
		}
	    }
	});
    }
    
    private class JSiteDatabaseTreeTransferHandler extends TransferHandler {
	protected Transferable createTransferable(JComponent c) {
	    DefaultMutableTreeNode selected = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
	    SiteNode sitenode = null;
	    TransferableData transferableData = null;
	    // Nothing is exported for an empty selection or the root; a selected folder is still
	    // exported.
	    if (selected != null && selected != root) {
		sitenode = (SiteNode)selected.getUserObject();
		transferableData = new TransferableData(JSiteDatabaseTree.this, Option.<Integer>none());
		transferableData.setHost(Hosts.fromString(sitenode.getSiteInfo().getParameter("SITEINFO", "address")), Protocol.HTTP);
		return transferableData;
	    }
	    return null;
	}

	public int getSourceActions(JComponent c) {
	    return TransferHandler.COPY;
	}
    }
}
