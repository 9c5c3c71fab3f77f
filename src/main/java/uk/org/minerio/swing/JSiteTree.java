package uk.org.minerio.swing;

import fj.F;
import fj.data.Option;

import java.awt.Component;
import java.awt.dnd.DragSource;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Decoder;
import uk.org.minerio.control.Monitor;
import uk.org.minerio.control.TranscodeProfiles;
import uk.org.minerio.util.PlatformUtilities;
import uk.org.minerio.util.Strings;

/**
 * JSiteTree controlSet swing component.
 */
@SuppressWarnings({"serial", "DialogTitleCapitalization"})
public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener {

    private static final class SiteInfoFilenameFilter implements FilenameFilter {
        public boolean accept(final File dir, final String name) {
            return Strings.equalsIgnoreCase(name, SITEINFO_INI);
        }
    }

    private static final class DirectoryFilter implements FileFilter {
        public boolean accept(final File file) {
            return file.isDirectory();
        }
    }

    private final class TreeSelectionModel extends DefaultTreeSelectionModel {
        TreeSelectionModel() {
            // The field is set directly so the tree always allows only one selected path.
            selectionMode = SINGLE_TREE_SELECTION;
        }

        protected boolean canPathsBeAdded(TreePath[] paths) {
            return super.canPathsBeAdded(paths);
        }


        public void setSelectionPath(TreePath path) {
            // A null path is dropped, so the selection can never be cleared through this method.
            if (path != null) {

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

                // A disabled camera cannot be selected while the viewer is IDLE or LIVE; in any
                // other viewer state the selection goes through.
                if ((node.getUserObject() instanceof Camera) && (!(((Camera) (node.getUserObject())).isEnabled()))) {
                    JViewer vc = controlSet.getViewerControl();
                    if ((vc.getState().equals(State.IDLE)) || (vc.getState().equals(State.LIVE))) {
                        return;
                    }
                }

                super.setSelectionPath(path);
            }
        }
    }

    private final class JSiteTreeKeyListener extends KeyAdapter {
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F5) {
                refreshTreeFully();

            }
        }
    }

    private final class ClickedNodePopupListener implements PopupMenuListener {
        public void popupMenuCanceled(final PopupMenuEvent e) {
            // The clicked node is cleared when the popup is dismissed, and the repaint is queued
            // so the highlight is removed after the menu has closed.
            clickedNode = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        }

        public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            clickedNode = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        }

        public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
        }
    }

    private static final Logger log = Logger.getLogger(JSiteTree.class);

    /**
     * Message required for JSiteTree.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle(JSiteTree.class.getName());
    private static final String STORED_SITES = resources.getString("StoredImageServers");
    private static final String TEMP_SITES = resources.getString("TemporaryImageServers");
    private static final String UNABLE_TO_CREATE_TEMP_SERVER = resources.getString("UnableToCreateTempServer");
    private static final String UNABLE_TO_RETRIEVE_CAMERA_LIST = resources.getString("UnableToRetrieveCameraList");
    private static final String UNABLE_TO_RETRIEVE_DATABASE = resources.getString("UnabletoRetrieveDatabase");
    private static final String ERROR = resources.getString("Error");
    private static final String WARNING = resources.getString("Warning");
    private static final String ADD_IMAGE_SERVER = resources.getString("AddImageServer");
    private static final String ADD_NEW_DECODER = resources.getString("AddNewDecoder");
    private static final String DELETE = resources.getString("Delete");
    private static final String UNABLE_TO_ADD_IMAGE_SERVER = resources.getString("UnableToAddImageServer");
    private static final String CONFIRM_DELETE_IMAGE_SERVER = resources.getString("ConfirmDeleteImageServer");
    private static final String ARE_YOU_SURE = resources.getString("AreYouSure");
    private static final String ENTER_FOLDER_NAME = resources.getString("EnterFolderName");
    private static final String PROPERTIES = resources.getString("Properties");
    private static final String PROXY_MONITOR = resources.getString("ProxyMonitor");
    private static final String APPLY_TO_MONITOR = resources.getString("ApplyToMonitor");
    private static final String APPLY_SEQ_TO_MONITOR = resources.getString("ApplySeqToMonitor");
    private static final String RENAME = resources.getString("Rename");
    private static final String SORT = resources.getString("Sort");
    private static final String DISCONNECT_IMAGE_SERVER = resources.getString("DisconnectImageServer");
    private static final String DISCONNECT_ALL = resources.getString("DisconnectAll");
    private static final String DISCONNECT_CAMERA = resources.getString("DisconnectCamera");
    private static final String LAYOUT_NOT_SUPPORTED_ON_DECODER = resources.getString("ObserverLayoutNotAvailableAtDecoder");
    private static final String QUICK_ADD_IMAGE_SERVER = resources.getString("QuickAddImageServer");
    private static final String VIEW_REF_IMAGE = resources.getString("RefImage");

    private static final String SITEINFO_INI = "siteinfo.ini";

    /**
     * Main controlSet object.
     */
    public final ControlSet controlSet;

    private final DefaultMutableTreeNode storedImageServers;

    private DefaultMutableTreeNode temporaryImageServers;

    private DefaultMutableTreeNode currentSelectedNode;

    private DefaultMutableTreeNode clickedNode;

    private File imageServersRootDir;

    /**
     * The tree model root node.
     */
    public final DefaultMutableTreeNode root;

    public DefaultMutableTreeNode _monitorNode;

    private final EDT<DefaultTreeModel> model;

    private final SiteInfoFilenameFilter siteInfoFilter;

    private final DirectoryFilter directoryFilter;

    private MouseEvent mousePressEvent;

    private JPopupMenu imageServerMenu;

    private JPopupMenu cameraMenu;

    private JPopupMenu folderMenu;

    private JPopupMenu rootDecoderMenu;

    private JPopupMenu decoderMonitorMenu;

    private JPopupMenu storedImageServerMenu;

    private JPopupMenu temporaryImageServerMenu;

    private JMenuItem applyToMonitor;

    private JMenuItem applySeqToMonitor;

    private JFrame owner;

    private DragSource dragSource;

    private JRefViewDialog _jRefViewDialog;

    private boolean toFrontOnAlarm = true;

    private final ClickedNodePopupListener clickedNodePopupListener = new ClickedNodePopupListener();

    private int _refImX;

    private int _refImY;

    private int _refImWidth;

    private int _refImHeight;

    private boolean _isRefImOnTop;

    private boolean _useBlankingImageOnDisconnect = true;

    private boolean _isNodeRefresh;

    public boolean _isDecoderSequence;

    private Decoder _currentDecoder;

    private final TranscodeProfiles _transcodeProfiles = new TranscodeProfiles();

    private DefaultMutableTreeNode lastPressedNode;

    private boolean viewAllCamerasFromSelectedServer = false;

    private final HttpManager httpManager;

    private volatile DeviceList deviceList;

    public static final String APPLICATION_NAME = "ObserVer";
    private final File settingsDirectory = PlatformUtilities.getUserApplicationDataFolder(APPLICATION_NAME);
    private final File tempIPAddresses = new File(settingsDirectory, "tempIPAddress.txt");
    private final File hiddenIPAddresses = new File(settingsDirectory, "hiddenIPAddress.txt");
    private Vector<Integer> expandedRowIndexVector;
    private Map<String, List<String>> siteToServerMap;
    private static final Map<Integer,Boolean> clipPlaying = new HashMap<Integer,Boolean>();

    private JSONObject jsonSiteObject;
    final List<JSONObject> selectionList = new ArrayList<JSONObject>();
    /*
     * The autoDiscoverNetwork flag selects the standard network discovery
     * mechanism.
     */
    private boolean autoDiscoverNetwork = true;
    private String layoutString = null;
    private volatile boolean refreshInProgress = false;
    private volatile boolean buildStoredServerBranchInProgress = false;

    public JSiteTree(HttpManager httpManager, ControlSet controlSet) {
        this(httpManager, controlSet, true);
    }

    public void setMetaData(final JSONObject metaData) {
        // This writes a static field through an instance, so every JSiteTree shares the same
        // metadata.
        this.metaData = metaData;
    }

    public static JSONObject getMetaData() {
        // Built lazily once; if the local host name cannot be resolved, the exception is swallowed
        // and null is returned, and the build is retried on the next call.
        if (null == metaData) {
            try {
                /*
                 * We order all the keys we want to store and add these to our meta data object.
                 */
                String[] metaString = {SiteListProperty.platform.toString(), System.getProperty("os.name")
                        , SiteListProperty.application.toString(), "Unknown v 0.0"
                        , SiteListProperty.devicename.toString(), InetAddress.getLocalHost().getHostName()
                        , SiteListProperty.version.toString(), "Unknown"
                };
                metaData = new JSONObject();
                // metaString holds key/value pairs, so the step is 2 and the array length must
                // stay even, or metaString[i + 1] goes out of bounds.
                for (int i = 0; i < metaString.length; i += 2) {
                    metaData.put(metaString[i], metaString[i + 1]);
                }
            } catch (UnknownHostException ignore) {
            }
        }
        return metaData;
    }

    private static JSONObject metaData = null;

    public enum AlarmPlayPolicy {
        INFINITE,
        ONLYONCE,
        SECONDS,
        TIMES;

        /**
         * Capitalised name, e.g. "Infinite".
         */
        @Override
        public String toString() {
            String s = super.toString();
            // The rest of the name is lowercased with a fixed locale so the result does not vary
            // with the default locale, e.g. ONLYONCE becomes "Onlyonce".
            return s.substring(0, 1) + s.substring(1).toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Returns the temporary image servers node, creating it under the root if it does not exist yet.
     */
    public DefaultMutableTreeNode getTemporaryImageServers() {
        // The node is created lazily on first request and appended after the stored servers node,
        // so it normally sits at root index 1.
        if (null == temporaryImageServers) {
            String site = TEMP_SITES;
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(site);
            root.add(node);
            temporaryImageServers = node;
            final int[] newChildrenIndices = new int[1];
            newChildrenIndices[0] = root.getIndex(temporaryImageServers);
            // nodesWereInserted must run on the event dispatch thread; off it, invokeAndWait
            // blocks until the model has been notified, so callers get a node the view already
            // knows about.
            if (SwingUtilities.isEventDispatchThread()) {
                model.get().nodesWereInserted(root, newChildrenIndices);
            } else {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            model.get().nodesWereInserted(root, newChildrenIndices);
                        }
                    });
                } catch (InvocationTargetException e) {
                    Logger.getLogger(getClass()).error("", e);
                } catch (InterruptedException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
            }
            // A newly created node is returned without being selected; only later calls select it.
            return temporaryImageServers;
        }
        // On later calls this clears the refresh flag and selects the existing node, so calling
        // the getter has a side effect.
        _isNodeRefresh = false;
        updateSelectedNode(temporaryImageServers);
        return temporaryImageServers;
    }

    public synchronized void setTemporaryImageServers(DefaultMutableTreeNode temporaryImageServers) {
        this.temporaryImageServers = temporaryImageServers;
    }

    public static String getTempSites() {
        return TEMP_SITES;
    }

    public synchronized void addToSiteToServerMap(String site, String address) {
        // An address is kept under at most one site; if it already belongs to any site the call
        // does nothing, even for a different site.
        if (isAddressInSiteToServerMap(address)) {
            return;
        }
        if (siteToServerMap.containsKey(site)) {
            List<String> addressList = siteToServerMap.get(site);
            // A site key mapped to null gets a new list here that is never stored back, so the
            // address is lost.
            if (addressList == null) {
                addressList = new ArrayList<String>();
                addressList.add(address);
            } else if (!addressList.contains(address)) {
                addressList.add(address);
            }
        } else {
            List<String> addressList = new ArrayList<String>();
            addressList.add(address);
            siteToServerMap.put(site, addressList);
        }
    }

    public boolean isAddressInSiteToServerMap(String address) {
        // Assumes every mapped list is non-null; a site stored with a null list throws
        // NullPointerException here.
        for (String key : siteToServerMap.keySet()) {
            List<String> addressList = siteToServerMap.get(key);
            if (addressList.contains(address)) {
                return true;
            }
        }
        return false;
    }

    // Returns the first site whose list holds the address; because addToSiteToServerMap stops
    // duplicates, there is normally only one.
    public Option<String> getSiteFromSiteToServerMap(String address) {
        for (String key : siteToServerMap.keySet()) {
            List<String> addressList = siteToServerMap.get(key);
            if (addressList.contains(address)) {
                return Option.some(key);
            }
        }
        return Option.none();
    }

    /**
     * Takes in controlSet and a flag which is true if the traditional network discovery
     * mechanism is to be used.
     *
     * @param httpManager
     * @param controlSet
     * @param autoDiscovery
     */
    public JSiteTree(HttpManager httpManager, ControlSet controlSet, boolean autoDiscovery) {
        // The map must exist before any listener or menu can reach addToSiteToServerMap.
        this.siteToServerMap = new HashMap<String, List<String>>();
        this.autoDiscoverNetwork = autoDiscovery;
        this.httpManager = httpManager;
        this.controlSet = controlSet;
        // The listener field is initialised before this constructor body runs, so it is not null
        // when registered here.
        controlSet.addPropertyChangeListener(propertyChangeListener);
        root = new DefaultMutableTreeNode("ROOT");
        storedImageServers = new DefaultMutableTreeNode(STORED_SITES);
        root.add(storedImageServers);
        // The model is created after storedImageServers is added, so the initial tree already
        // holds that branch without a change event.
        model = EDT.create(new DefaultTreeModel(root));
        setModel(model.get());
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new CellRenderer());
        siteInfoFilter = new SiteInfoFilenameFilter();
        directoryFilter = new DirectoryFilter();
        setSelectionModel(new TreeSelectionModel());

        addMouseListener(this);
        addTreeExpansionListener(this);

        ToolTipManager ttm = ToolTipManager.sharedInstance();
        // Heavyweight tooltips are used so they can show above heavyweight components.
        ttm.setLightWeightPopupEnabled(false);
        ttm.registerComponent(this);
        buildCameraPopupMenu();
        buildRootDecoderPopupMenu();
        buildDecoderMonitorPopupMenu();
        // A failure building any of these four menus skips the ones after it, leaving those menu
        // fields null.
        try {
            buildFolderPopupMenu();
            buildImageServerPopupMenu();
            buildStoredImageServerPopupMenu();
            buildTemporaryImageServerPopupMenu();
        } catch (IOException e) {
            Logger.getLogger(getClass()).error("", e);
        }
        initialiseDragAndDrop();
        addKeyListener(new JSiteTreeKeyListener());

        resetToDefaultAlarmPlayPolicy();

        deviceList = new DeviceList();
        expandedRowIndexVector = new Vector<Integer>();

        TreeWillExpandListener treeWillExpandListener = new TreeWillExpandListener() {
            @Override
            public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {
                TreePath path = treeExpansionEvent.getPath();
                for (int index = 0; index < expandedRowIndexVector.size(); index++) {
                    // Row numbers are stored, not paths, so entries go stale when rows above are
                    // inserted or removed. The loop keeps incrementing after a removal, so of two
                    // adjacent equal entries the second is skipped.
                    if (expandedRowIndexVector.get(index) == getRowForPath(path)) {
                        expandedRowIndexVector.remove(index);

                    }
                }
            }

            @Override
            public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {
                // A path with no visible row returns -1 and is not recorded.
                if (getRowForPath(treeExpansionEvent.getPath()) != -1) {
                    expandedRowIndexVector.add(getRowForPath(treeExpansionEvent.getPath()));
                }
            }
        };
        addTreeWillExpandListener(treeWillExpandListener);
    }

    public void setViewCamerasOnlyFromSelectedServer(boolean viewAllCamerasFromSelectedServer) {
        this.viewAllCamerasFromSelectedServer = viewAllCamerasFromSelectedServer;
    }

    public boolean isSetToViewCamerasOnlyFromSelectedServer() {
        return viewAllCamerasFromSelectedServer;
    }

    JSiteTreePropertyChangeListener propertyChangeListener = new JSiteTreePropertyChangeListener(this);

    public void setToFrontOnAlarm(boolean tfoa) {
        toFrontOnAlarm = tfoa;
    }

    public void toFrontOnAlarmRequest() {
        if (toFrontOnAlarm && getRootPane() != null) {
            JFrame parent = (JFrame) getRootPane().getParent();

            // The window is restored from iconified only when needed, keeping any maximized bits
            // in the extended state.
            if ((parent.getExtendedState() & JFrame.ICONIFIED) != 0) {
                int state = parent.getExtendedState();
                state &= ~JFrame.ICONIFIED;
                parent.setExtendedState(state);

                parent.setFocusable(true);
                parent.setVisible(true);
            }

            // Setting always-on-top briefly and then clearing it brings the frame forward on
            // platforms where toFront alone is ignored, without leaving it pinned on top.
            parent.setAlwaysOnTop(true);
            parent.toFront();
            parent.requestFocus();
            parent.repaint();
            parent.setAlwaysOnTop(false);
        }
    }

    public void performScrollOnPath(final TreePath path) {
        // Queued on the event dispatch thread so it is safe to call from worker threads.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JSiteTree.this.setSelectionPath(path);
                JSiteTree.this.scrollPathToVisible(path);
            }
        });

    }

    private synchronized void setLastPressedNode(DefaultMutableTreeNode defaultMutableTreeNode) {
        lastPressedNode = defaultMutableTreeNode;

    }

    private synchronized DefaultMutableTreeNode getLastPressedNode() {
        return lastPressedNode;
    }

    public void mousePressed(final MouseEvent ev) {
        mousePressEvent = ev;
        // The node under the press is resolved before the last pressed node is recorded.
        DefaultMutableTreeNode pressed = getTreeNodeFromMousePress();
        setLastPressedNode(getTreeNodeForLocation(mousePressEvent.getX(), mousePressEvent.getY()));
        // Only non-left presses change clickedNode and the remembered selection; left presses
        // leave both alone.
        if(mousePressEvent.getButton() != MouseEvent.BUTTON1) {
            clickedNode = getTreeNodeFromMousePress();
            currentSelectedNode = (DefaultMutableTreeNode) ((JTree) ev.getSource()).getLastSelectedPathComponent();
            ((Component) mousePressEvent.getSource()).repaint();
        }
        // Popup triggers can come on press or on release depending on platform, so both handlers
        // open menus.
        if (mousePressEvent.isPopupTrigger() && pressed != null) {
            if (pressed.getUserObject() instanceof MineRioDevice) {
                imageServerMenu.show(mousePressEvent.getComponent(), mousePressEvent.getX(), mousePressEvent.getY());
            }
            else if (pressed.getUserObject() instanceof Camera) {
                cameraMenu.show(mousePressEvent.getComponent(), mousePressEvent.getX(), mousePressEvent.getY());
            }
            else if (pressed.getUserObject() instanceof File) {
                folderMenu.show(mousePressEvent.getComponent(), mousePressEvent.getX(), mousePressEvent.getY());
            }
            else if (pressed == storedImageServers) {
                storedImageServerMenu.show(mousePressEvent.getComponent(), mousePressEvent.getX(), mousePressEvent.getY());
            }
        }
    }

    final F<InetAddress, String> getHostAddress = new F<InetAddress, String>() {
        @Override
        public String f(InetAddress addr) {
            return addr.getHostAddress();
        }
    };

    public MineRioDevice defaultSite;
    private static AlarmPlayPolicy alarmPlayPolicy;
    private static int alarmPlayTimeInterval;

    /**
     * @param ev - handles popup triggers and single left button mouse releases.
     */
    public void mouseReleased(final MouseEvent ev) {
        final DefaultMutableTreeNode pressed = getTreeNodeFromMousePress();
        if (ev.isPopupTrigger()) {
            if(ev.getButton() != MouseEvent.BUTTON1) {
                clickedNode = pressed;
            }
            if (pressed != null) {
                if (pressed.getUserObject() instanceof MineRioDevice ) {
                    imageServerMenu.show(ev.getComponent(), ev.getX(), ev.getY());
                }
                else if (pressed.getUserObject() instanceof Camera) {
                    cameraMenu.show(ev.getComponent(), ev.getX(), ev.getY());
                } else if (pressed.getUserObject() instanceof File) {
                    // isTemporaryImageServerNode is true when the folder is not under the
                    // temporary servers node, despite its name; this call also creates the
                    // temporary node if it is missing, so a right-click on a folder can insert
                    // that branch into the tree.
                    final boolean isTemporaryImageServerNode = getImageServerNode(pressed) != getTemporaryImageServers();
                    // The folder menu is read by position, so items 0-2 and 5-9 must stay in this
                    // order; inserting or removing an item in buildFolderPopupMenu shifts these
                    // indices and breaks the casts or toggles the wrong item.
                    final JMenuItem addImageServerMenuItem = (JMenuItem) folderMenu.getComponent(0);
                    final JMenuItem quickAddImageServerMenuItem = (JMenuItem) folderMenu.getComponent(1);
                    final JMenuItem addNewDecoderMenuItem = (JMenuItem) folderMenu.getComponent(2);
                    final JMenuItem addSubFolderMenuItem = (JMenuItem) folderMenu.getComponent(5);
                    final JMenuItem removeFolderMenuItem = (JMenuItem) folderMenu.getComponent(6);
                    final JMenuItem renameMenuItem = (JMenuItem) folderMenu.getComponent(7);
                    final JMenuItem refreshMenuItem = (JMenuItem) folderMenu.getComponent(8);
                    // Index 9 must remain a JCheckBoxMenuItem or this cast throws
                    // ClassCastException.
                    final JCheckBoxMenuItem showOnlyThisAddress = (JCheckBoxMenuItem) folderMenu.getComponent(9);
                    // Never show context menu to add temp Image server in the Temporary images node
                    addImageServerMenuItem.setVisible(isTemporaryImageServerNode);
                    quickAddImageServerMenuItem.setVisible(isTemporaryImageServerNode);
                    addNewDecoderMenuItem.setVisible(isTemporaryImageServerNode);

                    addSubFolderMenuItem.setVisible(isTemporaryImageServerNode);
                    removeFolderMenuItem.setVisible(isTemporaryImageServerNode);
                    renameMenuItem.setVisible(isTemporaryImageServerNode);
                    refreshMenuItem.setEnabled(isTemporaryImageServerNode);
                    showOnlyThisAddress.setVisible(!isTemporaryImageServerNode);

                    // The check box reflects whether the hidden addresses file exists on disk, not
                    // any in-memory flag, so deleting or creating that file changes what the menu
                    // shows.
                    if (hiddenIPAddresses.exists()) {
                        showOnlyThisAddress.setSelected(true);
                    } else {
                        showOnlyThisAddress.setSelected(false);
                    }

                    folderMenu.show(ev.getComponent(), ev.getX(), ev.getY());
                }
                else if (pressed == storedImageServers) {
                    storedImageServerMenu.show(ev.getComponent(), ev.getX(), ev.getY());
                }
                else if (pressed == temporaryImageServers) {
                    temporaryImageServerMenu.show(ev.getComponent(), ev.getX(), ev.getY());
                }
                else if (pressed instanceof Decoder) {
                    rootDecoderMenu.show(ev.getComponent(), ev.getX(), ev.getY());
                    setCurrentDecoder((Decoder) pressed);
                }
                else if (pressed instanceof Monitor) {
                    decoderMonitorMenu.show(ev.getComponent(), ev.getX(), ev.getY());

                    // The selection update for a monitor's parent runs off the event dispatch
                    // thread.
                    new Worker() {

                        @Override
                        public void doInBackground() {
                            updateSelectedNode((DefaultMutableTreeNode) pressed.getParent());
                        }
                    }.execute();
                }
            }
        } else if (ev.getButton() == MouseEvent.BUTTON1) {
            if (pressed != null) {
                // Only a single left click opens a connection; double clicks fall through with no
                // action.
                if (ev.getClickCount() == 1) {
                    openConnection(pressed);
                }
            }
        }
    }

    public void mouseClicked(MouseEvent ev) {
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    /**
     * Swing's built-in drag support is never enabled; the request is ignored.
     */
    public void setDragEnabled(boolean dragEnabled) {
    }


}
