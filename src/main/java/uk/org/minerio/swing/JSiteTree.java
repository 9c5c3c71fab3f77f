/*
 * Shows a video viewer's site tree. A hidden root holds two branches. The stored branch is built
 * from folders on disk that hold siteinfo.ini or decoder.xml files. The temporary branch is
 * created lazily and filled from network service discovery and ad hoc connections. Every mouse
 * press records the node under the pointer, and each popup action later resolves its target from
 * that recorded press. A single left release opens a connection through updateSelectedNode, which
 * runs on a Worker, loads cameras and picks a viewer position. Drag and drop either moves servers
 * and folders on disk and in the DefaultTreeModel, or assigns a dragged camera to a decoder
 * segment and sends the decoder a command; the class also imports and exports site lists as JSON
 * and plays alarm sounds keyed by alarm id.
 */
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
import fj.data.Either;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.parser.ParseException;
import uk.org.minerio.awt.DefaultLayoutPlugin;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.DecoderCgiCommandGenerator;
import uk.org.minerio.control.EvdaDecoderQueryParams;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.IDecoderNode;
import uk.org.minerio.control.IMineRioDevice;
import uk.org.minerio.control.ImageSource;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutEnum;
import uk.org.minerio.control.Segment;
import uk.org.minerio.control.SiteInfo;
import uk.org.minerio.control.TransferableData;
import uk.org.minerio.control.VanguardDecoderCgiCommandGenerator;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.io.SQLite;
import uk.org.minerio.util.CommonUtils;
import uk.org.minerio.util.OffEdt;
import uk.org.minerio.util.ResourceHelper;

/**
 * JSiteTree controlSet swing component.
 */
@SuppressWarnings({"serial", "DialogTitleCapitalization"})
public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener {

    // Accepts only files named siteinfo.ini, compared without regard to case. addStoredServers
    // uses this filter to tell an image server folder from a plain folder.
    private static final class SiteInfoFilenameFilter implements FilenameFilter {
        public boolean accept(final File dir, final String name) {
            return Strings.equalsIgnoreCase(name, SITEINFO_INI);
        }
    }

    // Keeps only subdirectories, so addStoredServers descends through folders and never treats
    // loose files as entries.
    private static final class DirectoryFilter implements FileFilter {
        public boolean accept(final File file) {
            return file.isDirectory();
        }
    }

    // Selection model that allows one path at a time. It refuses to move the selection onto a
    // disabled camera while the viewer is IDLE or LIVE.
    private final class TreeSelectionModel extends DefaultTreeSelectionModel {
        TreeSelectionModel() {
            selectionMode = SINGLE_TREE_SELECTION;
        }

        protected boolean canPathsBeAdded(TreePath[] paths) {
            return super.canPathsBeAdded(paths);
        }


        /**
         * A null path is ignored here, so the current selection stays as it is instead of being
         * cleared.
         */
        public void setSelectionPath(TreePath path) {
            if (path != null) {

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

                // A disabled camera can be selected only in viewer states other than IDLE and
                // LIVE. The early return leaves the previous selection in place, which matches the
                // enabled look given by CellRenderer in those same states.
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

    // Releasing F5 rebuilds both branches through refreshTreeFully. That call does nothing while a
    // refresh is still running.
    private final class JSiteTreeKeyListener extends KeyAdapter {
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F5) {
                refreshTreeFully();

            }
        }
    }

    // Clears clickedNode when any popup closes, so CellRenderer stops drawing the focus border.
    // The repaint is posted to run later, so it renders after the field has been cleared.
    private final class ClickedNodePopupListener implements PopupMenuListener {
        public void popupMenuCanceled(final PopupMenuEvent e) {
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
    // Every label comes from the resource bundle named after this class. ResourceBundle.getString
    // throws MissingResourceException for a missing key, which makes class initialisation fail.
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

    // File name that marks a folder as an image server; it is matched without regard to case.
    private static final String SITEINFO_INI = "siteinfo.ini";

    /**
     * Main controlSet object.
     */
    public final ControlSet controlSet;

    // Fixed first child of root, created in the constructor. removeSelectedImageServer never
    // removes it from root, even when it becomes empty.
    private final DefaultMutableTreeNode storedImageServers;

    // Created on demand by getTemporaryImageServers. It is set back to null when its last child is
    // removed, so the next getter call recreates it.
    private DefaultMutableTreeNode temporaryImageServers;

    // The selection captured on a non-left press. CellRenderer draws a border around it while
    // clickedNode is set.
    private DefaultMutableTreeNode currentSelectedNode;

    // Node under a non-left press. It is non-null only while a popup for it is open, and
    // ClickedNodePopupListener clears it when the popup closes.
    private DefaultMutableTreeNode clickedNode;

    // Folder that backs the stored branch. It is null until setStoredImageServerDirectory
    // succeeds, and hasImageServersRootDir reports that state.
    private File imageServersRootDir;

    /**
     * The tree model root node.
     */
    public final DefaultMutableTreeNode root;

    // Monitor node targeted by the apply-sequence action. It is stored before the sequence dialog
    // opens in a later event, then read back when the dialog is confirmed.
    public DefaultMutableTreeNode _monitorNode;

    // The tree model, wrapped in EDT; every structure change below is reported through
    // model.get().
    private final EDT<DefaultTreeModel> model;

    private final SiteInfoFilenameFilter siteInfoFilter;

    private final DirectoryFilter directoryFilter;

    // The last mouse press. Every menu action calls getTreeNodeFromMousePress, so it works on the
    // node under this press's point rather than on the current selection.
    private MouseEvent mousePressEvent;

    private JPopupMenu imageServerMenu;

    private JPopupMenu cameraMenu;

    private JPopupMenu folderMenu;

    private JPopupMenu rootDecoderMenu;

    private JPopupMenu decoderMonitorMenu;

    private JPopupMenu storedImageServerMenu;

    private JPopupMenu temporaryImageServerMenu;

    // Kept as fields so setApplyToMonitorEnabled and setApplySeqToMonitorEnabled can toggle them
    // after the menu is built.
    private JMenuItem applyToMonitor;

    private JMenuItem applySeqToMonitor;

    // Frame that contains the tree. getOwner finds it by walking up the parents and caches it once
    // found.
    private JFrame owner;

    private DragSource dragSource;

    // Built lazily by getRefViewDialog and then reused.
    private JRefViewDialog _jRefViewDialog;

    // When false, toFrontOnAlarmRequest does nothing.
    private boolean toFrontOnAlarm = true;

    private final ClickedNodePopupListener clickedNodePopupListener = new ClickedNodePopupListener();

    // Bounds given to setRefImageBounds, applied to the reference image dialog every time
    // displayRefImages shows it.
    private int _refImX;

    private int _refImY;

    private int _refImWidth;

    private int _refImHeight;

    // Read only when getRefViewDialog creates the dialog, so a later change does not affect an
    // existing dialog.
    private boolean _isRefImOnTop;

    // When true, updatePosition wraps the connection change in beginUpdate and endUpdate on the
    // viewer.
    private boolean _useBlankingImageOnDisconnect = true;

    // When true, updateSelectedNode reloads the device from its file before using it.
    // openConnection sets it for devices that need no discovery lookup, and most insert paths
    // clear it.
    private boolean _isNodeRefresh;

    public boolean _isDecoderSequence;

    // Decoder most recently pressed, expanded or acted on. setCurrentDecoder never stores null, so
    // the last real decoder is kept.
    private Decoder _currentDecoder;

    // Final map: setTranscodeProfiles replaces its contents, so dialogs that hold the reference
    // see the new profiles.
    private final TranscodeProfiles _transcodeProfiles = new TranscodeProfiles();

    // Node under the most recent press of any button. It is read by the drop handler and by the
    // show-only-this-address item, and is accessed through synchronized methods.
    private DefaultMutableTreeNode lastPressedNode;

    // When true, updatePosition always goes to the branch that reconfigures the viewer from the
    // device's settings.
    private boolean viewAllCamerasFromSelectedServer = false;

    private final HttpManager httpManager;

    // Volatile because discovery callbacks and workers read it on threads other than the one that
    // constructs the tree.
    private volatile DeviceList deviceList;

    public static final String APPLICATION_NAME = "ObserVer";
    // Per-user settings folder. tempIPAddresses collects the interface addresses seen by
    // discovery, and hiddenIPAddresses lists those whose discoveries are not added; whether the
    // hidden file exists also sets the check box state.
    private final File settingsDirectory = PlatformUtilities.getUserApplicationDataFolder(APPLICATION_NAME);
    private final File tempIPAddresses = new File(settingsDirectory, "tempIPAddress.txt");
    private final File hiddenIPAddresses = new File(settingsDirectory, "hiddenIPAddress.txt");
    // Row indices recorded by the will-expand listener and replayed by autoExpandTree after a
    // refresh. Being rows rather than paths, they may point at different nodes once the structure
    // changes.
    private Vector<Integer> expandedRowIndexVector;
    // Maps a site name to its server addresses; addToSiteToServerMap keeps each address under at
    // most one site.
    private Map<String, List<String>> siteToServerMap;
    // One flag per alarm id. False means the loop may play, true means stop was requested, and a
    // present key means a loop was started. No code here removes a key, so each id starts at most
    // one loop.
    private static final Map<Integer,Boolean> clipPlaying = new HashMap<Integer,Boolean>();

    // Site list kept by addImportedSiteList so that showImportedSites can walk it after the user
    // picks entries.
    private JSONObject jsonSiteObject;
    // Entries chosen in ReceivedSiteListDialog. addJsonToSiteTree adds only objects contained in
    // it.
    final List<JSONObject> selectionList = new ArrayList<JSONObject>();
    /*
     * The autoDiscoverNetwork flag selects the standard network discovery
     * mechanism.
     */
    private boolean autoDiscoverNetwork = true;
    // Layout key last passed to changeResolution. openConnection falls back to "singleres" while
    // it is null.
    private String layoutString = null;
    // Set by refreshTree before its worker starts and cleared at the end of the worker;
    // refreshTreeFully is skipped while it is set.
    private volatile boolean refreshInProgress = false;
    // Stops a second buildStoredServerBranch call from clearing and refilling the branch while
    // another call is still doing so.
    private volatile boolean buildStoredServerBranchInProgress = false;

    // Enables automatic network discovery by default.
    public JSiteTree(HttpManager httpManager, ControlSet controlSet) {
        this(httpManager, controlSet, true);
    }

    // Instance method that writes the static field, so the metadata changes for every tree in the
    // process.
    public void setMetaData(final JSONObject metaData) {
        this.metaData = metaData;
    }

    // Built once, on first use. If the local host name cannot be resolved, nothing is stored and
    // null is returned, and the next call tries again.
    public static JSONObject getMetaData() {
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
                // metaString alternates key and value, so the loop steps by two: eight entries
                // give four keys, from platform through version.
                metaData = new JSONObject();
                for (int i = 0; i < metaString.length; i += 2) {
                    metaData.put(metaString[i], metaString[i + 1]);
                }
            } catch (UnknownHostException ignore) {
            }
        }
        return metaData;
    }

    private static JSONObject metaData = null;

    // Chooses how loopAlarm repeats an alarm sound. alarmPlayTimeInterval is a count for TIMES and
    // milliseconds for SECONDS.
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
            // For example, ONLYONCE becomes "Onlyonce": the first letter is kept and the rest is
            // lower-cased with the English locale.
            String s = super.toString();
            return s.substring(0, 1) + s.substring(1).toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Returns the temporary image servers node, creating it under the root if it does not exist yet.
     */
    public DefaultMutableTreeNode getTemporaryImageServers() {
        // On first use, appends the branch after the stored branch and reports the insertion. The
        // model must be told on the event dispatch thread, so other threads block in
        // invokeAndWait; its failures are only logged and the node is returned anyway.
        if (null == temporaryImageServers) {
            String site = TEMP_SITES;
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(site);
            root.add(node);
            temporaryImageServers = node;
            final int[] newChildrenIndices = new int[1];
            newChildrenIndices[0] = root.getIndex(temporaryImageServers);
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
            return temporaryImageServers;
        }
        // When the branch already exists, this getter also clears the refresh flag and starts
        // updateSelectedNode on the branch node, which ends without connecting because the node
        // holds a String.
        _isNodeRefresh = false;
        updateSelectedNode(temporaryImageServers);
        return temporaryImageServers;
    }

    // Null marks the branch as gone; the next getTemporaryImageServers call builds a new one.
    public synchronized void setTemporaryImageServers(DefaultMutableTreeNode temporaryImageServers) {
        this.temporaryImageServers = temporaryImageServers;
    }

    public static String getTempSites() {
        return TEMP_SITES;
    }

    // An address already listed under any site is ignored, so each address belongs to at most one
    // site.
    public synchronized void addToSiteToServerMap(String site, String address) {
        if (isAddressInSiteToServerMap(address)) {
            return;
        }
        if (siteToServerMap.containsKey(site)) {
            List<String> addressList = siteToServerMap.get(site);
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

    // Scans every site's list; it costs one pass over all addresses.
    public boolean isAddressInSiteToServerMap(String address) {
        for (String key : siteToServerMap.keySet()) {
            List<String> addressList = siteToServerMap.get(key);
            if (addressList.contains(address)) {
                return true;
            }
        }
        return false;
    }

    // Returns the site whose list holds the address. By the rule in addToSiteToServerMap there is
    // at most one.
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
        // The propertyChangeListener field initialiser runs before this body, so the listener
        // registered below is already built.
        this.siteToServerMap = new HashMap<String, List<String>>();
        this.autoDiscoverNetwork = autoDiscovery;
        this.httpManager = httpManager;
        this.controlSet = controlSet;
        controlSet.addPropertyChangeListener(propertyChangeListener);
        // The root is hidden and its handles shown, so the stored and temporary branches look like
        // top-level entries.
        root = new DefaultMutableTreeNode("ROOT");
        storedImageServers = new DefaultMutableTreeNode(STORED_SITES);
        root.add(storedImageServers);
        // The model is created before the popup menus, the drag and drop setup and the discovery
        // listener that use it.
        model = EDT.create(new DefaultTreeModel(root));
        setModel(model.get());
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new CellRenderer());
        siteInfoFilter = new SiteInfoFilenameFilter();
        directoryFilter = new DirectoryFilter();
        // Replaces the default selection model so that disabled cameras cannot be selected; see
        // TreeSelectionModel.
        setSelectionModel(new TreeSelectionModel());

        addMouseListener(this);
        addTreeExpansionListener(this);

        // Registering the tree lets the per-node tooltips set by CellRenderer appear; heavyweight
        // tooltips are requested for the shared manager.
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        ttm.setLightWeightPopupEnabled(false);
        ttm.registerComponent(this);
        // The menus must exist before the first mouse event. An IOException from the four builders
        // in the try block is only logged, and the menus after the failing builder are not built.
        buildCameraPopupMenu();
        buildRootDecoderPopupMenu();
        buildDecoderMonitorPopupMenu();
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

        // Resets the static alarm policy, so constructing any tree sets the policy back to
        // ONLYONCE for all of them.
        resetToDefaultAlarmPlayPolicy();

        // Built after the menus. Its constructor deletes the temporary address file and, when
        // discovery is on, registers the service listener that adds nodes to this tree.
        deviceList = new DeviceList();
        expandedRowIndexVector = new Vector<Integer>();

        // Records the row of each path about to expand and forgets it when it collapses, so
        // autoExpandTree can reopen the rows after a refresh.
        TreeWillExpandListener treeWillExpandListener = new TreeWillExpandListener() {
            @Override
            public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {
                TreePath path = treeExpansionEvent.getPath();
                for (int index = 0; index < expandedRowIndexVector.size(); index++) {
                    // getRowForPath returns an int, so the stored Integer is unboxed and compared
                    // by value.
                    if (expandedRowIndexVector.get(index) == getRowForPath(path)) {
                        expandedRowIndexVector.remove(index);

                    }
                }
            }

            @Override
            public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {
                // Row -1 means the path is not showing under an expanded parent, so nothing is
                // recorded.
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

    // Created as a field initialiser so the constructor can register it with controlSet.
    JSiteTreePropertyChangeListener propertyChangeListener = new JSiteTreePropertyChangeListener(this);

    public void setToFrontOnAlarm(boolean tfoa) {
        toFrontOnAlarm = tfoa;
    }

    // Brings the enclosing window forward when an alarm fires. It assumes the root pane's parent
    // is a JFrame.
    public void toFrontOnAlarmRequest() {
        if (toFrontOnAlarm && getRootPane() != null) {
            JFrame parent = (JFrame) getRootPane().getParent();

            if ((parent.getExtendedState() & JFrame.ICONIFIED) != 0) {
                int state = parent.getExtendedState();
                // Only the iconified bit is cleared: a state of ICONIFIED plus MAXIMIZED_BOTH (1 |
                // 6 = 7) becomes 6, so a maximised window comes back maximised.
                state &= ~JFrame.ICONIFIED;
                parent.setExtendedState(state);

                parent.setFocusable(true);
                parent.setVisible(true);
            }

            // Always-on-top is switched on just long enough for toFront and requestFocus to beat
            // other windows, then switched off again.
            parent.setAlwaysOnTop(true);
            parent.toFront();
            parent.requestFocus();
            parent.repaint();
            parent.setAlwaysOnTop(false);
        }
    }

    // Posted to the event queue so the select and scroll run on the event dispatch thread after
    // any pending model events.
    public void performScrollOnPath(final TreePath path) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JSiteTree.this.setSelectionPath(path);
                JSiteTree.this.scrollPathToVisible(path);
            }
        });

    }

    // Synchronized because the drop handler and menu actions read the node that press events
    // write.
    private synchronized void setLastPressedNode(DefaultMutableTreeNode defaultMutableTreeNode) {
        lastPressedNode = defaultMutableTreeNode;

    }

    private synchronized DefaultMutableTreeNode getLastPressedNode() {
        return lastPressedNode;
    }

    // The event is stored first, because getTreeNodeFromMousePress reads it. For non-left buttons
    // the pressed node and the current selection are kept so CellRenderer can border the selection
    // while the popup is open.
    public void mousePressed(final MouseEvent ev) {
        mousePressEvent = ev;
        DefaultMutableTreeNode pressed = getTreeNodeFromMousePress();
        setLastPressedNode(getTreeNodeForLocation(mousePressEvent.getX(), mousePressEvent.getY()));
        if(mousePressEvent.getButton() != MouseEvent.BUTTON1) {
            clickedNode = getTreeNodeFromMousePress();
            currentSelectedNode = (DefaultMutableTreeNode) ((JTree) ev.getSource()).getLastSelectedPathComponent();
            ((Component) mousePressEvent.getSource()).repaint();
        }
        // Some platforms report the popup trigger on press and others on release, so mouseReleased
        // repeats this dispatch. The user object checks come first; Decoder and Monitor are tree
        // node classes themselves and are tested on the node.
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
            else if (pressed instanceof Decoder) {
                rootDecoderMenu.show(mousePressEvent.getComponent(), mousePressEvent.getX(), mousePressEvent.getY());
                setCurrentDecoder((Decoder) pressed);
            }
            else if (pressed instanceof Monitor) {
                decoderMonitorMenu.show(mousePressEvent.getComponent(), mousePressEvent.getX(), mousePressEvent.getY());
                // For a monitor, the worker runs updateSelectedNode on the parent Decoder, which
                // queries the decoder again and expands it.
                new Worker() {

                    @Override
                    public void doInBackground() {
                        updateSelectedNode((DefaultMutableTreeNode) pressed.getParent());
                    }
                }.execute();
            }
        }
    }

    // Turns a resolved address into its text form; used with Option.map in
    // addImageServerToSelectedNode.
    final F<InetAddress, String> getHostAddress = new F<InetAddress, String>() {
        @Override
        public String f(InetAddress addr) {
            return addr.getHostAddress();
        }
    };

    // Returned by getImageServerFromAddress when no node matches. It stays null unless assigned
    // from outside this class.
    public MineRioDevice defaultSite;
    // Static, so every tree shares one alarm policy and interval.
    private static AlarmPlayPolicy alarmPlayPolicy;
    private static int alarmPlayTimeInterval;

    /**
     * @param ev - handles popup triggers and single left button mouse releases.
     */
    public void mouseReleased(final MouseEvent ev) {
        // The node comes from the press point, not the release point, so the menu targets what was
        // pressed.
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
                    // Calling getTemporaryImageServers creates that branch if it is missing. The
                    // flag is true for folders outside the temporary branch: only those get the
                    // add, folder edit and refresh entries, while the show-only-this-address box
                    // appears only inside it.
                    final boolean isTemporaryImageServerNode = getImageServerNode(pressed) != getTemporaryImageServers();
                    // The indices follow the add order in buildFolderPopupMenu: 0 add, 1 quick
                    // add, 2 decoder, 3 export, 4 separator, 5 new folder, 6 delete, 7 rename, 8
                    // sort, 9 check box. Reordering that menu breaks these casts.
                    final JMenuItem addImageServerMenuItem = (JMenuItem) folderMenu.getComponent(0);
                    final JMenuItem quickAddImageServerMenuItem = (JMenuItem) folderMenu.getComponent(1);
                    final JMenuItem addNewDecoderMenuItem = (JMenuItem) folderMenu.getComponent(2);
                    final JMenuItem addSubFolderMenuItem = (JMenuItem) folderMenu.getComponent(5);
                    final JMenuItem removeFolderMenuItem = (JMenuItem) folderMenu.getComponent(6);
                    final JMenuItem renameMenuItem = (JMenuItem) folderMenu.getComponent(7);
                    final JMenuItem refreshMenuItem = (JMenuItem) folderMenu.getComponent(8);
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

                    // The box only reflects whether any hidden address file exists, not which
                    // folder it was set from.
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

                    new Worker() {

                        @Override
                        public void doInBackground() {
                            updateSelectedNode((DefaultMutableTreeNode) pressed.getParent());
                        }
                    }.execute();
                }
            }
        } else if (ev.getButton() == MouseEvent.BUTTON1) {
            // Only a click count of one opens a connection. The second release of a double click
            // reports two, so it does not connect again.
            if (pressed != null) {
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


    // Stops discovery; the listener is removed and NetworkDiscovery is closed.
    public void stopDeviceServiceDiscovery() {
        deviceList.stopServiceDiscovery();
    }


    // Clears any cancelled mark for the device and remembers its name, then does the rest on a
    // Worker. A childless folder named like an address becomes a temporary device. The node is
    // then resolved or marked for reload, selected for connection, and may get its stored
    // resolution applied.
    public void openConnection(@NotNull final DefaultMutableTreeNode pressed) {
    	//Forget any earlier cancelled connection to this device
    	try {
    		controlSet.getViewerControl().getHttpManager().
    		removeCancelledConnection((MineRioDevice.class.cast(pressed.getUserObject()).getName()));
    	} catch (Exception e1) {
    		// ignored, the node may not hold a MineRioDevice
    	}
    	//keep record of what we consider the last clicked node
    	try {
    		lastClickedNodeName  = (MineRioDevice.class.cast(pressed.getUserObject()).getName());
    	} catch (Exception e1) {
    		//suppressed, operation only for minerio devices
    	}
		new Worker() {
            public void doInBackground() {
            	// Only a folder with no children is considered, and the name is cut at the last
            	// backslash.
            	if (pressed.getUserObject() instanceof File &&
            			pressed.getChildCount()==0){
            		TreeNode[]fullPath=pressed.getPath();
		        	String path = pressed.getUserObject().toString();
		    		String extractedURL = path.substring(path.lastIndexOf("\\")+1, path.length());
		    	
					if(CommonUtils.isValidIPAddress(extractedURL)||CommonUtils.isValidURL(extractedURL))
		    		{
		    			if (extractedURL.contains("_")) {
		    				String IPAddress = extractedURL.substring(0, extractedURL.indexOf("_"));
		    				String portString = extractedURL.substring(extractedURL.indexOf("_") + 1, extractedURL.length());
		    				if (CommonUtils.isValidIPAddress(IPAddress) && CommonUtils.isValidInteger(portString)) { 
		    					extractedURL = IPAddress + ":" + portString;
		    				}
		    			}
						
						try {
							DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new MineRioDevice(Hosts.fromString(extractedURL), extractedURL));
	            			// The device is first inserted into the temporary branch. If the
	            			// folder sits under the stored branch, it is then moved next to the
	            			// folder's parent.
	            			insertImageServerInto(newNode, getTemporaryImageServers(), true);
	            			_isNodeRefresh = false;
	            			// Path element 0 is the hidden root, so element 1 is the branch; it is
	            			// compared by its label.
	            			if(fullPath[1].toString().equals(STORED_SITES)){
	            				lastPressedNode=newNode;
	            				moveTemporaryImageServer(newNode, (DefaultMutableTreeNode)newNode.getParent(),
	            						(DefaultMutableTreeNode)pressed.getParent());
	            				updateSelectedNode(newNode);
	            			}
            			} catch (IOException e) {
							Logger.getLogger(getClass()).error("", e);
						}
										
		    		}
            	}
            	
                // Temporary devices are looked up again through discovery to refresh their
                // address. Any other node only sets the flag that makes updateSelectedNode reload
                // the device from disk.
                if (getImageServerNode(pressed) == getTemporaryImageServers() && pressed.getUserObject() instanceof MineRioDevice) {
                    deviceList.resolveService(pressed);
                } else {
                    setRefreshMineRioDevice(true);
                }
                updateSelectedNode(pressed);
                if(pressed.getUserObject() instanceof MineRioDevice){
                	// Falls back to "singleres" when no layout key has been set; the key names a
                	// parameter in the device's SITEINFO section.
                	String inputLayoutString = JSiteTree.this.layoutString;

                	if (inputLayoutString == null)
                		inputLayoutString = "singleres";
                	//get the camera resolution from the site info and load the
            		//correct layout
            		String newRes = ((MineRioDevice)pressed.getUserObject()).getParameter("SITEINFO",inputLayoutString);
            		// A null value means the device stores no resolution for that layout, and the
            		// viewer's resolution is left as it is.
            		if (newRes != null){

            			changeResolution(newRes,inputLayoutString);
            		}
                }
            }
        }.execute();
    }

    @Nullable
    public DefaultMutableTreeNode getSelectedNode() {
        return (DefaultMutableTreeNode)getLastSelectedPathComponent();
    }


    // Set at the end of updateSelectedNode, only when the selection holds a MineRioDevice,
    // together with its row in lastValidIndex.
    private DefaultMutableTreeNode lastValidSelectedNode = null;


    @Nullable
    public DefaultMutableTreeNode getLastValidSelectedNode() {
        return lastValidSelectedNode;
    }


    // Row of lastValidSelectedNode when it was recorded; -1 until then.
    int lastValidIndex = -1;


    public int getLastValidNodeIndex(){
    	return lastValidIndex;
    }

    
    public File getStoredImageServerDirectory() {
        return imageServersRootDir;
    }


    // Must run on the event dispatch thread, and otherwise throws. A directory equal to the
    // current one is ignored. When the folder can neither be found nor created, the user is asked
    // what to do. Otherwise the stored branch is rebuilt from it and expanded.
    public void setStoredImageServerDirectory(final File directory) throws IOException {
        if (! SwingUtilities.isEventDispatchThread())
            throw new NullPointerException("must be called from the EDT");
        if (directory.equals(imageServersRootDir))
            return;
        // mkdirs is tried only when the path is missing or is not a directory; if it fails, the
        // complaint dialog runs and the old directory stays.
        if (! (directory.exists() && directory.isDirectory()) && ! directory.mkdirs()) {
            complainAboutInaccessibleSitesDirectory(directory.getAbsolutePath());
            return;
        }
        setImageServersRootDir(directory);
        buildStoredServerBranch();
        setExpandedState(new TreePath(storedImageServers.getPath()), true);
        updateUI();
    }


    private DefaultMutableTreeNode getDecoderMonitorNode() {
		return _monitorNode;
	}

    private void setDecoderMonitorNode(DefaultMutableTreeNode node) {
    	_monitorNode = node;
	}

	// Option 0 browses, 1 retries and 2 cancels. Closing the dialog returns -1 and matches no
	// case.
	private void complainAboutInaccessibleSitesDirectory(final String directory) {
        switch (JOptionPane.showOptionDialog(
                this,
                Common.SITES_DIRECTORY_UNAVAILABLE, // message
                Common.SITES_DIRECTORY_UNAVAILABLE, // title
                JOptionPane.YES_NO_CANCEL_OPTION, // option type
                JOptionPane.QUESTION_MESSAGE, // message type
                null, // icon
                new Object[]{ // options
                        Common.BROWSE_TO_THE_LOCATION,
                        Common.RETRY,
                        Common.CANCEL_YOU_WILL_NOT_BE_ABLE_TO_SAVE_SITES
                },
                Common.BROWSE_TO_THE_LOCATION // initial value
        )) {
            case 0:
                // Walks up the parents to the nearest existing folder and opens it in the desktop
                // browser. If none exists, it runs the command explorer.
                File name = new File(directory);
                try {
                    boolean found = false;
                    while (name != null && ! found) {
                        if (name.exists()) {
                            found = true;
                            Desktop.getDesktop().browse(name.toURI());
                        } else
                            name = name.getParentFile();
                    }
                    if (! found)
                        Runtime.getRuntime().exec("explorer");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            // Case 0 has no break, so browsing also falls into this retry.
            // setStoredImageServerDirectory may show this dialog again, which repeats until it
            // succeeds or the user cancels.
            case 1:
                try {
                    setStoredImageServerDirectory(new File(directory));
                } catch (IOException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
                break;
        }
    }


    // When the address is already in the tree, that node is selected, scrolled into view and
    // connected, and true is returned.
    private boolean checkAddressInSiteTree(final Host address, final DefaultMutableTreeNode root) {

        final DefaultMutableTreeNode existingNode = getImageServerNodeFromAddress(address, root);
        boolean retBool = false;
        if (existingNode != null) {
            // The node is already there
            final TreePath path = new TreePath(existingNode.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
            updateSelectedNode(existingNode);
            retBool = true;
        }
        return retBool;
    }



    // Groups discovered devices under a folder named after the network interface address, created
    // in the temporary branch on the first device from that interface. Returns false, after an
    // error dialog, when the device cannot be built.
    public boolean addAutoDiscoveredServer(final Host address, final String name, String networkInterface){
    	DefaultMutableTreeNode node = find(networkInterface,getTemporaryImageServers());
    	if (null==node){
    		node=addSubFolderToSelectedNode(getTemporaryImageServers(), networkInterface) ;
    	}
    	
    	try {
            final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new MineRioDevice(address, name));
            insertImageServerInto(newNode, node, true);
            _isNodeRefresh = false;
            updateUI();
            return true;
        } catch (final IOException ex) {
        	Logger.getLogger(getClass()).error("", ex);
            JOptionPane.showMessageDialog(getOwner(), UNABLE_TO_CREATE_TEMP_SERVER, ERROR, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    
    /**
     * @param address extracted from connecting to a device we do not already know about.
     * @param name device's name
     */
    public boolean addTemporaryImageServer(final Host address, final String name) {
        // An address already anywhere in the tree is selected instead of being added again, and
        // that still counts as success.
        if (checkAddressInSiteTree(address, root))
            return true;
        try {           	
            final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new MineRioDevice(address, name));
            insertImageServerInto(newNode, getTemporaryImageServers(), true);
            _isNodeRefresh = false;
            updateSelectedNode(newNode);
            updateUI();
            return true;
        } catch (final IOException ex) {
        	Logger.getLogger(getClass()).error("", ex);
            JOptionPane.showMessageDialog(getOwner(), UNABLE_TO_CREATE_TEMP_SERVER, ERROR, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }


    // Falls back to defaultSite when nothing matches, so the result is null only when defaultSite
    // is null too.
    @Nullable
    public MineRioDevice getImageServerFromAddress(final Host address) {
        return getImageServerFromAddress(address, root);
    }


    // Because each lookup falls back to defaultSite, a non-null defaultSite makes this report true
    // for any address. A null temporary branch is simply not searched.
    public boolean isAddressInSiteTree(final Host address) {
        return getImageServerFromAddress(address, storedImageServers) != null
                || getImageServerFromAddress(address, temporaryImageServers) != null;
    }


    // Only the stored branch is searched, depth first; see the static overload.
    public TreeNode getImageServerNodeFromSiteID(final String siteID) {
        return getImageServerNodeFromSiteID(siteID, storedImageServers);
    }


    // Counts the direct children, which include the interface folders made by
    // addAutoDiscoveredServer; 0 when the branch does not exist.
    public int getNumberOfTemporaryImageServers() {
        return temporaryImageServers != null ? temporaryImageServers.getChildCount() : 0;
    }

    
    //Sets the bounds of the reference image frame
    public void setRefImageBounds(int x, int y, int w, int h) {
    	_refImX = x;
    	_refImY = y;
    	_refImWidth = w;
    	_refImHeight = h;
    }

    
    public void setRefImAlwaysOnTop(boolean b) {
    	_isRefImOnTop = b;
    }

    
    // Read by updatePosition to decide whether to wrap the connection change in beginUpdate and
    // endUpdate.
    public void setUseBlankingImageOnDisconnect(boolean bid) {
    	_useBlankingImageOnDisconnect = bid;
    }


    public boolean useBlankingImageOnDisconnect() {
    	return _useBlankingImageOnDisconnect;
    }


    // Name of the last device opened by openConnection; setLastClickedNodeAsCancelled marks it as
    // cancelled.
    private String lastClickedNodeName = null;


	// ONLYONCE with a zero interval is the default; the constructor calls this method too.
	public void resetToDefaultAlarmPlayPolicy() {
		alarmPlayPolicy = AlarmPlayPolicy.ONLYONCE;
		alarmPlayTimeInterval = 0;
	}


	/**Sets how the alarm sound is repeated; for SECONDS the value is
	 * given in seconds and kept in milliseconds.
	 */
	public static void setAlarmPlayPolicy(AlarmPlayPolicy playPolicy, int value) {
		// For example, SECONDS with 5 stores 5000, and TIMES with 3 stores 3.
		alarmPlayPolicy = playPolicy;
		alarmPlayTimeInterval = alarmPlayPolicy == AlarmPlayPolicy.SECONDS ?value * 1000 :
			                                                                value;
	}


	// Holding the lock, an unseen id is marked false and its loop started. An id that already has
	// a key never starts a second loop, even after it was stopped.
	public static void playAlsiteWAV(MineRioDevice mineRioDevice, final int alarmId) { 
		synchronized (clipPlaying) {
			if (!clipPlaying.containsKey(alarmId)) {
				clipPlaying.put(alarmId, false);
				loopAlarm(mineRioDevice,alarmId);
			}
		}
	}


	// Plays the alarm sound in the background according to the current play policy
	// until the alarm is stopped.
	private static void loopAlarm(final MineRioDevice mineRioDevice,
			final int alarmId) {
		// Runs on a Worker so loading and timing the sound does not block the caller.
		new Worker() {

			@Override
			public void doInBackground() {
				try {
					int loopCount=0;
					boolean isClipMapFree=false;
					synchronized (clipPlaying) {
						// The clip is built only while the id's flag is still false; a stop
						// requested before this point skips playback.
						if (clipPlaying.containsKey(alarmId) && !clipPlaying.get(alarmId)) {
							isClipMapFree=true;
						}
					}
					Clip clip=null;
					AudioInputStream audioIn=null;
					if (isClipMapFree) {
						BufferedInputStream alsiteWAV;
						
						// With no device, the bundled sound resource is used; otherwise alsite.wav
						// in the device's folder. A missing file surfaces as an IOException and is
						// logged.
						if( mineRioDevice == null ){
							String wavpath = "uk/org/minerio/swing/alsite.wav";
							alsiteWAV=new BufferedInputStream(ResourceHelper.getInputStream(wavpath)); 
						  } 
						 else{
							File f = new File(mineRioDevice.getDirectory(), "alsite.wav");
							 alsiteWAV=new BufferedInputStream(new FileInputStream(f)); 
						}
							audioIn = AudioSystem.getAudioInputStream(alsiteWAV);
						    clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, audioIn.getFormat()));
						    // On CLOSE the line is closed and waiters on the listener are woken.
						    // Under TIMES, the end of playback also closes the line and sets the
						    // stop flag.
						    clip.addLineListener(new LineListener() {
								
								@Override
								public void update(LineEvent ev) {
									if (ev.getType().equals(LineEvent.Type.CLOSE)) {
										ev.getLine().close();
										synchronized (this) {
											notifyAll();
										}
									}
									if (ev.getType().equals(LineEvent.Type.STOP)
											&& alarmPlayPolicy==AlarmPlayPolicy.TIMES) {
										ev.getLine().close();
										stopAlsiteWAV(alarmId);
										synchronized (this) {
											notifyAll();
										}
									}
								}
							});
					}
					// For example, TIMES with an interval of 3 gives loopCount 2: Clip.loop loops
					// back twice, so the sound plays three times. Math.max keeps an interval of 0
					// from giving a negative count.
					switch (alarmPlayPolicy) {
						case INFINITE:
						case SECONDS:
								loopCount = Clip.LOOP_CONTINUOUSLY;
							break;
						case TIMES:
								loopCount = Math.max(0,
										alarmPlayTimeInterval - 1);
							break;
						case ONLYONCE:
								loopCount = 0;
							break;
					}
					
					// Each pass checks the stop flag first and reopens the clip if the listener
					// closed it.
					if (clip != null) {
						boolean keepPlaying=true;
						while (keepPlaying) {
							synchronized (clipPlaying) {
								if(clipPlaying.get(alarmId)) break;
							}
							if (!clip.isOpen()) clip.open(audioIn);
							clip.loop(loopCount);
							// Under SECONDS, sleeping 5000 ms for a value of 5 and then setting
							// the flag ends the loop on the next check. INFINITE hits default and
							// does not wait, so the loop keeps checking the flag and calling loop
							// until stopAlsiteWAV sets it.
							switch (alarmPlayPolicy) {
								case SECONDS:
									Thread.sleep(alarmPlayTimeInterval);
									stopAlsiteWAV(alarmId);
									break;
								case TIMES:
								case ONLYONCE:
									// There is no break after this case, so control falls into
									// default, which only breaks; keepPlaying is already false, so
									// the loop ends after a single pass. The sleep is one clip
									// length for each play, in microseconds divided by 1000 to
									// give milliseconds.
									Thread.sleep(clip.getMicrosecondLength()/1000 * (loopCount + 1));
									keepPlaying=false;
								default:
									//do nothing
									break;
							}
						}
						// Flushing, stopping and closing release the line once the loop has ended.
						clip.flush();
						clip.stop();			
						clip.close();
					}
					
				} catch (InterruptedException e) {
					Logger.getLogger(getClass()).error("", e);
				} catch (UnsupportedAudioFileException e) {
					Logger.getLogger(getClass()).error("", e);
				} catch (LineUnavailableException e) {
					Logger.getLogger(getClass()).error("", e);
				} catch (IOException e) {
					Logger.getLogger(getClass()).error("", e);
				}
			}
		}.execute();
	}


	// Only ids that were started are marked; an unknown id is ignored rather than blocking a
	// future playAlsiteWAV.
	public static void stopAlsiteWAV(final int alarmId) {
		synchronized (clipPlaying) {
			if (clipPlaying.containsKey(alarmId))
				clipPlaying.put(alarmId, true);
		}
	}

    /**
     * 
     * @param node selected node to be found
     * @return image server node of selected node
     */
    public DefaultMutableTreeNode getImageServerNode(@NotNull final DefaultMutableTreeNode node) {
    	// Returns the top-level branch node above a node, for example the stored node for a folder
    	// nested anywhere under it. Device nodes delegate to their parent. Any user object other
    	// than a device, File or String gives null.
    	final Object userObject = node.getUserObject();
    	final TreeNode parent = node.getParent();
        
        if (userObject instanceof MineRioDevice)
            if (parent instanceof DefaultMutableTreeNode)
                return getImageServerNode((DefaultMutableTreeNode)parent);
            else
                return null;
        
        if (!(userObject instanceof File) && !(userObject instanceof String))
            return null;

        if (node == root)
            return node;
        // A node directly under root is the branch itself, so the recursion stops here.
        if (parent == root)
            return node;
        if ( parent == null)
            return null;

        return getImageServerNode((DefaultMutableTreeNode)parent);
    }


    // Each action resolves its node from the recorded press when clicked, not when the menu was
    // built.
    private void buildImageServerPopupMenu() throws IOException {
        final JMenuItem disconnect = new JMenuItem(DISCONNECT_IMAGE_SERVER);
        final JMenuItem disconnectAll = new JMenuItem(DISCONNECT_ALL);
        final JMenuItem removeImageServer = new JMenuItem(DELETE);
        final JMenuItem exportDatabase = new JMenuItem("Export Database");
        final JMenuItem properties = new JMenuItem(PROPERTIES);
        final JMenuItem exportJson = new JsonMenu(this, JsonOption.IMAGESERVER_EXPORT, autoDiscoverNetwork);

        disconnect.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null) {
                    new Worker() {
                        public void doInBackground() {
                            // Removing the connections runs on a Worker, off the event dispatch
                            // thread.
                            disconnectSelectedNode(selected);
                        }
                    }.execute();
                }
            }
        });

        disconnectAll.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
                if (vc != null) {
                    new Worker() {
                        public void doInBackground() {
                            vc.disconnect();
                        }
                    }.execute();
                }
            }
        });

        removeImageServer.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                // Always asks for confirmation before deleting.
                if (selected != null)
                    removeSelectedImageServer(selected, true, 0);
            }
        });

        properties.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                // Reloads the device from disk before the dialog edits it. Afterwards the camera
                // children are refreshed from the stored list; a null list leaves them unchanged.
                if (selected != null && selected.getUserObject() instanceof MineRioDevice) {
                    final MineRioDevice mineRioDevice = (MineRioDevice)selected.getUserObject();
                    refreshMineRioDevice(selected, mineRioDevice);
                    new JImageServerPropertiesDialog(getOwner(), mineRioDevice,
                            getTranscodeProfiles(), JSiteTree.this, selected).setVisible(true);
                    addCamerasToImageServer(EDT.create(selected), mineRioDevice.loadCameras());
                }
            }
        });

        // Export failures are logged only; exportDatabase reports a missing camera list itself.
        exportDatabase.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null && selected.getUserObject() instanceof MineRioDevice) {
                    final MineRioDevice mineRioDevice = (MineRioDevice)selected.getUserObject();
                    try {
                        JSiteTree.this.exportDatabase(mineRioDevice);
                    } catch (InvocationTargetException e) {
                        Logger.getLogger(getClass()).error("", e);
                    } catch (InterruptedException e) {
                        Logger.getLogger(getClass()).error("", e);
                    }
                }
            }
        });

        // Separators split routine actions from delete and properties.
        imageServerMenu = new JPopupMenu();
        imageServerMenu.add(disconnect);
        imageServerMenu.add(disconnectAll);
        imageServerMenu.add(exportJson);
        imageServerMenu.add(exportDatabase);
        imageServerMenu.addSeparator();
        imageServerMenu.add(removeImageServer);
        imageServerMenu.addSeparator();
        imageServerMenu.add(properties);
        imageServerMenu.addPopupMenuListener(clickedNodePopupListener);
    }


    private void buildCameraPopupMenu() {
        JMenuItem viewRefImage = new JMenuItem(VIEW_REF_IMAGE);
        JMenuItem disconnect = new JMenuItem(DISCONNECT_CAMERA);

        JMenuItem disconnectServer = new JMenuItem(DISCONNECT_IMAGE_SERVER);
        JMenuItem disconnectAll = new JMenuItem(DISCONNECT_ALL);

        // Disconnects only this camera's channel on the device, directly on the event dispatch
        // thread.
        disconnect.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent ev)
            {
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null) disconnectSelectedNode(selectedNode);
            }
        });

        disconnectServer.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent ev)
            {
                // A camera node's parent is the device node, so disconnecting the parent drops
                // every connection to that device.
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null) {
                    selectedNode = (DefaultMutableTreeNode) selectedNode.getParent();
                    disconnectSelectedNode(selectedNode);
                }
            }
        });

        disconnectAll.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent ev)
            {
                final JViewer vc = JSiteTree.this.controlSet==null?null:JSiteTree.this.controlSet.getViewerControl();
                if ( vc != null ) {
                    new Worker() {
                        @Override
                        public void doInBackground() {
                            vc.disconnect();
                        }
                    }.execute();
                }
            }
        });

        viewRefImage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                // The reference image needs a Camera whose parent node holds the MineRioDevice.
                // Images are looked up under that device's directory, in "ref_images".
                if (selectedNode != null && selectedNode.getUserObject() instanceof Camera ) {
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)selectedNode.getParent();
                    int chan = ((Camera)selectedNode.getUserObject()).getChannel();
                    MineRioDevice mineRioDevice=(MineRioDevice) parent.getUserObject();
                    String dirStr=mineRioDevice.getDirectory().getAbsolutePath()+System.getProperty("file.separator")+"ref_images";
                    String imTitle=((Camera)selectedNode.getUserObject()).getTitle();
                    displayRefImages(imTitle, dirStr, chan);
                }
            }
        });

        // Every item clears the press highlight through the shared popup listener.
        cameraMenu = new JPopupMenu();
        cameraMenu.add(viewRefImage);
        cameraMenu.add(disconnect);
        cameraMenu.add(disconnectServer);
        cameraMenu.add(disconnectAll);
        cameraMenu.addPopupMenuListener( clickedNodePopupListener );
    }


    // The target folder is the pressed folder, or the stored root when a branch was pressed. A
    // subfolder named after the sanitised address gets a decoder.xml that uses the address for
    // both name and address, and the folder is then refreshed.
    private void addNewDecoderPropertyAction()
    {
        DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
        if (selectedNode == null) return;
        File fileLocation;
        if (selectedNode.getUserObject() instanceof File) {
            fileLocation = (File)selectedNode.getUserObject();
        } else if (!hasImageServersRootDir()) {
            complainAboutInaccessibleSitesDirectory(""); //$NON-NLS-1$
            return;
        } else {
            fileLocation = getImageServersRootDir();
        }
        // Get a hostname or IP address from the user...
        final String ip = JOptionPane.showInputDialog(Components.getRootFrame(this), "Please enter the IP address or hostname of the decoder");
        // A null reply means the input dialog was cancelled.
        if ( ip == null ) {
            return;
        }
        // Create the folder with the matching name...
        final File folder = new File(fileLocation, IO.sanitise(ip));
        // mkdir creates one level and fails if the folder already exists, so an existing decoder
        // folder is never overwritten.
        if ( ! folder.mkdir() ) {
            JOptionPane.showMessageDialog(Components.getRootFrame(this), "Could not create "+folder);
            return;
        }
        // Add an XML file with the host...
        final File xmlFile = new File(folder, "decoder.xml");
        writeDecoderXml(ip, ip, xmlFile);

        // Refreshing reloads the new folder from disk, which turns it into a Decoder node.
        refreshTree(selectedNode.getUserObject() instanceof File ? selectedNode : storedImageServers);
    }


    // PrintWriter never throws IOException from write, so the catch handles only opening the file
    // and choosing the encoding; such a failure is rethrown unchecked.
    private static void writeDecoderXml(final String ip, final String friendlyName, final File xmlFile) {
        try {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8"));
            String encoding = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
            String content =
                "<mineRioDevice>\n"+
                "    <decoder>\n"+
                "        <friendlyName>"+escapeXml(friendlyName)+"</friendlyName>\n"+
                "        <address>"+escapeXml(ip)+"</address>\n"+
                "    </decoder>\n"+
                "</mineRioDevice>";
            String xml = encoding + content;
            try {
                writer.write(xml);
            } finally {
                writer.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(JSiteTree.class).error("", ex);
            throw new RuntimeException(ex);
        }
    }


    // Escapes user-entered text so it stays plain element content in the XML file.
    private static String escapeXml(final String text) {
        // For example, "A&B<1>" becomes "A&amp;B&lt;1&gt;". A null value stays null, and the
        // caller's concatenation then writes it as the text "null".
        if (text == null) {
            return null;
        }
        // '&' is replaced first; otherwise the '&' inside "&lt;" and "&gt;" would be escaped a
        // second time. Quotes are left as they are because the text goes only into element
        // content, never into attributes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }


    // The component order fixed here is the one mouseReleased reads by index; see the add calls
    // below.
    private void buildFolderPopupMenu()
    throws IOException
    {
        JMenuItem addSubFolder = new JMenuItem(Common.NEW_FOLDER);
        JMenuItem addImageServer = new JMenuItem(ADD_IMAGE_SERVER);
        JMenuItem quickAddImageServer = new JMenuItem(QUICK_ADD_IMAGE_SERVER);
        JMenuItem addNewDecoder = new JMenuItem(ADD_NEW_DECODER);
        JMenuItem removeFolder = new JMenuItem(DELETE);
        JMenuItem rename = new JMenuItem(RENAME);
        JMenuItem sort = new JMenuItem(SORT);

        JMenuItem exportJson = new JsonMenu(this, JsonOption.IMAGESERVER_EXPORT,autoDiscoverNetwork);

        // Starts unchecked; mouseReleased sets it from the hidden address file each time the menu
        // opens.
        JCheckBoxMenuItem showOnlyThisAddress = new JCheckBoxMenuItem("Show Only This Address", false);

        addImageServer.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent ev)
            {
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                try {
                    if (selectedNode != null) JSiteTree.this.addImageServerToSelectedNode(selectedNode);
                } catch (IOException ex) {
                    Logger.getLogger(JSiteTree.class).error("", ex); //$NON-NLS-1$
                    JOptionPane.showMessageDialog(JSiteTree.this.getOwner(),
                        UNABLE_TO_ADD_IMAGE_SERVER, ERROR, JOptionPane.ERROR_MESSAGE );
                }
            }
        });

        quickAddImageServer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                try {
                    // A null JSON object makes the quick add open its dialog instead of reading
                    // properties.
                    if (selectedNode != null) JSiteTree.this.quickAddImageServerToSelectedNode(selectedNode,null);
                } catch (IOException ex) {
                    Logger.getLogger(getClass()).error("", ex); //$NON-NLS-1$
                    JOptionPane.showMessageDialog(JSiteTree.this.getOwner(),
                        JSiteTree.UNABLE_TO_ADD_IMAGE_SERVER, ERROR, JOptionPane.ERROR_MESSAGE );
                }
            }
        });

        addNewDecoder.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent ev)
            {
                JSiteTree.this.addNewDecoderPropertyAction();
            }
        });

        addSubFolder.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev)
            {
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null) JSiteTree.this.addSubFolderToSelectedNode(selectedNode);
            }
        });

        removeFolder.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev)
            {
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null) JSiteTree.this.removeSelectedFolder(selectedNode);
            }
        });

        rename.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev)
            {
                JSiteTree.this.renameFolder();
            }
        });

        // Refreshing a folder rebuilds its children from disk, which puts them in the sorted order
        // of addStoredServers. The accelerator is only a hint; F5 itself is handled by
        // JSiteTreeKeyListener.
        sort.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev)
            {
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null) JSiteTree.this.refreshTree(selectedNode);
            }
        });
        sort.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

        showOnlyThisAddress.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev)
            {
                // The folder name here is an interface address, because addAutoDiscoveredServer
                // names the folders that way. Checking writes every other known address to the
                // hidden file, and unchecking deletes it. The full refresh restarts discovery,
                // which then skips hidden addresses.
                if (lastPressedNode.getUserObject() instanceof File) {
                    boolean value=((JCheckBoxMenuItem) ev.getSource()).isSelected();
                    String selectedNodeValue=((File) lastPressedNode.getUserObject()).getName();
                    if (value) {
                        hideAllTempAddressesExcept(selectedNodeValue);
                    } else {
                        clearHiddenAddressFile();
                    }
                    JSiteTree.this.refreshTreeFully();
                }
            }
        });

        // Items go in the order that mouseReleased expects by index; the separator takes index 4.
        this.folderMenu = new JPopupMenu();
        this.folderMenu.add(addImageServer);
        this.folderMenu.add(quickAddImageServer);
        this.folderMenu.add(addNewDecoder);
        this.folderMenu.add(exportJson);
        this.folderMenu.addSeparator();
        this.folderMenu.add(addSubFolder);
        this.folderMenu.add(removeFolder);
        this.folderMenu.add(rename);
        this.folderMenu.add(sort);
        this.folderMenu.add(showOnlyThisAddress);
        this.folderMenu.addPopupMenuListener( clickedNodePopupListener );
    }


    // Null is ignored, so the last real decoder stays current.
    private void setCurrentDecoder(Decoder d) {
        if (d != null) {
            _currentDecoder = d;
        }
    }


    private Decoder getCurrentDecoder() {
        return _currentDecoder;
    }


    // Actions for a decoder monitor: copy what it shows into the viewer, or apply a layout or
    // sequence to it.
    private void buildDecoderMonitorPopupMenu() {
        JMenuItem proxyMonitor = new JMenuItem(PROXY_MONITOR);
        this.applyToMonitor = new JMenuItem(APPLY_TO_MONITOR);
        this.applySeqToMonitor = new JMenuItem(APPLY_SEQ_TO_MONITOR);

        proxyMonitor.addActionListener(new ActionListener() {
            // Reads the first response line, splits it on a quote followed by a comma, and takes
            // the entries from offset to offset+segments-1. Each entry loses its quotes and yields
            // the value of every key=value pair, so "a=X,b=Y" adds X then Y. Any failure,
            // including a short response, gives null.
            private String[] getConnections(String urlStr, int offset, int segments) {
                try {
                    URL url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    String[] ips;
                    List<String> values = new ArrayList<String>();
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String response = br.readLine().trim();
                        String[] slaveips = response.split("\",");
                        if (slaveips != null && slaveips.length > 0) {
                            for (int i=0; i < segments; i++) {
                                String str = slaveips[offset+i].replace("\"","");
                                String[] ps = str.split(",");
                                for (String p : ps) {
                                    String[] cs = p.split("=");
                                    if (cs.length == 2) {
                                        values.add(cs[1]);
                                    }
                                }
                            }
                            ips = values.toArray(new String[0]);
                        } else {
                            ips = null;
                        }
                    br.close();
                    return ips;
                    }
                    catch (Exception ex) {
                        Logger.getLogger(getClass()).error("", ex); //$NON-NLS-1$
                        if (br != null) {
                            try {
                                br.close();
                            }
                            catch (IOException ioEx) {
                                Logger.getLogger(getClass()).error("", ioEx); //$NON-NLS-1$
                            }
                        }
                        connection.disconnect();
                        return null;
                    }
                }
                catch (MalformedURLException ex) {
                    Logger.getLogger(getClass()).error("", ex); //$NON-NLS-1$
                    return null;
                }
                catch (IOException ex) {
                    Logger.getLogger(getClass()).error("", ex); //$NON-NLS-1$
                    return null;
                }
            }

            // Splits the first response line on commas; the consumer picks the entry at the
            // monitor id minus one. Any failure gives null.
            private String[] getLayouts(String urlStr) {
                try {
                    URL url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String response = br.readLine().trim();
                        String[] layouts = response.split(",");
                        br.close();
                        return layouts;
                    }
                    catch (Exception ex) {
                        Logger.getLogger(getClass()).error("", ex); //$NON-NLS-1$
                        if (br != null) {
                            try {
                                br.close();
                            }
                            catch (IOException ioEx) {
                                Logger.getLogger(getClass()).error("", ioEx); //$NON-NLS-1$
                            }
                        }
                        connection.disconnect();
                        return null;
                    }
                } catch ( MalformedURLException ex ) {
                    Logger.getLogger(getClass()).error("", ex); //$NON-NLS-1$
                    return null;
                } catch ( IOException ex) {
                    Logger.getLogger(getClass()).error("", ex); //$NON-NLS-1$
                    return null;
                }
            }

            public void actionPerformed(ActionEvent e) {
                final DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        final JViewer vc = controlSet.getViewerControl();
                        if (vc != null) {
                            Monitor m = (Monitor) selectedNode;
                            Decoder d = (Decoder) m.getParent();
                            setCurrentDecoder(d);
                            int dSegs = getCurrentDecoder().getSegmentCount();
                            // Monitor ids start at 1. Monitor 2 on a decoder with 4 segments gives
                            // offset 4, so connection entries 4 to 7 are read.
                            int mId = m.getId() -1;
                            int offset = mId * dSegs;

                            String[] slaves, layouts;
                            if (getCurrentDecoder().isDecoderTypeEveda()) {
                                EvdaDecoderQueryParams ccg = new EvdaDecoderQueryParams(getCurrentDecoder());
                                ccg.setModel(m);
                                slaves = getConnections(ccg.getConnectionsCGI(), offset, dSegs);
                                layouts = getLayouts(ccg.getLayoutsCGI());
                            } else {
                                VanguardDecoderCgiCommandGenerator ccg = new VanguardDecoderCgiCommandGenerator(getCurrentDecoder());
                                ccg.setModel(m);
                                slaves = getConnections(ccg.getConnectionsCGI(), offset, dSegs);
                                layouts = getLayouts(ccg.getLayoutsCGI());
                            }
                            if (slaves != null && slaves.length > 0 && layouts != null && layouts.length > 0) {
                                // Monitor id 2 reads layouts[1]. The decoder's layout number is
                                // mapped to the closest observer layout, stored on the monitor and
                                // saved.
                                int decLayout = Integer.parseInt(layouts[m.getId()-1].trim());
                                Layout obsLayout = d.getObserverLayout(m.getId(), decLayout);
                                LayoutEnum le = LayoutEnum.fromName(obsLayout);
                                int mSegs = le.getSegmentCount();
                                // set monitor layout to best match layout in observer
                                m.setLayoutId(le.getIndex());
                                m.rebuildNode();
                                // now we have to possibly disconnect and
                                // reconnect the monitor
                                getCurrentDecoder().getMineRioDeviceDom().writeXmlFile();
                                // disconnect - just in case
                                vc.disconnect();
                                DefaultLayoutPlugin layoutPlugin = new DefaultLayoutPlugin(vc);
                                layoutPlugin.setLayout(le.getName());
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        // slaves holds address and camera pairs: [h1, c1, h2, c2]
                                        // puts camera c1 of h1 at position 1 and c2 of h2 at
                                        // position 2. k counts positions from 1, and positions
                                        // beyond the pairs stay empty.
                                        int j = 0;
                                        int k = 1;
                                        for (int i=0; i < mSegs; i++) {
                                            if (j < slaves.length) {
                                                vc.addConnection(ImageSources.fromHostProtocolAndCamera(Hosts.fromString(slaves[j]),
                                                        vc.getProtocol(),
                                                        Integer.parseInt(slaves[j+1])),
                                                        k++);
                                                j+=2;
                                            }
                                        }
                                        vc.live();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        // The monitor node is stored before the dialog opens, because the dialog runs in a later
        // event; the sequence is applied only when the dialog ends with OK.
        this.applySeqToMonitor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                JSiteTree.this.setDecoderMonitorNode(selectedNode);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        final JDecoderSequenceDialog jdsd = new JDecoderSequenceDialog(owner);
                        jdsd.setControlSet(controlSet);
                        jdsd.setVisible(true);
                        if (jdsd.isOk()) {
                            applySequenceToDecoderMonitor(getDecoderMonitorNode(), jdsd.getCameraMask(), jdsd.getDwellTime());
                        }
                    }
                });
            }
        });

        this.applyToMonitor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                applyObserverLayoutToDecoderMonitor(selectedNode);
            }
        });


        // The menu opens with a separator before its three items.
        this.decoderMonitorMenu = new JPopupMenu();
        decoderMonitorMenu.addSeparator();
        decoderMonitorMenu.add(proxyMonitor);
        decoderMonitorMenu.add(this.applyToMonitor);
        decoderMonitorMenu.add(this.applySeqToMonitor);
        decoderMonitorMenu.addPopupMenuListener(clickedNodePopupListener);
    }


    private void buildRootDecoderPopupMenu()
    {
        JMenuItem rename = new JMenuItem(RENAME);
        // Renames the decoder's folder to the name given, without sanitising it, and rewrites
        // decoder.xml with the decoder's URL and the new name. A failed rename throws an unchecked
        // exception, and refreshTree then reloads around the selection.
        rename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final String newName = JOptionPane.showInputDialog(Components.getRootFrame(JSiteTree.this),
                        "Enter the new name for this decoder.");
                if ( newName == null ) {
                    return;
                }
                Decoder decoder = (Decoder) getTreeNodeFromMousePress();
                File file = decoder.getMineRioDeviceDom().getXmlFile().getParentFile();
                File newFilename = new File(file.getParent(), newName);
                if ( ! file.renameTo(newFilename) ) {
                    throw new RuntimeException("Cannot rename "+file+" to "+newFilename);
                }
                // Create a new xml file...
                writeDecoderXml(decoder.getUrl(), newName, new File(newFilename, "decoder.xml"));
                refreshTree();
            }
        });

        JMenuItem removeFolder = new JMenuItem(DELETE);
        removeFolder.addActionListener(new ActionListener()
        {
            // setDecoder tells the model the newly set decoder changed on every call after the
            // first one.
            Decoder _decoder = null;

            private void setDecoder(Decoder d) {
                if (_decoder != null) {
                    _decoder = d;
                    model.get().nodeChanged(_decoder);
                } else {
                    _decoder = d;
                }
            }

            // Deletes decoder.xml and then its folder; the folder delete only succeeds if nothing
            // else is left in it. The node is taken out on the event dispatch thread whatever the
            // deletes return.
            public void actionPerformed(ActionEvent ev) {
                final DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null && selectedNode instanceof Decoder) {
                    Decoder d = (Decoder) selectedNode;
                    setDecoder(d);
                    File xmlFile = _decoder.getMineRioDeviceDom().getXmlFile();
                    File parentDir = xmlFile.getParentFile();
                    xmlFile.delete();
                    parentDir.delete();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            TreeNode parentNode = selectedNode.getParent();
                            // The index is read before removeFromParent, which clears the parent
                            // link; nodesWereRemoved needs both the index and the old parent.
                            int idx = selectedNode.getParent().getIndex(selectedNode);
                            final int[] childIndices = new int[] { idx };
                            final Object[] removedChildren = new Object[] { selectedNode };
                            selectedNode.removeFromParent();
                            // The tree model doesn't pick this up without some help!!
                            model.get().nodesWereRemoved(parentNode, childIndices, removedChildren);
                            repaint();
                        }
                    });
                }
            }

        });
        this.rootDecoderMenu = new JPopupMenu();
        this.rootDecoderMenu.add(rename);
        this.rootDecoderMenu.add(removeFolder);
        this.rootDecoderMenu.addPopupMenuListener(this.clickedNodePopupListener);
    }

    
        // These actions target the stored branch node directly, except sort, which uses the
        // pressed node.
        private void buildStoredImageServerPopupMenu() throws IOException {
        JMenuItem addSubFolder = new JMenuItem(Common.NEW_FOLDER);
        JMenuItem addImageServer = new JMenuItem(ADD_IMAGE_SERVER);
        JMenuItem quickAddImageServer = new JMenuItem(QUICK_ADD_IMAGE_SERVER);
        JMenuItem addNewDecoder = new JMenuItem(ADD_NEW_DECODER);
        JMenuItem sort = new JMenuItem(SORT);
        JMenuItem importJson = new JsonMenu(this, JsonOption.STOREDSITES_IMPORT, autoDiscoverNetwork);
        JMenuItem exportJson = new JsonMenu(this, JsonOption.STOREDSITES_EXPORT, autoDiscoverNetwork);
        
        addNewDecoder.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                addNewDecoderPropertyAction();
            }
        });

        addSubFolder.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                addSubFolderToSelectedNode(storedImageServers);
            }
        });
        addImageServer.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                try {
                    addImageServerToSelectedNode(storedImageServers);
                } catch (IOException ex) {
                    // Errors whose message starts with that text are shown to the user but not
                    // logged.
                    if (!ex.getMessage().startsWith("Could not create the directory")) {
                        Logger.getLogger(this.getClass()).error("", ex);
                    }
                    JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), ERROR, JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        quickAddImageServer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    quickAddImageServerToSelectedNode(storedImageServers, null);
                } catch (IOException ex) {
                    if (!ex.getMessage().startsWith("Could not create the directory")) {
                        Logger.getLogger(this.getClass()).error("", ex);
                    }
                    JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), ERROR, JOptionPane.ERROR_MESSAGE);
                }
             }
        });
        sort.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null) {
                    refreshTree(selected);
                }
            }
        });

        sort.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0));
        storedImageServerMenu = new JPopupMenu();
        storedImageServerMenu.add(addSubFolder);
        storedImageServerMenu.addSeparator();
        storedImageServerMenu.add(addImageServer);
        storedImageServerMenu.add(quickAddImageServer);
        storedImageServerMenu.add(addNewDecoder);
        storedImageServerMenu.addSeparator();
        storedImageServerMenu.add(importJson);
        storedImageServerMenu.add(exportJson);
        storedImageServerMenu.addSeparator();
        storedImageServerMenu.add(sort);
        storedImageServerMenu.addPopupMenuListener(clickedNodePopupListener);
    }


    // The export item uses the same option value as the stored branch menu; its target is decided
    // inside JsonMenu.
    private void buildTemporaryImageServerPopupMenu() throws IOException {
        JMenuItem exportJson = new JsonMenu(this,JsonOption.STOREDSITES_EXPORT, autoDiscoverNetwork);
        JMenuItem sort = new JMenuItem(SORT);
        sort.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null) {
                    refreshTree(selected);
                }
            }
        });

        sort.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0));

        temporaryImageServerMenu = new JPopupMenu();
        temporaryImageServerMenu.add(exportJson);
        temporaryImageServerMenu.addSeparator();
        temporaryImageServerMenu.add(sort);
        temporaryImageServerMenu.addPopupMenuListener(clickedNodePopupListener);
    }

    
    // Builds one command query per segment from the viewer's commands. Each is cut after its last
    // '/' and stripped of its seq= and cam= parameters. One command with more segments is copied
    // to every slot; otherwise each command fills segments/count slots, so 2 commands and 4
    // segments give two slots each. Slots left over when that division has a remainder stay null,
    // as do all slots when there are more commands than segments.
    private static String[] getCGICommands(JViewer jv, int segments) {
        ConnectionFactory[] cgiCommands = jv.getCgiCommandGenerator().getCgiCommands();
        String[] retCGICommands = new String[segments];
        int m;
        String AMP = "&";
        String CAM_TOKEN = "cam=";
        String SEQ_TOKEN = "seq=";
        if(cgiCommands.length == 1 && cgiCommands.length < segments){
            String s = ConnectionFactories.toString.f(cgiCommands[0]).substring(
            ConnectionFactories.toString.f(cgiCommands[0]).lastIndexOf('/') + 1);
            int seqIndex = s.indexOf(SEQ_TOKEN);
            int endSeqIndex = s.indexOf(AMP, seqIndex);
            String str = s;
            // For example, "view?cam=2&seq=1&res=hi" loses "seq=1&" to become "view?cam=2&res=hi",
            // and the cam step below leaves "view?res=hi".
            if(seqIndex != -1){
                // Cuts from the start of seq= to just past the next '&'. If seq= is the last
                // parameter, endSeqIndex is -1 and everything from seq= onward is dropped.
                str = s.substring(0,seqIndex) + (endSeqIndex == -1 ? "" : s.substring(endSeqIndex+1));
            }

            int camIndex = str.indexOf(CAM_TOKEN);
            int endCamIndex = str.indexOf(AMP, camIndex);
            if(camIndex != -1){
                str = str.substring(0,camIndex) + (endCamIndex == -1 ? "" : str.substring(endCamIndex+1));
            }
            for(int i = 0; i < retCGICommands.length; i++){
                retCGICommands[i] = str;
            }
        }
        else if(cgiCommands.length <= segments){
            int i = 0;
             m =segments/cgiCommands.length;
            for(ConnectionFactory cgi : cgiCommands){
                String s = ConnectionFactories.toString.f(cgi).substring(
                ConnectionFactories.toString.f(cgi).lastIndexOf('/') + 1);
                int seqIndex = s.indexOf(SEQ_TOKEN);
                int endSeqIndex = s.indexOf(AMP, seqIndex);
                String str = s;
                if(seqIndex != -1){
                    str = s.substring(0,seqIndex) + (endSeqIndex == -1 ? "" : s.substring(endSeqIndex+1));
                }
                int camIndex = str.indexOf(CAM_TOKEN);
                int endCamIndex = str.indexOf(AMP, camIndex);
                if(camIndex != -1){
                    str = str.substring(0,camIndex) + (endCamIndex == -1 ? "" : str.substring(endCamIndex+1));
                }
                for(int j = 0; j < m; j++){
                    retCGICommands[i++]=str;
                }
            }
        }
        return retCGICommands;
    }


    // Runs on its own thread. It needs a viewer with at least one connection and a Monitor node.
    // The monitor is set to a single layout, its one segment gets the viewer's connection with
    // dwell time and mask, the decoder file is saved, and the first generated command is sent with
    // a 10 second timeout.
    private void applySequenceToDecoderMonitor(DefaultMutableTreeNode selected, String sequence, int dwell){
         new Thread(new Runnable() {
            @Override
            public void run() {
                JViewer vc = controlSet.getViewerControl();
                if (vc == null || vc.getConnections().length == 0) {
                    return;
                }
                if (selected instanceof Monitor) {
                    Monitor m = (Monitor) selected;
                    Decoder decoder = (Decoder) m.getParent();
                    setCurrentDecoder(decoder);
                    if(getCurrentDecoder().isDecoderTypeEveda()){
                        EvdaDecoderQueryParams cgi = new EvdaDecoderQueryParams(getCurrentDecoder());
                        LayoutEnum le = LayoutEnum.fromName(Layout.SINGLE);
                        int segs = le.getSegmentCount();
                        String[] cgiCommands = getCGICommands(vc, segs);
                        m.setLayoutId(le.getIndex());
                        int layoutIndex = getCurrentDecoder().getLayoutIndex(m.getId(), le.name());  // default the added segment window to 1x1
                        m.setLayoutIndex(layoutIndex);
                        m.rebuildNode();
                        // After rebuildNode on a single layout, the first child is the only
                        // segment.
                        Segment s = (Segment) m.children().nextElement();
                        int id = s.getSegmentId();
                        cgi.setModel(s);
                        for(ViewerConnection conn : vc.getConnectionAtPosition(id)){
                            s.setAddress(conn.getHost(), conn.getProtocol());
                            s.setChannel(conn.getCamera());
                            s.setDwellTime(dwell);
                            s.setSequenceMask(sequence);
                            // The channel is set to 1 last, so the stored channel ends as 1
                            // whatever camera was copied.
                            s.setChannel(1);
                        }
                        getCurrentDecoder().getMineRioDeviceDom().writeXmlFile();
                        cgi.setCgiConnectionSource(DecoderCgiCommandGenerator.DecoderConfigurationSource.PROPERTY_SHEET);
                        // The viewer state decides whether the live or the replay command list is
                        // handed to the generator.
                        if (vc.getState().equals(State.LIVE)) {
                            cgi.setLive(true);
                            cgi.setLiveCgis(cgiCommands);
                        } else{
                            cgi.setLive(false);
                            cgi.setReplayCgis(cgiCommands);
                        }
                        String[] cgiCommand = cgi.getCgiCommand();
                        // Only the first command is sent, and nothing is sent when it is null.
                        if(cgiCommand[0] != null){
                            try {
                                URL url = new URL(cgiCommand[0]);
                                HttpTask ht = new HttpTask(ConnectionFactories.fromURL(url), 10000);
                                try {
                                    httpManager.isSuccessful(Arrays.asList(ht));
                                } catch (InterruptedException e) {
                                    Logger.getLogger(getClass()).error("", e);
                                }
                            }catch (MalformedURLException e) {
                                Logger.getLogger(getClass()).error("", e);
                            }
                        }
                    }else {
                        VanguardDecoderCgiCommandGenerator cgi = new VanguardDecoderCgiCommandGenerator(getCurrentDecoder()) ;
                        LayoutEnum le = LayoutEnum.fromName(Layout.SINGLE);
                        int segs = le.getSegmentCount();
                        String[] cgiCommands = getCGICommands(vc, segs);
                        m.setLayoutId(le.getIndex());
                        int layoutIndex = getCurrentDecoder().getLayoutIndex(m.getId(), le.name());  // default the added segment window to 1x1
                        m.setLayoutIndex(layoutIndex);
                        m.rebuildNode();
                        Segment s = (Segment) m.children().nextElement();
                        int id = s.getSegmentId();
                        cgi.setModel(s);
                        for(ViewerConnection conn : vc.getConnectionAtPosition(id)){
                            s.setAddress(conn.getHost(), conn.getProtocol());
                            s.setChannel(conn.getCamera());
                            s.setDwellTime(dwell);
                            s.setSequenceMask(sequence);
                            s.setChannel(1);
                        }
                        getCurrentDecoder().getMineRioDeviceDom().writeXmlFile();
                        cgi.setCgiConnectionSource(DecoderCgiCommandGenerator.DecoderConfigurationSource.PROPERTY_SHEET);
                        if (vc.getState().equals(State.LIVE)) {
                            cgi.setLive(true);
                            cgi.setLiveCgis(cgiCommands);
                        } else{
                            cgi.setLive(false);
                            cgi.setReplayCgis(cgiCommands);
                        }
                       String[] cgiCommand = cgi.getCgiCommand();
                        if (cgiCommand[0] != null) {
                            try {
                                URL url = new URL(cgiCommand[0]);
                                HttpTask ht = new HttpTask(ConnectionFactories.fromURL(url), 10000);
                                try {
                                    httpManager.isSuccessful (Arrays.asList(ht));
                                } catch (InterruptedException e) {
                                    Logger.getLogger(getClass()).error("", e);
                                }
                            }catch (MalformedURLException e) {
                                Logger.getLogger(getClass()).error("", e);
                            }
                        }
                    }
                }
                // The tree is redrawn on the event dispatch thread once the background work ends.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }
        }).start();
    }


    /** Apply the observer layout to a decoder monitor. */
    public void applyObserverLayoutToDecoderMonitor(final DefaultMutableTreeNode selected) {
        // Runs on its own thread. It copies the viewer's current layout and each position's
        // connection onto the decoder monitor, saves the decoder file and sends the first
        // generated command with a 10 second timeout. A layout the decoder cannot show stops with
        // an error dialog.
        new Thread(new Runnable() {
            // The same stripping and slot filling as the static getCGICommands, kept as a copy
            // inside this task.
            private String[] getCGICommands(JViewer jv, int segments) {
                ConnectionFactory[] cgiCommands = jv.getCgiCommandGenerator().getCgiCommands();
                String[] retCGICommands = new String[segments];
                int m;
                String ampersand = "&";
                String canEquals = "cam=";
                String seqEquals = "seq=";
                if(cgiCommands.length == 1 && cgiCommands.length < segments){
                    String s = ConnectionFactories.toString.f(cgiCommands[0]).substring(
                    ConnectionFactories.toString.f(cgiCommands[0]).lastIndexOf('/') + 1);
                    int seqIndex = s.indexOf(seqEquals);
                    int endSeqIndex = s.indexOf(ampersand, seqIndex);
                    String str = s;
                    if(seqIndex != -1){
                        str = s.substring(0,seqIndex) + (endSeqIndex == -1 ? "" : s.substring(endSeqIndex+1));
                    }
        
                    int camIndex = str.indexOf(canEquals);
                    int endCamIndex = str.indexOf(ampersand, camIndex);
                    if(camIndex != -1){
                        str = str.substring(0,camIndex) + (endCamIndex == -1 ? "" : str.substring(endCamIndex+1));
                    }
                    for(int i = 0; i < retCGICommands.length; i++){
                        retCGICommands[i] = str;
                    }
                }
                else if(cgiCommands.length <= segments){
                    int i = 0;
                     m =segments/cgiCommands.length;
                    for(ConnectionFactory cgi : cgiCommands){
                        String s = ConnectionFactories.toString.f(cgi).substring(
                        ConnectionFactories.toString.f(cgi).lastIndexOf('/') + 1);
                        int seqIndex = s.indexOf(seqEquals);
                        int endSeqIndex = s.indexOf(ampersand, seqIndex);
                        String str = s;
                        if(seqIndex != -1){
                            str = s.substring(0,seqIndex) + (endSeqIndex == -1 ? "" : s.substring(endSeqIndex+1));
                        }
        
                        int camIndex = str.indexOf(canEquals);
                        int endCamIndex = str.indexOf(ampersand, camIndex);
                        if(camIndex != -1){
                            str = str.substring(0,camIndex) + (endCamIndex == -1 ? "" : str.substring(endCamIndex+1));
                        }
        
                        for(int j = 0; j < m; j++){
                            retCGICommands[i++]=str;
                        }
                    }
                }
                return retCGICommands;
            }

            @Override
            public void run() {
                JViewer vc = controlSet.getViewerControl();
                if (vc == null || vc.getConnections().length == 0) {
                    return;
                }
                if (selected instanceof Monitor) {
                    Monitor m = (Monitor) selected;
                    Decoder decoder = (Decoder) m.getParent();
                    setCurrentDecoder(decoder);
                    if(getCurrentDecoder().isDecoderTypeEveda()){
                        EvdaDecoderQueryParams cgi = new EvdaDecoderQueryParams(getCurrentDecoder());
                        // The decoder layout is derived from the layout the viewer is showing now.
                        Layout layout = vc.getLayoutPlugin().getLayout();
                        LayoutEnum le = LayoutEnum.fromName(layout);
                        int segs = le.getSegmentCount();
                        String[] cgiCommands = getCGICommands(vc, segs);
                        cgi.setModel(m);
                        m.setLayoutId(le.getIndex());
                        
                        int layoutIndex = getCurrentDecoder().getLayoutIndex(m.getId(),le.name());
                        if (layoutIndex == -1) {
                            JOptionPane.showMessageDialog(null, LAYOUT_NOT_SUPPORTED_ON_DECODER, "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        m.setLayoutIndex(layoutIndex); 
                        m.rebuildNode();
                        // Each segment takes the connection at the viewer position equal to its
                        // segment id.
                        Enumeration<?> segments = m.children();
                        while (segments.hasMoreElements()) {
                            Segment s = (Segment) segments.nextElement();
                            int id = s.getSegmentId();
                            for(ViewerConnection conn : vc.getConnectionAtPosition(id)){
                                s.setAddress(conn.getHost(), conn.getProtocol());
                                s.setChannel(conn.getCamera());
                            }
                        }

                        getCurrentDecoder().getMineRioDeviceDom().writeXmlFile();
                        cgi.setCgiConnectionSource(DecoderCgiCommandGenerator.DecoderConfigurationSource.OBSERVER_LAYOUT);
                        if (vc.getState().equals(State.LIVE)) {
                            cgi.setLive(true);
                            cgi.setLiveCgis(cgiCommands);
                        } else{
                            cgi.setLive(false);
                            cgi.setReplayCgis(cgiCommands);
                        }
                        String[] cgiCommand = cgi.getCgiCommand();
                        if (cgiCommand[0] != null) {
                            try {
                                URL url = new URL(cgiCommand[0]);
                                HttpTask ht = new HttpTask(ConnectionFactories.fromURL(url), 10000);
                                try {
                                    httpManager.isSuccessful (Arrays.asList(ht));
                                } catch (InterruptedException e) {
                                    Logger.getLogger(getClass()).error("", e);
                                }
                            }catch (MalformedURLException e) {
                                Logger.getLogger(getClass()).error("", e);
                            }
                        }
                    }else {
                        VanguardDecoderCgiCommandGenerator cgi = new VanguardDecoderCgiCommandGenerator(getCurrentDecoder());
                        Layout layout = vc.getLayoutPlugin().getLayout();
                        LayoutEnum le = LayoutEnum.fromName(layout);
                        int segs = le.getSegmentCount();
                        String[] cgiCommands = getCGICommands(vc, segs);
                       
                        int layoutIndex = getCurrentDecoder().getLayoutIndex(m.getId(), le.name());
                        if (layoutIndex == -1) {
                            JOptionPane.showMessageDialog(null, LAYOUT_NOT_SUPPORTED_ON_DECODER, "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        m.setLayoutId(le.getIndex());                      
                        m.setLayoutIndex(layoutIndex); 
                        m.rebuildNode();
                        Enumeration<?> segments = m.children();
                        while (segments.hasMoreElements()) {
                            Segment s = (Segment) segments.nextElement();
                            int id = s.getSegmentId();
                             for(ViewerConnection conn : vc.getConnectionAtPosition(id)){
                                s.setAddress(conn.getHost(), conn.getProtocol());
                                s.setChannel(conn.getCamera());
                             }
                        }

                        getCurrentDecoder().getMineRioDeviceDom().writeXmlFile();
                        // This generator is given the whole decoder plus the monitor, whereas the
                        // other branch gets the monitor alone.
                        cgi.setModel(getCurrentDecoder());
                        cgi.setMonitor(m);
                        cgi.setCgiConnectionSource(DecoderCgiCommandGenerator.DecoderConfigurationSource.OBSERVER_LAYOUT);
                        if (vc.getState().equals(State.LIVE)) {
                            cgi.setLive(true);
                            cgi.setLiveCgis(cgiCommands);
                        } else{
                            cgi.setLive(false);
                            cgi.setReplayCgis(cgiCommands);
                        }

                        String[] cgiCommand = cgi.getCgiCommand();
                        if (cgiCommand != null && cgiCommand[0] != null) {
                            try {
                                URL url = new URL(cgiCommand[0]);
                                HttpTask ht = new HttpTask(ConnectionFactories.fromURL(url), 10000);
                                httpManager.isSuccessful (Arrays.asList(ht));
                            } catch (InterruptedException e) {
                                Logger.getLogger(getClass()).error("", e);
                            } catch(MalformedURLException e) {
                                Logger.getLogger(getClass()).error("", e);
                            }
                        }
                    }
                }
                
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }
        }).start();
    }


    // DragSource.getDefaultDragSource throws HeadlessException without a display, so drag and drop
    // is skipped in headless mode.
    private void initialiseDragAndDrop() {
        if(GraphicsEnvironment.isHeadless()) {
            return;
        }
        
        // Get the default DragSource.
        dragSource = DragSource.getDefaultDragSource();

        // Create a new DragGestureRecognizer for this source.
        dragSource.createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_COPY_OR_MOVE, new DragGestureHandler());

        // The DropTarget registers itself on the tree, so no reference needs to be kept.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE,
                new DropTargetHandler(), true);
    }



    // Null before the first press, or when the press was not on a row.
    @Nullable
    private DefaultMutableTreeNode getTreeNodeFromMousePress() {
        return mousePressEvent == null ? null : getTreeNodeForLocation(mousePressEvent.getX(), mousePressEvent.getY());
    }



    @Nullable
    private DefaultMutableTreeNode getTreeNodeForLocation(int x, int y) {
        final TreePath path = getPathForLocation(x, y);
        if (path != null) {
            return (DefaultMutableTreeNode) path.getLastPathComponent();
        }
        return null;
    }


    // A null name, from a cancelled prompt, makes nothing. The folder is sanitised and made under
    // the pressed folder or the stored root. Names containing dbexport, and any folder added to
    // the temporary branch, go under the temporary device directory instead. An existing folder is
    // reused because the result of mkdir is ignored.
    private DefaultMutableTreeNode addSubFolderToSelectedNode(DefaultMutableTreeNode selected, String folderName) {
        if (folderName != null) {
            folderName = IO.sanitise(folderName);

            File parent;
            if (selected.getUserObject() instanceof File) {
                parent = (File) selected.getUserObject();
            } else if (hasImageServersRootDir()) {
                parent = getImageServersRootDir();
            } else {
                complainAboutInaccessibleSitesDirectory("");
                return null;
            }

            // For example, "DBExport" lower-cases to "dbexport", so it is placed in the temporary
            // device directory whatever node was passed.
            parent = new File(folderName.toLowerCase(Locale.ENGLISH).contains("dbexport") || selected == getTemporaryImageServers() ?
                             MineRioDeviceDefaults.getTempMineRioDeviceDir() : parent, folderName);
            parent.mkdir();
            // Marked for deletion at exit; File.deleteOnExit can only remove a directory that is
            // empty by then.
            if (folderName.toLowerCase(Locale.ENGLISH).contains("dbexport") || folderName.toLowerCase(Locale.ENGLISH).contains("dev_address") || folderName.toLowerCase(Locale.ENGLISH).contains("zero_conf_address")) {
                parent.deleteOnExit();
            }
            DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(parent);
            selected.add(folderNode);
            model.get().nodeStructureChanged(selected);
            scrollPathToVisible(new TreePath(folderNode.getPath()));
            return folderNode;
        }
        return null;
    }


    private void addSubFolderToSelectedNode(DefaultMutableTreeNode selected) {
        String folderName = JOptionPane.showInputDialog(getOwner(), ENTER_FOLDER_NAME);
        addSubFolderToSelectedNode(selected, folderName);
    }


    // The node is removed only after the folder is deleted; on failure the user sees the error and
    // the node stays.
    private void removeSelectedFolder(DefaultMutableTreeNode selected) {
        if (deleteFileAndHandleErrors((File) selected.getUserObject())) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
            parent.remove(selected);
            model.get().nodeStructureChanged(parent);
        }
    }


    // The on-top flag is applied only when the dialog is first created.
    public JRefViewDialog getRefViewDialog() {
        if (_jRefViewDialog == null) {
            _jRefViewDialog = new JRefViewDialog(getOwner(), this);
            _jRefViewDialog.setOnTop(_isRefImOnTop);
            _jRefViewDialog.setControlSet(controlSet);
        }
        return _jRefViewDialog;
    }


    public TranscodeProfiles getTranscodeProfiles() {
        return _transcodeProfiles;
    }


    // Copies the entries into the existing map rather than swapping it, so holders of
    // getTranscodeProfiles see the change. Null is rejected.
    public void setTranscodeProfiles(TranscodeProfiles profiles) {
        if (profiles == null) {
            throw new NullPointerException("profiles == null");
        }
        _transcodeProfiles.clear();
        for (String name : profiles.keySet()) {
            _transcodeProfiles.put(name, profiles.get(name));
        }
    }


    // Runs on the event dispatch thread and applies the stored bounds every time the dialog is
    // shown.
    private void displayRefImages(final String title, final String dir, final int chan) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JSiteTree.this.getRefViewDialog().setReferenceImages(title, dir, chan);
                JSiteTree.this.getRefViewDialog().setBounds(_refImX, _refImY, _refImWidth, _refImHeight);
                JSiteTree.this.getRefViewDialog().setVisible(true);
            }
        });
    }


    // Moves the pressed folder to the sanitised new name, points the node at the new path and
    // reloads its children from disk. refreshTree then rebuilds the folder again in the
    // background, even when the prompt was cancelled.
    private void renameFolder() {
        DefaultMutableTreeNode folderNode = getTreeNodeFromMousePress();
        File folder = (File) folderNode.getUserObject();
        String folderName = JOptionPane.showInputDialog(getOwner(), ENTER_FOLDER_NAME, folder.getName());
        if (folderName != null) {
            File temp = new File(folder.getParentFile(), IO.sanitise(folderName));
            try {
                IO.moveFile(folder, temp);
            } catch (IOException e) {
                Logger.getLogger(getClass()).error("", e);
            }
            folder = temp;
            folderNode.setUserObject(folder);
            folderNode.removeAllChildren();
            try {
                addStoredServers(folderNode, folder);
            } catch(IOException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
            model.get().nodeChanged(folderNode);
        }
        refreshTree(folderNode);
    }


    // Used by exportDatabase. The folder is named after the camera title; with no title it uses
    // the dev address when the parent folder's name contains dev_address, or the zero config
    // address otherwise. The folder and its file are marked for deletion at exit.
    private void addImageServerToSelectedNode(DefaultMutableTreeNode selected, Camera camera) throws IOException {
        File parentFolder;
        if (selected.getUserObject() instanceof File) {
            parentFolder = (File) selected.getUserObject();
        } else if (hasImageServersRootDir()) {
            parentFolder = getImageServersRootDir();
        } else {
            complainAboutInaccessibleSitesDirectory("");
            return;
        }

        File imageServerFolder = new File(parentFolder, !camera.getTitle().isEmpty() ? camera.getTitle() : parentFolder.getName().contains("dev_address") ? camera.getDev_address() : camera.getZero_Config_address());
        imageServerFolder.mkdir();

        imageServerFolder.deleteOnExit();

        // siteinfo.ini
        File siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
        siteinfoIni.deleteOnExit();
        MineRioDevice mineRioDevice = new MineRioDevice(siteinfoIni, true);
        mineRioDevice.setAddress(parentFolder.getName().contains("dev_address") ? camera.getDev_address() : camera.getZero_Config_address());
        mineRioDevice.setName(camera.getTitle().isEmpty() ? (parentFolder.getName().contains("dev_address") ? camera.getDev_address() : camera.getZero_Config_address()) : camera.getTitle());

        if (!mineRioDevice.getAddress().getInetAddressIfKnown().map(getHostAddress).orSome("").equals("0.0.0.0")) {
            mineRioDevice.save();
            siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
            mineRioDevice = new MineRioDevice(siteinfoIni);
            DefaultMutableTreeNode imageServerNode = new DefaultMutableTreeNode(mineRioDevice);
            insertImageServerInto(imageServerNode, selected, false);
        }
    }


    // Creates a folder with a temporary numeric name and lets the properties dialog fill in the
    // device. Afterwards the device is either discarded or moved to a folder named after it and
    // inserted under the selected node.
    private void addImageServerToSelectedNode(DefaultMutableTreeNode selected) throws IOException {
        File parentFolder;
        if (selected.getUserObject() instanceof File) {
            parentFolder = (File) selected.getUserObject();
        } else if (hasImageServersRootDir()) {
            parentFolder = getImageServersRootDir();
        } else {
            complainAboutInaccessibleSitesDirectory("");
            return;
        }

        File imageServerFolder = new File(parentFolder, String.valueOf(MineRioDeviceDefaults.getNextTempValue()));
        imageServerFolder.mkdir();

        // siteinfo.ini
        File siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
        MineRioDevice mineRioDevice = new MineRioDevice(siteinfoIni, true);
        new JImageServerPropertiesDialog(getOwner(), mineRioDevice, _transcodeProfiles, this, selected).setVisible(true);

        DefaultMutableTreeNode existingNode;
        boolean okayToAdd = true;
        if ((existingNode = getImageServerNodeFromAddress(mineRioDevice.getAddress(), root)) != null) {
            DefaultMutableTreeNode existingParentNode = (DefaultMutableTreeNode) existingNode.getParent();
            // A duplicate address is refused only when it is already in this same folder; the same
            // address may exist elsewhere in the tree.
            if (existingParentNode.equals(selected)) {
                okayToAdd = false;
            }
        }
        if(!okayToAdd) {
            TreePath path = new TreePath(existingNode.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
            JOptionPane.showMessageDialog(getOwner(), Common.TEMP_SERVER_ALREADY_EXISTS);
            mineRioDevice.setName("");
        }
        // An empty name, including the one set just above for a duplicate, removes the temporary
        // file and folder.
        if (mineRioDevice.getName().isEmpty()) {
            siteinfoIni.delete();
            imageServerFolder.delete();
        } else {
            File temp = new File(parentFolder, mineRioDevice.getName());
            IO.moveFile(imageServerFolder, temp);
            imageServerFolder = temp;
            siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
            // The device is loaded again from the moved folder, because the earlier instance still
            // refers to the temporary folder.
            mineRioDevice = new MineRioDevice(siteinfoIni);
            DefaultMutableTreeNode imageServerNode = new DefaultMutableTreeNode(mineRioDevice);
            insertImageServerInto(imageServerNode, selected, true);
        }
    }


    private void quickAddImageServerToSelectedNode(DefaultMutableTreeNode selected) throws IOException {
        File parentFolder;
        if (selected.getUserObject() instanceof File) {
            parentFolder = (File) selected.getUserObject();
        } else if (hasImageServersRootDir()) {
            parentFolder = getImageServersRootDir();
        } else {
            complainAboutInaccessibleSitesDirectory("");
            return;
        }

        File imageServerFolder = new File(parentFolder, String.valueOf(MineRioDeviceDefaults.getNextTempValue()));
        imageServerFolder.mkdir();

        // siteinfo.ini
        File siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
        MineRioDevice mineRioDevice = new MineRioDevice(siteinfoIni, true);
        new QuickImageServerPropertiesDialog(getOwner(), mineRioDevice, this).setVisible(true);

        DefaultMutableTreeNode existingNode;
        if((existingNode = getImageServerNodeFromAddress(mineRioDevice.getAddress(), root)) != null) {
            TreePath path = new TreePath(existingNode.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
            JOptionPane.showMessageDialog(getOwner(), Common.TEMP_SERVER_ALREADY_EXISTS);
            mineRioDevice.setName("");
        }
        if (mineRioDevice.getName().isEmpty()) {
            siteinfoIni.delete();
            imageServerFolder.delete();
        } else {
            File temp = new File(parentFolder, mineRioDevice.getName());
            IO.moveFile(imageServerFolder, temp);
            imageServerFolder = temp;
            siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
            mineRioDevice = new MineRioDevice(siteinfoIni);
            DefaultMutableTreeNode imageServerNode = new DefaultMutableTreeNode(mineRioDevice);
            insertImageServerInto(imageServerNode, selected, true);
        }
    }


    // With JSON, the properties are applied and saved without a dialog. Unlike
    // addImageServerToSelectedNode, a matching address anywhere in the tree is refused.
    private void quickAddImageServerToSelectedNode(DefaultMutableTreeNode selected, JSONObject jsonObject) throws IOException {
        File parentFolder;
        if (selected.getUserObject() instanceof File) {
            parentFolder = (File) selected.getUserObject();
        } else if (hasImageServersRootDir()) {
            parentFolder = getImageServersRootDir();
        } else {
            complainAboutInaccessibleSitesDirectory("");
            return;
        }

        File imageServerFolder = new File(parentFolder, String.valueOf(MineRioDeviceDefaults.getNextTempValue()));
        imageServerFolder.mkdir();

        // siteinfo.ini
        File siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
        MineRioDevice mineRioDevice = new MineRioDevice(siteinfoIni, true);

        if(null != jsonObject) {
            setMineRioDeviceProperty(mineRioDevice, jsonObject);
            mineRioDevice.save();
        } else {
            new QuickImageServerPropertiesDialog(getOwner(), mineRioDevice, this).setVisible(true);
        }

        DefaultMutableTreeNode existingNode;
        if((existingNode = getImageServerNodeFromAddress(mineRioDevice.getAddress(), root)) != null) {
            TreePath path = new TreePath(existingNode.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
            JOptionPane.showMessageDialog(getOwner(), Common.TEMP_SERVER_ALREADY_EXISTS);
            mineRioDevice.setName("");
        }

        if (mineRioDevice.getName().isEmpty()) {
            siteinfoIni.delete();
            imageServerFolder.delete();
        } else {
            File temp = new File(parentFolder, mineRioDevice.getName());
            IO.moveFile(imageServerFolder, temp);
            imageServerFolder = temp;
            siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
            mineRioDevice = new MineRioDevice(siteinfoIni);
            DefaultMutableTreeNode imageServerNode = new DefaultMutableTreeNode(mineRioDevice);
            insertImageServerInto(imageServerNode, selected, true);
        }
    }


    // After confirmation, a Worker drops the viewer's connections to the device; the file and tree
    // changes are then posted to the event dispatch thread. When removal empties a branch other
    // than the stored one, the branch node is removed from root.
    private void removeSelectedImageServer(final DefaultMutableTreeNode selected, boolean promptUserToDeleteNode, final int counter) {
        final int confirmation = promptUserToDeleteNode ? JOptionPane.showConfirmDialog(getOwner(), CONFIRM_DELETE_IMAGE_SERVER, ARE_YOU_SURE, JOptionPane.YES_NO_OPTION) : JOptionPane.YES_OPTION;
        final JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
        // Read before any change, so row 0 can be expanded again after root's structure is
        // reloaded.
        final boolean rootExpanded = isExpanded(0);
        if (confirmation == JOptionPane.YES_OPTION) {
            new Worker() {
                @Override
                public void doInBackground() {
                    MineRioDevice mineRioDevice = (MineRioDevice) selected.getUserObject();
                    vc.beginUpdate();
                    vc.removeAllConnectionsTo(mineRioDevice.getAddress());
                    vc.endUpdate();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            File imageServerFolder = mineRioDevice.getDirectory();
                            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
                            DefaultMutableTreeNode imageServers = getImageServerNode(selected);
                            final int count = counter;
                            // A device in the temporary branch, whether directly or in an
                            // interface folder, loses only its siteinfo.ini; a stored device loses
                            // its whole folder.
                            if (deleteFileAndHandleErrors(imageServers != null && parent != null && (parent == imageServers || getImageServerNode(parent) == getTemporaryImageServers()) && imageServers == getTemporaryImageServers() ? mineRioDevice.getIniFile() : imageServerFolder)) {
                                if (parent != null) {
                                    parent.remove(selected);
                                }
                                model.get().nodeStructureChanged(parent);
                                // When the temporary branch becomes empty, its field is cleared so
                                // the next getter builds a fresh one.
                                if (imageServers != null && parent == imageServers && imageServers.getChildCount() == 0) {
                                    if (getTemporaryImageServers() == imageServers) {
                                        setTemporaryImageServers(null);
                                    }
                                    if (!storedImageServers.equals(imageServers)) // cannot delete stored servers folder
                                    {
                                        root.remove(imageServers);
                                        model.get().nodeStructureChanged(root);
                                        if (rootExpanded) {
                                            expandRow(0);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }.execute();
        }
    }


    // A file that does not exist counts as deleted. Otherwise failures are logged and shown, and
    // false is returned.
    private boolean deleteFileAndHandleErrors(File file) {
        if (!file.exists()) {
            return true;
        }
        try {
            IO.deleteFile(file);
            return true;
        } catch (IOException e) {
            Logger.getLogger(getClass()).error("", e);
            JOptionPane.showMessageDialog(getOwner(), e.getMessage());
            return false;
        }
    }


    // A device node drops every connection to its address; a camera node drops only that channel.
    private void disconnectSelectedNode(DefaultMutableTreeNode selected) {
        JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
        if (vc != null && selected != null) {
            if (selected.getUserObject() instanceof MineRioDevice) {
                MineRioDevice mineRioDevice = (MineRioDevice) selected.getUserObject();
                vc.beginUpdate();
                vc.removeAllConnectionsTo(mineRioDevice.getAddress());
                vc.endUpdate();
            }
            else if (selected.getUserObject() instanceof Camera) {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
                // A camera node's parent is expected to hold the MineRioDevice whose address,
                // together with the camera's channel, selects the connections to drop.
                MineRioDevice mineRioDevice = (MineRioDevice) parent.getUserObject();
                Camera camera = (Camera) selected.getUserObject();
                vc.beginUpdate();
                vc.removeAllConnectionsTo(mineRioDevice.getAddress(),  camera.getChannel());
                vc.endUpdate();
            }
        }
    }


    // Copies the device's settings into the HostData of its address. Credentials and ArcId are
    // kept when already set. Settings marked AUTO_DETECT are resolved by a blocking HTTP probe, so
    // this must run off the event dispatch thread.
    @OffEdt
    public void addImageServerPropertiesToHostData(MineRioDevice is) {
        if (is != null) {
            HostData imageServerHd = is.getAddress().getHostData();
            if (imageServerHd.getUsername() == null) {
                imageServerHd.setUsername(is.getUserID());
            }
            if (imageServerHd.getPassword() == null) {
                imageServerHd.setPassword(is.getPassword().toCharArray());
            }
            if (imageServerHd.getHostProperty("HostData.ArcId") == null) // if ArcId already set, using it instead of device's site ID
            {
                imageServerHd.setHostProperty("HostData.ArcId", is.getSiteID());
            }
            if (!is.getName().isEmpty()) {
                imageServerHd.setHostName(is.getName());
            } else {
                // Iterates an Option, so the loop runs once when the address is resolved and not
                // at all otherwise.
                for (InetAddress address : is.getAddress().getInetAddressIfKnown()) {
                    imageServerHd.setHostName(address.getHostAddress());
                }
            }
            // The append string is reset from the device first, so calling this again does not add
            // the dbproxy suffix twice.
            imageServerHd.setUniversalAppendString(is.getAppendAlways());
            // A one-element array lets the anonymous callback report its result.
            final boolean[] isSQLEnabled = new boolean[]{false};
            if ((is.getDBProxy() == SiteInfo.SystemConfigMethod.AUTO_DETECT) ||
                (is.getTelemetry() == SiteInfo.SystemConfigMethod.AUTO_DETECT) ||
                (is.getDatabaseLookupOption() == SiteInfo.SystemConfigMethod.AUTO_DETECT) ||
                (is.getSeparateConnectionPerSegment() == SiteInfo.SystemConfigMethod.AUTO_DETECT)) {
                try {
                    GetTask task = new GetVideoProxyTask(controlSet.getViewerControl().getProtocol(), is.getAddress(), controlSet.getViewerControl().getConnectionTimeout(), is.getAddress().getHostData()) {
                        public void onSuccessfulConnection(Connection c) {
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                                try {
                                    String line;
                                    while ((line = br.readLine()) != null) {
                                        // The first line equal to "1" marks SQL as available and
                                        // stops reading; the finally block still closes the
                                        // reader.
                                        if (line.trim().equals("1")) {
                                            isSQLEnabled[0] = true;
                                            return;
                                        }
                                    }
                                } finally {
                                    try {
                                        br.close();
                                    } catch (IOException e) {
                                        Logger.getLogger(getClass()).error("", e);
                                    }
                                }
                            } catch (IOException e) {
                                Logger.getLogger(getClass()).error("", e);
                            }
                        }
                    };
                    controlSet.getViewerControl().getHttpManager().isSuccessful(Arrays.asList(task));
                }
                catch (MalformedURLException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
                catch (InterruptedException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
            }
            // For example, with an append string of "x", DBProxy set to AUTO_DETECT and a probe
            // that saw "1", the string becomes "x&dbproxy=1".
            String appendingString = imageServerHd.getUniversalAppendString() + ((is.getDBProxy() == SiteInfo.SystemConfigMethod.SQL) || ((is.getDBProxy() == SiteInfo.SystemConfigMethod.AUTO_DETECT) && isSQLEnabled[0]) ? "&dbproxy=1" : "");
            // Used only for settings marked AUTO_DETECT: SQL when the probe succeeded, TRADITIONAL
            // when it failed or did not run.
            SiteInfo.SystemConfigMethod tempValue = isSQLEnabled[0] ? SiteInfo.SystemConfigMethod.SQL : SiteInfo.SystemConfigMethod.TRADITIONAL;
            imageServerHd.setDBProxy(is.getDBProxy() != SiteInfo.SystemConfigMethod.AUTO_DETECT ? is.getDBProxy() : tempValue);
            imageServerHd.setUniversalAppendString(appendingString);
            imageServerHd.setDatabaseLookUpOption(is.getDatabaseLookupOption() != SiteInfo.SystemConfigMethod.AUTO_DETECT ? is.getDatabaseLookupOption() : tempValue);
            imageServerHd.setTelemetry(is.getTelemetry() != SiteInfo.SystemConfigMethod.AUTO_DETECT ? is.getTelemetry() : tempValue);
            imageServerHd.setSeparateConnectionPerSegment(is.getSeparateConnectionPerSegment() != SiteInfo.SystemConfigMethod.AUTO_DETECT ? is.getSeparateConnectionPerSegment() : tempValue);
            imageServerHd.setHighResAppendString(is.getAppendToHiRes());
            imageServerHd.setMediumResAppendString(is.getAppendToMedRes());
            imageServerHd.setLowResAppendString(is.getAppendToLowRes());
            String transcodeParameters = null;
            // A profile name missing from the map sets nothing.
            if (is.getDefaultTranscodeProfile() != null) {
                transcodeParameters = _transcodeProfiles.get(is.getDefaultTranscodeProfile());
            }
            if (transcodeParameters != null) {
                imageServerHd.setHostProperty("defaultTranscodeProfile", transcodeParameters);
            }
        }
    }


    public void refreshSelectedNode() {
        updateSelectedNode(getSelectedNode());
    }


  // Runs on a Worker. A device node is refreshed, gets its cameras and is then connected. A
  // decoder is queried again and expanded. A camera connects its channel. A segment connects its
  // source. Other nodes do nothing. The viewer position is chosen on the event dispatch thread,
  // and the connection is made on another worker.
  private void updateSelectedNode(final DefaultMutableTreeNode selected) {
    new Worker() {

      @Override
      public void doInBackground() throws InvocationTargetException, InterruptedException {

        final JViewer vc = (controlSet == null) ? null : controlSet.getViewerControl();

        if (vc == null || selected == null) {
          return;
        }

        // Taken before anything connects, so the position choice below sees the viewer as it was
        // when the node was selected.
        final boolean viewerDisconnected = vc.getHost().isNone();
        final int oldActivePosition = vc.getActivePosition();
        final boolean activePositionSelected = oldActivePosition > 0;
        MineRioDevice mineRioDevice;
        Camera camera;


        // If selected node is an imageserver (MineRioDevice)...
        if (selected.getUserObject() instanceof MineRioDevice) {

          mineRioDevice = (MineRioDevice) selected.getUserObject();
          // Skip devices whose http connection was cancelled
          if (controlSet.getViewerControl().getHttpManager().getCancelledConnections().contains(mineRioDevice.getName())) {
            camera = null;

          } else {
            if (isRefreshMineRioDevice()) {
              refreshMineRioDevice(selected, mineRioDevice);
            }
            addImageServerPropertiesToHostData(mineRioDevice);

            // Poll for the default camera to pick up its telemetry setting
            new Thread() {

              public void run() {
                Camera camera = null;
                int count = 0;
                while (camera == null && count < 50) {
                  camera = getActualDefaultCamera(mineRioDevice);
                  count++;
                  try {
                    sleep(100);
                  } catch (Exception e) {
                  }
                }
                if (camera != null) {
                  JViewer.telemetryEnabled = camera.isTelemetryEnabled();
                }
              }
            }.start();
            // Skip devices whose http connection was cancelled
            if (!controlSet.getViewerControl().getHttpManager().getCancelledConnections().contains(mineRioDevice.getName())
                    && !addCamerasToImageServer(selected, mineRioDevice)) {
              return;
            }
            camera = null;
          }
        } // Otherwise the selected node is a decoder, a camera or a segment
        else {
          // if decoder
          if (selected instanceof Decoder) {

            Decoder decoder = (Decoder) selected;
            boolean success = decoder.getDecoderQuery().initialiseFromDecoder(decoder.getUrl());
            if (!success) {
              JOptionPane.showMessageDialog(JSiteTree.this, String.format(Common.CANNOT_REACH_XX, decoder.getUrl()));
            }
            SwingUtilities.invokeLater(new Runnable() {

              public void run() {
                expandPath(new TreePath(selected.getPath()));
                model.get().nodeStructureChanged(selected);
              }
            });
            return;
          }
          // if selected node is a camera
          if (selected.getUserObject() instanceof Camera) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
            mineRioDevice = (MineRioDevice) parent.getUserObject();
            addImageServerPropertiesToHostData(mineRioDevice);
            camera = (Camera) selected.getUserObject();
            JViewer.telemetryEnabled = camera.isTelemetryEnabled();
            // prevent selection of disabled camera
            if (!camera.isEnabled() && ((vc.getState().equals(uk.org.minerio.swing.State.LIVE)
                    || vc.getState().equals(uk.org.minerio.swing.State.IDLE)))) {
              return;
            }

          } else {
            if (selected instanceof Segment) {
              SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                  Segment s = (Segment) selected;
                  final int pos;
                  //when viewerControl is disconnected and when there is only one viewerPanel...
                  if (viewerDisconnected && vc.getNumberOfViewerPanels() == 1) {
                    pos = 1;
                  } // keep the panel that was active before the selection
                  else if (activePositionSelected) {
                    pos = oldActivePosition;
                  } // no active panel: use the first one
                  else if (vc.getActivePosition() == 0) {
                    if (vc.getNumberOfViewerPanels() == 1) {
                      pos = 1;

                    } else {
                      pos = 1;
                    }
                  } // otherwise use the currently active panel
                  else {
                    pos = vc.getActivePosition();
                  }
                  new Worker() {

                    protected void doInBackground() {
                      vc.addConnection(ImageSources.fromHostProtocolAndCamera(
                              Hosts.fromString(s.getAddress()),
                              s.getProtocol(),
                              s.getChannel()), pos);

                      vc.live();
                    }
                  }.execute();

                }
              });
              return;
            } else {
              return;
            }
          }
        }

        // The start camera is used if it is enabled in the host data, otherwise the first enabled
        // camera; see getDefaultCamera.
        final int defaultCamera = getDefaultCamera(mineRioDevice);
        final int channel = (camera == null) ? defaultCamera : camera.getChannel();

        SwingUtilities.invokeLater(new Runnable() {

          public void run() {

            // Do not connect a device whose http connection was cancelled
            if (controlSet.getViewerControl().getHttpManager().getCancelledConnections().contains(mineRioDevice.getName())) {
              log.info("Cancelled Connection Aborted: " + mineRioDevice.getName());
            } else {

              // For example, a disconnected viewer with one panel uses 1, and an active position
              // of 3 before the click reuses 3. With no active position and several panels, every
              // position is filled from the chosen channel onward, unless the viewer shows several
              // sites, in which case nothing happens.
              final int position;
              //when viewerControl is disconnected and when there is only one viewerPanel...
              if (viewerDisconnected && vc.getNumberOfViewerPanels() == 1) {
                position = 1;
              } // keep the panel that was active before the selection
              else if (activePositionSelected) {
                position = oldActivePosition;
              } // no active panel
              else if (vc.getActivePosition() == 0) {
                // if there is only one viewer panel, allow replacement for that panel
                if (vc.getNumberOfViewerPanels() == 1) {
                  position = 1;
                } else if (vc.isConnectedToMultipleSites()) {
                  return;
                } else {
                  new Worker() {

                    @Override
                    public void doInBackground() {
                      updateAllPositions(mineRioDevice, channel);
                    }
                  }.execute();
                  return;
                }
              } // otherwise use the currently active panel
              else {
                position = vc.getActivePosition();
              }
              new Worker() {

                @Override
                public void doInBackground() {
                  updatePosition(mineRioDevice, camera, position);
                }
              }.execute();
            }//else !cancelledConnection
          }
        });


        // Remember the last selected image server node and its row
        if (getLastSelectedPathComponent() != null) {
          if (((DefaultMutableTreeNode) getLastSelectedPathComponent()).getUserObject() != null) {
            if (((DefaultMutableTreeNode) getLastSelectedPathComponent()).getUserObject() instanceof MineRioDevice) {
              if ((DefaultMutableTreeNode) getLastSelectedPathComponent() != null) {
                if (getSelectionRows() != null) {
                  lastValidSelectedNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
                  lastValidIndex = getSelectionRows()[0];
                }
              }
            }
          }
        }


      }
    }.execute();
  }


  // For example, a start camera of 2 with cameras 1 (enabled), 2 (disabled) and 3 (enabled) gives
  // 1. With no host data, or no enabled camera, the start camera is returned.
  private static int getDefaultCamera(MineRioDevice mineRioDevice) {
    int defaultCamera = mineRioDevice.getStartCamAsInt();

    HostData hostData = HostData.getHostData(mineRioDevice.getAddress());
    Camera[] cameras = hostData.getCameras();
    if (cameras == null) {
      return defaultCamera;  // can't check with no data!
    }

    for (Camera camera : cameras) {
      if ((camera.getChannel() == defaultCamera) && (camera.isEnabled())) {
        return defaultCamera;
      }
    }

    // default camera is disabled, pick the first enabled one in the list
    for (Camera camera : cameras) {
      if (camera.isEnabled()) {
        defaultCamera = camera.getChannel();
        break;
      }
    }
    return defaultCamera;
  }


  // Unlike getDefaultCamera, there is no fallback: null unless the start camera is listed and
  // enabled.
  private static Camera getActualDefaultCamera(MineRioDevice mineRioDevice) {

    int defaultCamera = mineRioDevice.getStartCamAsInt();

    HostData hostData = HostData.getHostData(mineRioDevice.getAddress());
    Camera[] cameras = hostData.getCameras();
    if (cameras == null) {
      return null;  // can't check with no data!
    }

    for (Camera camera : cameras) {
      if ((camera.getChannel() == defaultCamera) && (camera.isEnabled())) {
        return camera;
      }
    }

    return null;
  }


  // Asks the device for its SQL camera database with a 10 second timeout, using camera 0 only to
  // build the host. On success each camera becomes a temporary device in both the dev_address and
  // zero_conf_address folders under a DBExport folder. The outcome is stored in the host data as
  // SQL or AUTO_DETECT.
  private void exportDatabase(MineRioDevice mineRioDevice) throws InvocationTargetException, InterruptedException {

    boolean isConnectionSuccessful;

    Camera[] cameras = null;

    ImageSource imageSource = ImageSources.fromHostProtocolAndCamera(
            mineRioDevice.getAddress(),
            mineRioDevice.getProtocol(),
            0);

    Host host = imageSource.getHost();

    HostData hostData = host.getHostData();

    ConnectionFactory factory;
    try {
      factory = ConnectionFactories.fromURL(
              new URL(imageSource.getProtocol().prependTo(Hosts.toString.f(host) + "/sql/closediptv.sql")));
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }

    try {
      isConnectionSuccessful = httpManager.isSuccessful(Arrays.asList(new HttpTask[]{
                new SQLite(factory, 10000, hostData)}));
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    if (isConnectionSuccessful) {
      cameras = hostData.getCameras();
    }

    SiteInfo.SystemConfigMethod status = isConnectionSuccessful ? SiteInfo.SystemConfigMethod.SQL
            : SiteInfo.SystemConfigMethod.AUTO_DETECT;

    hostData.setDatabaseLookUpOption(status);
    hostData.setTelemetry(status);

    if (cameras != null && cameras.length > 0) {
      try {

        // These names make addSubFolderToSelectedNode place the folders in the temporary directory
        // and mark them for deletion at exit, and make addImageServerToSelectedNode pick the
        // address by the parent folder's name.
        DefaultMutableTreeNode dbExport = addSubFolderToSelectedNode(getTemporaryImageServers(), "DBExport");
        DefaultMutableTreeNode zero_conf_address = addSubFolderToSelectedNode(dbExport, "zero_conf_address");
        DefaultMutableTreeNode dev_address = addSubFolderToSelectedNode(dbExport, "dev_address");

        for (Camera c : cameras) {
          addImageServerToSelectedNode(dev_address, c);
          addImageServerToSelectedNode(zero_conf_address, c);
        }
      } catch (IOException e) {
        Logger.getLogger(getClass()).error("", e);
      }
    } else {
      JOptionPane.showMessageDialog(getOwner(), UNABLE_TO_RETRIEVE_DATABASE, WARNING, JOptionPane.WARNING_MESSAGE);
    }


  }


  private boolean isRefreshMineRioDevice() {
    return _isNodeRefresh;
  }


  // Accepts only decoder.xml, without regard to case; a folder with exactly one such file is
  // loaded as a Decoder.
  private static final class DecoderFilenameFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
      return Strings.equalsIgnoreCase(name, "decoder.xml");
    }
  }


  private void setRefreshMineRioDevice(boolean refresh) {
    _isNodeRefresh = refresh;
  }


  // Reloads the device from its file. When the temporary branch is null, isNodeAncestor gets null
  // and returns false, so the missing file is logged.
  private void refreshMineRioDevice(DefaultMutableTreeNode selected, MineRioDevice mineRioDevice) {
    try {
      // A missing file is not logged for temporary image servers
      mineRioDevice.load();
    } catch (FileNotFoundException e) {
      if (!selected.isNodeAncestor(temporaryImageServers)) {
        Logger.getLogger(JSiteTree.class).error("", e);
      }
    } catch (IOException e) {
      Logger.getLogger(JSiteTree.class).error("", e);
    }
  }


  /**
   *
   * @param node the image server node
   * @param mineRioDevice the image server
   * @return false if the camera list could not be retrieved, true otherwise
   */
  private boolean addCamerasToImageServer(DefaultMutableTreeNode node, MineRioDevice mineRioDevice) {
    // Works only on a node without children. It tries the saved camera list, then connects camera
    // 0 at position 0 and asks the viewer. With no list, it warns, removes a temporary node, and
    // returns false. Otherwise it builds the children, adjusts the viewer and saves the list. A
    // node that already has children only makes the viewer select its active position.
    final Camera[] finalCameras;

    final JViewer vc = (controlSet == null) ? null : controlSet.getViewerControl();
    // only do this if no children

    if (node.getChildCount() == 0) {

      // Try the stored camera list first, then ask the viewer
      Camera[] cameras;


      if ((cameras = mineRioDevice.loadCameras()) == null) {
        vc.addConnection(ImageSources.fromHostProtocolAndCamera(
                mineRioDevice.getAddress(),
                mineRioDevice.getProtocol(),
                0), 0);

        // The viewer's cameras are read only when position 0 holds a connection.
        for (ViewerConnection conn : vc.getConnectionAtPosition(0)) {
          cameras = vc.getCameras();
        }
      }

      // No camera list: warn and drop the node from the temporary image servers
      if (cameras == null) {

        SwingUtilities.invokeLater(new Runnable() {

          @SuppressWarnings ("unused")
          public void run() {

            String address = mineRioDevice.getAddress().toString();
            JOptionPane.showMessageDialog(getOwner(), UNABLE_TO_RETRIEVE_CAMERA_LIST, WARNING, JOptionPane.WARNING_MESSAGE);


            DefaultMutableTreeNode imageServer = getImageServerNode(node);
            // Only nodes inside the temporary branch are removed, and the branch goes too when it
            // empties; stored nodes stay.
            if ((imageServer != null) && imageServer.isNodeDescendant(node)) {
              if ((null != getTemporaryImageServers()) && getTemporaryImageServers().isNodeDescendant(node)) {
                model.get().removeNodeFromParent(node);
                if ((imageServer.getChildCount() == 0) && (imageServer == getTemporaryImageServers())) {
                  model.get().removeNodeFromParent(getTemporaryImageServers());
                  setTemporaryImageServers(null);
                }
              }

            }
          }
        });
        return false;
             }
      else {
        finalCameras = cameras;
      }

      try {
        // invokeAndWait makes the children exist before the viewer is changed. Swing throws an
        // Error if this is called on the event dispatch thread itself, so this method must run
        // elsewhere.
        SwingUtilities.invokeAndWait(new Runnable() {

          public void run() {
            addCamerasToImageServer(EDT.create(node), finalCameras);
          }
        });
      } catch (InterruptedException ignored) {
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e);
      }

      // With no active position, the viewer format follows the device: "mp4" if set, "jfif"
      // otherwise.
      if (vc.getActivePosition() == 0) {
        if (mineRioDevice.getImageFormat().equals("mp4")) {
          vc.setImageFormat("mp4");
        } else {
          vc.setImageFormat("jfif");
        }
      }

      // if the viewer has connections, connect camera 1 at the active position (at least position one)
      if (vc.getNumberOfConnections() != 0) {

        vc.beginUpdate();

        vc.addConnection(ImageSources.fromHostProtocolAndCamera(
                mineRioDevice.getAddress(),
                mineRioDevice.getProtocol(),
                1), Math.max(1, vc.getActivePosition()));

        vc.endUpdate();

      }
      // Saving lets the next selection load the list from disk without asking the viewer.
      mineRioDevice.saveCameras(cameras);
    } // end if node has no children
    else {

      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          vc.setSelectActivePosition(true);
        }
      });
    }
    return true;
  }


  // Rebuilds both branches unless a refresh is running. Each call starts its own worker.
  private void refreshTreeFully() {
    if (refreshInProgress == false) {
      refreshTree(storedImageServers);
      refreshTree(temporaryImageServers);
    }
  }


  // With no selection the stored branch is rebuilt; the stored branch or a folder rebuilds itself.
  // Any other selection, such as a device, camera or the temporary branch, refreshes nothing.
  private void refreshTree() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
    if (node == null) {
      node = storedImageServers;
    } else if ((node == storedImageServers) || (node.getUserObject() instanceof File)) {
    } else {
      node = null;
    }

    if (node != null) {
      refreshTree(node);
    }
  }


  // The flag is set before the worker starts. The stored branch is rebuilt from the root folder, a
  // folder reloads its children from disk, and the temporary branch is emptied and refilled by
  // restarting discovery. The recorded rows are then reopened, the earlier selection is put back,
  // and the tree is redrawn.
  private void refreshTree(final DefaultMutableTreeNode node) {

    refreshInProgress = true;

    new Worker() {

      @Override
      public void doInBackground() {
        TreePath selectedPath = getSelectionPath();
        if (node == storedImageServers) {
          try {
            buildStoredServerBranch();
          } catch (IOException ex) {
            Logger.getLogger(getClass()).error("", ex);
          }
        } else if (node.getUserObject() instanceof File) {
          try {
            node.removeAllChildren();
            addStoredServers(node, (File) node.getUserObject());
          } catch (IOException ex) {
            Logger.getLogger(getClass()).error("", ex);
          }
        } else if (node == temporaryImageServers) {
          node.removeAllChildren();
          deviceList.refreshDeviceList();
        }
        autoExpandTree();

        // The earlier path is made visible before it is selected again.
        if (selectedPath != null) {
          if (!isVisible(selectedPath)) {
            makeVisible(selectedPath);
          }
          setSelectionPath(selectedPath);
        }

        refreshInProgress = false;
      }

      @Override
      public void afterDone() {
        updateUI();
      }
    }.execute();
  }


  // Reopens each recorded row in turn. A row that no longer exists throws, and that error is
  // skipped.
  private void autoExpandTree() {
    int index;

    for (index = 0; index < expandedRowIndexVector.size(); index++) {
      try {
        // Rows may no longer exist; failures are ignored.
        expandRow(expandedRowIndexVector.get(index));
      } catch (Exception e) {
      }
      continue;
    }
  }


  // A call made while another is rebuilding returns at once. With no root folder the branch is
  // left empty.
  private void buildStoredServerBranch() throws IOException {

    if (buildStoredServerBranchInProgress == false) {

      buildStoredServerBranchInProgress = true;

      try {
        storedImageServers.removeAllChildren();

        if (!hasImageServersRootDir()) {
          return;
        }

        addStoredServers(storedImageServers, getImageServersRootDir());
      } finally {
        buildStoredServerBranchInProgress = false;
      }
    }
  }


  private boolean hasImageServersRootDir() {
    return imageServersRootDir != null;
  }


  // Orders devices and decoders by trimmed display text without regard to case. An empty text
  // compares equal to anything, so such entries keep no fixed place.
  private static void sortStoredServers(List<IMineRioDevice> childNodes) {

    Collections.sort(childNodes, new Comparator<IMineRioDevice>() {

      @SuppressWarnings ({"AutoUnboxing"})
      public int compare(IMineRioDevice a, IMineRioDevice b) {
        String strA = a.getText().trim();
        String strB = b.getText().trim();
        boolean strAEmpty = strA.isEmpty();
        boolean strBEmpty = strB.isEmpty();

        if (strAEmpty || strBEmpty) {
          return 0;
        }

        return Strings.compareToIgnoreCase(strA, strB);
      }
    });
  }


  // Orders folders by trimmed name without regard to case.
  private static void sortDirectories(List<File> childNodes) {

    Collections.sort(childNodes, new Comparator<File>() {

      @SuppressWarnings ({"AutoUnboxing"})
      public int compare(File a, File b) {
        String strA = a.getName().trim();
        String strB = b.getName().trim();

        return Strings.compareToIgnoreCase(strA, strB);
      }
    });
  }


  // For each subfolder: exactly one decoder.xml makes a Decoder, otherwise a siteinfo.ini makes a
  // device, otherwise it is a plain folder that is added at once and scanned recursively. Plain
  // folders are therefore appended in listing order, and the sorted devices and decoders follow
  // them.
  private void addStoredServers(DefaultMutableTreeNode parent, File directory) throws IOException {

    File[] directories = directory.listFiles(directoryFilter);

    // listFiles returns null for a folder that cannot be read, which is logged and treated as
    // empty.
    if (directories == null) {
      directories = new File[0];
      log.warn(directory + " is not readable.");
    }

    List<IMineRioDevice> iServerList = new LinkedList<IMineRioDevice>();  // use list instead of treeNodes
    List<File> dirList = new LinkedList<File>();                      // again, easier to sort with a list

    for (File directory1 : directories) {
      File[] files = directory1.listFiles(siteInfoFilter);
      if (files == null) {
        files = new File[0];
      }
      File[] decoders = directory1.listFiles(new DecoderFilenameFilter());
      if (decoders == null) {
        decoders = new File[0];
      }

      File f;
      Decoder decoder;


      // decoder.xml is checked first, so a folder holding both files becomes a decoder; with
      // several siteinfo.ini matches the first one listed is used.
      if (decoders.length == 1) {
        f = decoders[0];
        decoder = new Decoder(f);
        iServerList.add(decoder);
      } else if (files.length > 0) {

        MineRioDevice mineRioDevice = new MineRioDevice(files[0]);
        iServerList.add(mineRioDevice);

      } else {
        // directory does not contain a valid SiteInfo.xml file

        DefaultMutableTreeNode child = new DefaultMutableTreeNode(directory1);
        parent.add(child);
        dirList.add(directory1);
        addStoredServers(child, directory1);
      }
    }

    // sort the image servers and directories and add the appropriate treenodes per sorting algorithm
    sortStoredServers(iServerList);
    sortDirectories(dirList);


    // Decoders are tree nodes themselves and are added as they are; devices are wrapped in a new
    // node.
    for (Object o : iServerList) {

      if (o instanceof MineRioDevice) {
        MineRioDevice is = (MineRioDevice) o;
        parent.add(new DefaultMutableTreeNode(is));
      } else if (o instanceof Decoder) {
        parent.add((MutableTreeNode) o);
      }
    }
  }


  @Nullable
  private MineRioDevice getImageServerFromAddress(Host address, DefaultMutableTreeNode node) {
    MineRioDevice result = getImageServerFromAddress_impl(address, node);
    return (result == null) ? defaultSite : result;
  }


  // The do-while(false) lets break leave the block early. A device node matches on its address or
  // temporary address, and its children are not searched. Folder and String-labelled nodes are
  // searched depth first, and any other node gives null.
  @Nullable
  private MineRioDevice getImageServerFromAddress_impl(Host address, DefaultMutableTreeNode node) {
    MineRioDevice mineRioDevice;

    if (node != null) {
      do {
        Object userObject = node.getUserObject();
        if (userObject instanceof MineRioDevice) {
          mineRioDevice = (MineRioDevice) userObject;
          if (mineRioDevice.getAddress().equals(address)) {
            return mineRioDevice;
          } else if ((mineRioDevice.getTemporaryAddress() != null) && mineRioDevice.getTemporaryAddress().equals(address)) {
            return mineRioDevice;
          }

          // image server with a different address
          break;
        }
        if ((userObject instanceof File) || (userObject instanceof String)) {
          Enumeration e = node.children();

          // search the folder's children
          while (e.hasMoreElements()) {
            if ((mineRioDevice = getImageServerFromAddress_impl(address, (DefaultMutableTreeNode) e.nextElement())) != null) {
              return mineRioDevice;
            }
          }
        }
      } while (false);
    }

    return null;
  }


  // Compares site ids without regard to case and returns the first match depth first, searching
  // only through folder and String-labelled nodes.
  private static DefaultMutableTreeNode getImageServerNodeFromSiteID(String siteID, DefaultMutableTreeNode node) {
    DefaultMutableTreeNode serverNode = null;
    Object userObject = node.getUserObject();
    if (userObject instanceof MineRioDevice) {
      MineRioDevice mineRioDevice = (MineRioDevice) userObject;
      if (Strings.equalsIgnoreCase(mineRioDevice.getSiteID(), siteID)) {
        serverNode = node;
      }
    } else if ((userObject instanceof File) || (userObject instanceof String)) {
      Enumeration e = node.children();
      while (e.hasMoreElements()) {
        node = (DefaultMutableTreeNode) e.nextElement();
        if ((node = getImageServerNodeFromSiteID(siteID, node)) != null) {
          serverNode = node;
          break;
        }
      }
    }
    return serverNode;
  }


	// The main address is compared as text, the temporary address with equals. Any exception
	// during the comparison, such as a null address, counts as no match.
	@Nullable
	public static DefaultMutableTreeNode getImageServerNodeFromAddress(final Host address, final DefaultMutableTreeNode node) {
		final Object userObject = node.getUserObject();
		if (userObject instanceof MineRioDevice) {
			final MineRioDevice mineRioDevice = (MineRioDevice) userObject;
			try {
				return mineRioDevice.getAddress().toString().equals(address.toString())
						? node
						: mineRioDevice.getTemporaryAddress() != null && mineRioDevice.getTemporaryAddress().equals(address)
							? node : null;
			} catch (Exception e) {
				return null;
			}
		} else if (userObject instanceof File || userObject instanceof String) {
			final Enumeration<?> e = node.children();
			while (e.hasMoreElements()) {
				final DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
				final DefaultMutableTreeNode serverNode;
				if ((serverNode = getImageServerNodeFromAddress(address, child)) != null) {
					return serverNode;
				}
			}
		}
		return null;
	}


	// Matches a device's address text, a folder's name, or a String label. It is used to find
	// interface folders by address and devices by service name.
	@Nullable
    public static DefaultMutableTreeNode find(String address, DefaultMutableTreeNode node) {
		final Object userObject = node.getUserObject();
		if (userObject instanceof MineRioDevice) {
			final MineRioDevice mineRioDevice = (MineRioDevice) userObject;
			return mineRioDevice.getAddress().toString().equals(address)
					? node
					: mineRioDevice.getTemporaryAddress() != null && mineRioDevice.getTemporaryAddress().toString().equals(address)
						? node : null;
		} else if (userObject instanceof File) {
			final File file = (File) userObject;
			if (file.getName().equals(address)) {
				return node;
			} else {
				final Enumeration<?> e = node.children();
				while (e.hasMoreElements()) {
					final DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
					final DefaultMutableTreeNode serverNode;
					if ((serverNode = find(address, child)) != null) {
						return serverNode;
					}
				}
			}
		} else if (userObject instanceof String) {
			final String str = (String) userObject;
			if (str.equals(address)) {
				return node;
			} else {
				final Enumeration<?> e = node.children();
				while (e.hasMoreElements()) {
					final DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
					final DefaultMutableTreeNode serverNode;
					if ((serverNode = find(address, child)) != null) {
						return serverNode;
					}
				}
			}
		}
        return null;
    }


    // Reuses the existing child nodes in place. With 3 children and 5 cameras, children 0 to 2 get
    // cameras 0 to 2 and two nodes are added. With 5 children and 3 cameras, the first three are
    // updated and children 4 and 3 are removed. A null or empty array changes nothing.
    public void addCamerasToImageServer(final EDT<DefaultMutableTreeNode> parent, @Nullable final Camera cameras[]) {
		if (cameras == null || cameras.length == 0) {
			return;
		}
        final MineRioDevice mineRioDevice = (MineRioDevice)parent.get().getUserObject();
		final boolean showDisconnectedCameras = mineRioDevice.getShowDisconnectedCamerasAsBoolean();
        final int originalNumberOfChildren = parent.get().getChildCount();
		if (originalNumberOfChildren <= cameras.length) {
			// The catch covers children removed by another thread between the count and this read.
			for (int c = 0; c < originalNumberOfChildren; c++) {
				try {
					final DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.get().getChildAt(c);
					child.setUserObject(cameras[c]);
				} catch (ArrayIndexOutOfBoundsException e) {
					log.debug("The children were removed underneath us.", e);
					log.debug(parent.get().getChildCount() + " children, c = " + c + ", cameras.length = " + cameras.length);
				}
			}
			for (int c = originalNumberOfChildren; c < cameras.length; c++) {
				parent.get().add(new DefaultMutableTreeNode(cameras[c]));
			}
		} else {
			for (int c = 0; c < cameras.length; c++) {
				final DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.get().getChildAt(c);
				child.setUserObject(cameras[c]);
			}
			// do in downward order so we are not affected by the shifting up of subsequent children
			for (int c = originalNumberOfChildren - 1; c >= cameras.length; c--) {
				parent.get().remove(c);
			}
		}
		if (!showDisconnectedCameras) {
			// Remove all cameras flagged as disabled
			final int lastIndex = parent.get().getChildCount() - 1;
			// Walking from the end keeps removals from shifting children not yet checked; every
			// child is expected to hold a Camera.
			for (int c = lastIndex; c >= 0; c--) {
				DefaultMutableTreeNode child = null;
				try {
					child = (DefaultMutableTreeNode) parent.get().getChildAt(c);
				} catch (ArrayIndexOutOfBoundsException e) {
					Logger.getLogger(getClass()).error("", e);
				}
				if (child != null) {
					Camera camera = (Camera)child.getUserObject();
					if (!camera.isEnabled()) {
						parent.get().remove(c);
					}
				}
			}
		}
        // The model is told on the event dispatch thread, after all the node changes.
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				model.get().nodeStructureChanged((TreeNode) parent.get());
			}
        });
    }


    // Scans the children from the end and inserts after the last non-device child or after the
    // last device whose name sorts before the new one. For example, [folder, Alpha, Delta] plus
    // Bravo gives position 2; an empty folder gives 0. Folders therefore stay above the devices.
    private void insertImageServerInto(DefaultMutableTreeNode imageServerNode, DefaultMutableTreeNode toNode, boolean expand) {
        int insertPos = 0;
        
        MineRioDevice newServer = (MineRioDevice)imageServerNode.getUserObject();
        
        for (int i=toNode.getChildCount() - 1 ; i>=0 ; i--) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) toNode.getChildAt(i);

            if (!(childNode.getUserObject() instanceof MineRioDevice)) {
                //Site is last item as only MineRioDevice and site dirs are allowed
                insertPos = i + 1;
                break;
            } else {
                MineRioDevice existingServer = (MineRioDevice)childNode.getUserObject();
                if (Strings.compareToIgnoreCase(existingServer.getName(), newServer.getName()) < 0) {
                    insertPos = i + 1;
                    break;
                }
            }
        }
        
        toNode.insert(imageServerNode, insertPos);
        model.get().nodesWereInserted(toNode, new int[]{insertPos});
        // The target is expanded or collapsed as the caller asked.
        setExpandedState(new TreePath(toNode.getPath()), expand);
    }


    // Moves a node from the stored branch. A device's folder moves into the stored root, keeping
    // its folder name unless it came from the temporary branch; into a target folder; or into the
    // temporary directory. A folder moves the same way unless the target lies inside it.
    private boolean moveStoredImageServer(DefaultMutableTreeNode imageServerNode, DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode) {
        if (fromNode == toNode) {
            return true;
        }
        boolean success = false;
        try {
            if (imageServerNode == null) {
                log.error("Supplied imageServer node is null");
                return success;
            }           
            if (imageServerNode.getUserObject() instanceof MineRioDevice) {
                MineRioDevice mineRioDevice = (MineRioDevice) imageServerNode.getUserObject();
                File oldPath = mineRioDevice.getDirectory();
                File newPath = null;
                if (toNode == storedImageServers) {
					newPath = new File(getImageServersRootDir(), getTemporaryImageServers() != fromNode ? oldPath.getName() : mineRioDevice.getName());
                } else {
                    if (toNode.getUserObject() instanceof File) {
                        newPath = new File((File) toNode.getUserObject(), oldPath.getName());
                    }
                    // A move into the temporary branch always uses the temporary device directory,
                    // even if a folder path was set above.
                    if (getTemporaryImageServers() == toNode) {
                        newPath = new File(MineRioDeviceDefaults.getTempMineRioDeviceDir(), oldPath.getName());
                    }
                }
                if (newPath != null) {
                    IO.moveFile(oldPath, newPath);
                    int removalPos = fromNode.getIndex(imageServerNode);
                    fromNode.remove(imageServerNode);
                    model.get().nodesWereRemoved(fromNode, new int[] {removalPos}, new Object[]{imageServerNode});
                    // A new MineRioDevice is built from the moved siteinfo.ini because the old
                    // instance still points at the previous directory.
                    MineRioDevice newServer = new MineRioDevice(new File(newPath, "siteinfo.ini"));
                    imageServerNode.setUserObject(newServer);
                    insertImageServerInto(imageServerNode, toNode ,true);
                    if (getTemporaryImageServers() == toNode) {
						IO.deleteOnExitWithSubFolders(newServer.getDirectory());
                    }
                }
            } else if (imageServerNode.getUserObject() instanceof File) {
                // Moving a folder into its own subtree is refused with a message.
                if (!imageServerNode.isNodeDescendant(toNode)) {
                    File oldPath = (File) imageServerNode.getUserObject();
                    File newPath = null;
                    if (toNode == storedImageServers) {
						newPath = new File(getImageServersRootDir(), oldPath.getName());
                    } else {
                        if (toNode.getUserObject() instanceof File) {
                            newPath = new File((File) toNode.getUserObject(), oldPath.getName());
                        }
                        if (getTemporaryImageServers() == toNode) {
                            newPath = new File(MineRioDeviceDefaults.getTempMineRioDeviceDir(), oldPath.getName());
                        }
                    }
                    if (newPath != null) {
                        IO.moveFile(oldPath, newPath);
                        fromNode.remove(imageServerNode);
                        if (getTemporaryImageServers() == toNode) {
                            imageServerNode.setUserObject(newPath);
							IO.deleteOnExitWithSubFolders(newPath);
                        }
                        toNode.insert(imageServerNode, toNode.getChildCount());
                        refreshTree(toNode);
                        setSelectionPath(new TreePath(imageServerNode.getPath()));
                    }
                } else {
                    JOptionPane.showMessageDialog(getOwner(),
					                              ((File) imageServerNode.getUserObject()).getName() +
                                                  " Is Ancestor of " +
					                              ((File) toNode.getUserObject()).getName());
                    return false;
                }
            } else {
                log.warn("Drag/Drop attempt made onto a non image server node");
            }
        } catch (IOException ex) {
            Logger.getLogger(getClass()).error("", ex);
            success = false;
        }
        return success;
    }


    // Creates the folder if needed and returns the siteinfo.ini path inside it.
    private static File renameIS(File newPath) {
        newPath.mkdir();
        return new File(newPath, "siteinfo.ini");
    }


    // Success means the device moved its ini file to the new folder.
    private static boolean isRenameISOk(MineRioDevice is, File newPath) {
        return is.renameTo(renameIS(newPath));
    }

    
    // Tries a folder named after the sanitised device name, then one named after the sanitised
    // address. A folder left by the first attempt is deleted before the second, which works only
    // if it is empty. Returns null if both fail.
    @Nullable
    private static File getISNewPath(File root, MineRioDevice is) {
        File file = new File(root, IO.sanitise(is.getName()));
        if (isRenameISOk(is, file)) {
            renameIS(file);
            return file;
        }
        if (file.exists()) {
            file.delete();
        }
        file = new File(root, IO.sanitise(Hosts.toString.f(is.getAddress())));
        if (isRenameISOk(is, file)) {
            renameIS(file);
            return file;
        }
        return null;
    }


    // Moves a node that is not under the stored branch. For a stored target it first makes sure
    // siteinfo.ini exists, then picks a folder there. Within the temporary branch it uses the
    // temporary directory, and otherwise the target folder. On success the node is rebuilt and
    // inserted in the target, and its old branch is removed when it empties.
    private boolean moveTemporaryImageServer(DefaultMutableTreeNode imageServerNode, DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode) {
        boolean success = false;
        if (imageServerNode.getUserObject() instanceof MineRioDevice) {
            MineRioDevice mineRioDevice = (MineRioDevice) imageServerNode.getUserObject();
            File oldPath = mineRioDevice.getDirectory();
            File newPath;   //The new IS User Object folder name

            if ((toNode == storedImageServers) || CommonUtils.isDescendantFrom(toNode, storedImageServers)) {
                if (hasImageServersRootDir()) {
                    //If the underlying siteinfo.ini does not exist force refresh of selected IS in device list
                    if ((mineRioDevice instanceof MineRioDevice) && (!mineRioDevice.getIniFile().exists()) ){
                        // A device with no ini file is refreshed the way openConnection does it,
                        // then saved. A failed save stops the move with an error.
                        if ((getImageServerNode(lastPressedNode) == getTemporaryImageServers()) && 
                                (lastPressedNode.getUserObject() instanceof MineRioDevice)) {
                            deviceList.resolveService(lastPressedNode);
                        } else {
                            setRefreshMineRioDevice(true);
                        }
                        mineRioDevice = (MineRioDevice)lastPressedNode.getUserObject();
                        try {
                            mineRioDevice.save();
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(owner,
                                "Unable to create siteinfo.ini file. Try selecting/viewing image server before attempting to move it.",
                                "Non-Existent siteinfo.ini File",
                                JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    }
                    if (CommonUtils.isDescendantFrom(toNode, storedImageServers)) {
                        // DefaultMutableTreeNode.toString returns the user object's text, which
                        // for a folder node is its path.
                        newPath = getISNewPath(new File(
                            toNode.getPath()[toNode.getPath().length - 1].toString()), 
                            mineRioDevice); 
                    } else {
                        newPath = getISNewPath(getImageServersRootDir(), mineRioDevice); 
                    }
                    // The device's folder is removed only if the rename left it empty.
                    mineRioDevice.getDirectory().delete();
                } else {
                    JOptionPane.showMessageDialog(owner,
						                          "The sites directory is inaccessible.",
						                          "Sites Directory Inaccessible",
						                          JOptionPane.ERROR_MESSAGE);
                    return false;
                }            
            } else if (fromNode.isNodeAncestor(getTemporaryImageServers()) && getTemporaryImageServers() == toNode) {
                newPath = getISNewPath(MineRioDeviceDefaults.getTempMineRioDeviceDir(), mineRioDevice); 
            } else if (getTemporaryImageServers() == fromNode && getTemporaryImageServers() == toNode) {
                newPath = getISNewPath(MineRioDeviceDefaults.getTempMineRioDeviceDir(), mineRioDevice); 
            } else {
                if (toNode.getUserObject() instanceof String 
                    || toNode.getUserObject() instanceof Camera) {
                    //should never occur
                    Logger.getLogger(getClass()).error(
							"Before ClassCastException - toNode.getUserObject() = " + toNode.getUserObject(),
	                        new IllegalStateException());
                    return false;
                }
                newPath = getISNewPath((File)toNode.getUserObject(), mineRioDevice); 
            }
            
            success = (newPath != null);

            if (success) {
                try {
                    if (oldPath.exists()) {
						oldPath.delete();
                    }
                    mineRioDevice = 
						new MineRioDevice(
							new File(newPath, "siteinfo.ini"),
							fromNode.isNodeAncestor(getTemporaryImageServers()) && getTemporaryImageServers() == toNode);
                    DefaultMutableTreeNode imageServers = getImageServerNode(imageServerNode);
                    TreeNode parentNode = imageServerNode.getParent();
                    int removePos;
                    // A negative index means the node sits in a subfolder rather than directly
                    // under the branch, so it is taken from its real parent.
                    if (imageServers.getIndex(imageServerNode) < 0) {
                        removePos = parentNode.getIndex(imageServerNode);
                        imageServerNode.removeFromParent();
                    } else {
                        removePos = imageServers.getIndex(imageServerNode);
                        imageServers.remove(imageServerNode);
                    }
                    if (imageServers.getChildCount() > 0) {
                        // After removal the index check is always negative, so the notification
                        // goes to the former parent, which in the direct case is the branch
                        // itself.
                        model.get().nodesWereRemoved((imageServers.getIndex(imageServerNode) < 0) ? parentNode : imageServers, new int[]{removePos}, new Object[]{imageServerNode});
                        setTemporaryImageServers(imageServers);
                    } else {
                        removePos = root.getIndex(imageServers);
                        //noinspection SuspiciousMethodCalls
                        root.remove(imageServers);
                        model.get().nodesWereRemoved(root, new int[]{removePos}, new Object[]{imageServers});
                        setTemporaryImageServers(null);
                    }
					// Anything placed outside the stored branch is marked for deletion at exit.
					if (!toNode.isNodeAncestor(storedImageServers) && toNode != storedImageServers) {
						IO.deleteOnExitWithSubFolders(mineRioDevice.getDirectory());
					} 
                    imageServerNode.setUserObject(mineRioDevice);
                    insertImageServerInto(imageServerNode, toNode, true);
                    refreshTree(toNode);
                }catch (IOException ex) {
					log.debug("Problem encountered moving siteinfo.ini file", ex);
                }
            } else {
                JOptionPane.showMessageDialog(getOwner(),
		            Common.TEMP_SERVER_ALREADY_EXISTS + " - " + '\'' + mineRioDevice.getName() + "'!");
            }
        } else if (imageServerNode.getUserObject() instanceof File) {
            if (!imageServerNode.isNodeDescendant(toNode)) {
                File oldPath = (File) imageServerNode.getUserObject();
                
                File newPath = null;
                if (storedImageServers == toNode) {
					newPath = 
						new File(
							getImageServersRootDir(),
							oldPath.getName());
                } else {
                    if (toNode.getUserObject() instanceof File) {
                        newPath = new File((File) toNode.getUserObject(), oldPath.getName());
                    }
                    if (getTemporaryImageServers() == toNode) {
                        newPath = new File(MineRioDeviceDefaults.getTempMineRioDeviceDir(), oldPath.getName());
                    }
                }
                if (newPath != null) {
                    try {
                        // if source=destination then no need to do anything
                        if (newPath.equals(oldPath)) {
                            return true;
                        }

                        // refuse if a folder of that name already exists at the destination
                        for (File file : storedImageServers == toNode
                                ? getImageServersRootDir().listFiles()
                                : getTemporaryImageServers() == toNode
                                        ? MineRioDeviceDefaults.getTempMineRioDeviceDir().listFiles()
                                        : ((File) toNode.getUserObject()).listFiles()) {
                            if (file.isDirectory() && file.equals(newPath)) {
                                JOptionPane.showMessageDialog(getOwner(),
                                        "Folder '" + file.getName() + "' Already Exist at : " + file.getName(),
                                        WARNING,
                                        JOptionPane.WARNING_MESSAGE);
                                return false;
                            }
                        }
                        IO.moveFile(oldPath, newPath);
                    } catch (IOException e) {
                        Logger.getLogger(getClass()).error("", e);
                    }

                    // remove a leftover folder when moving out of the temporary directory
					if (MineRioDeviceDefaults.getTempMineRioDeviceDir().equals(oldPath.getParentFile()) && oldPath.exists()) {
						oldPath.delete();
                    }
                    
                    fromNode.getIndex(imageServerNode);
                    fromNode.remove(imageServerNode);
                    imageServerNode.setUserObject(newPath);
                    // insertNodeInto updates the node and notifies the model in one step.
                    model.get().insertNodeInto(imageServerNode, toNode, toNode.getChildCount());
                    refreshTree(toNode);
                    setSelectionPath(new TreePath(imageServerNode.getPath()));                      
                    success = true;
                }
            } else {
                JOptionPane.showMessageDialog(getOwner(),
                        ((File) imageServerNode.getUserObject()).getName() + " Is Ancestor of " + ((File) toNode.getUserObject()).getName());
                return false;
            }
        } else {
            log.warn("Drag/Drop attempt made onto a non image server node");
        }
        return success;
    }


	// Walks up the parents to the first JFrame and caches it; it stays null until the tree has
	// been added to a frame.
	private JFrame getOwner() {
		if (owner == null) {
			Container parent = getParent();
			while (parent != null && !(parent instanceof JFrame)) {
				parent = parent.getParent();
			}
			if (parent != null) {
				owner = (JFrame) parent;
			}
		}
		return owner;
	}


    // Connects a device, or one of its cameras, at a viewer position. When the viewer has
    // connections, the position is replaced and playback is started or restarted. Otherwise the
    // viewer is reconfigured from the device's settings and a layout is filled with consecutive
    // channels. The branch blocks until the event dispatch thread task ends.
    private void updatePosition(MineRioDevice mineRioDevice, Camera camera, int position) { 
        final JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
        int channel;
        if (camera == null) {
            channel = getDefaultCamera(mineRioDevice);
            // With no camera, the default chosen here is also written back as the device's start
            // camera.
            mineRioDevice.setStartCam(channel);
        } else {
            channel = camera.getChannel();
        }
        if (vc == null) return;

        vc.setAspectRatio(new AspectRatio(new Dimension(4, 3), position));
        if (vc.getConnections().length != 0 && !isSetToViewCamerasOnlyFromSelectedServer()) {
            boolean localUseBlankingImageOnDisconnect = useBlankingImageOnDisconnect();
            if (localUseBlankingImageOnDisconnect) {
                vc.beginUpdate();
            }
            if (vc.addConnection(
                    ImageSources.fromHostProtocolAndCamera(
                            mineRioDevice.getAddress(), mineRioDevice.getProtocol(), channel), position).isRight()) {
                if (vc.getState().equals(State.IDLE)) {
                    vc.live();
                } else {
                    vc.restart();
                }
            }
            if (localUseBlankingImageOnDisconnect) {
                vc.endUpdate();
            }
            if (vc.getHost().isNone()) {
                vc.disconnect();
            }
        } else {
            vc.setRate(mineRioDevice.getBandwidthAsInt());
            if (mineRioDevice.getWanModeAsBoolean()) {
                // WAN mode uses one buffer; otherwise 0 is set.
                vc.setNumberOfBuffers(1);
            } else {
                vc.setNumberOfBuffers(0);
            }

            if (mineRioDevice.getImageFormat().equals("mp4")) {
                vc.setImageFormat("mp4");
            } else {
                vc.setImageFormat("jfif");
            }

            vc.setPlaybackResolution(parseResolution(mineRioDevice.getReplayResolution()));
            vc.setLiveResolution(parseResolution(mineRioDevice.getSingleScreenResolution()));
            vc.setQuadResolution(parseResolution(mineRioDevice.getQuadResolution()));
            vc.setNWayResolution(parseResolution(mineRioDevice.getNWayResolution()));

            new EDT.Task<Void>() { protected Void runOnEdt() {
                final DefaultLayoutPlugin layoutPlugin = new DefaultLayoutPlugin(vc);
                vc.setLayoutPlugin(layoutPlugin);
                if (camera != null) {
                    layoutPlugin.setLayout(Layout.SINGLE);
                } else {
                    // Multi mode "3" gives sixteen-way, "2" nine-way, "1" quad, and anything else
                    // a single view; choosing a camera always gives a single view.
                    if (mineRioDevice.getMultiMode().equals("3")) {
                        layoutPlugin.setLayout(Layout.SIXTEEN_WAY);
                    } else if (mineRioDevice.getMultiMode().equals("2")) {
                        layoutPlugin.setLayout(Layout.NINE_WAY);
                    } else if (mineRioDevice.getMultiMode().equals("1")) {
                        layoutPlugin.setLayout(Layout.QUAD);
                    } else {
                        layoutPlugin.setLayout(Layout.SINGLE);
                    }
                }
                new Worker() {
                    public void doInBackground() {
                        // Positions get consecutive channels: channel 5 on a quad layout puts 5,
                        // 6, 7 and 8 at positions 1 to 4.
                        for (int p = 1; p <= layoutPlugin.getMaxPosition(); p++) {
                            final Either<NoConnection, ViewerConnection> conn =
                                    vc.addConnection(
                                        ImageSources.fromHostProtocolAndCamera(
                                            mineRioDevice.getAddress(), mineRioDevice.getProtocol(), channel + p - 1), p);
                            // Each failed position posts a layout reset, an idle and a clearing of
                            // the active position. The loop still goes on, and live is called at
                            // the end.
                            for (NoConnection ignored : conn.left()) {
                                SwingUtilities.invokeLater(new Runnable() { public void run() {
                                    vc.setLayoutPlugin(new DefaultLayoutPlugin(vc));
                                    new Worker() {
                                        protected void doInBackground() throws Exception {
                                            vc.idle();
                                    }}.execute();
                                }});
                                SwingUtilities.invokeLater(new Runnable() { public void run() {
                                    vc.setActivePosition(0);
                                }});
                            }
                        }
                        vc.live();
                    }
                }.execute();
                return null;
            }}.waitFor();
        }
    }


    // Anything other than "lo" or "med" becomes "hi". The match is case sensitive, so "LO" gives
    // "hi".
    public static String parseResolution(String resolution) {
		return resolution.equals("lo") ? "lo" : resolution.equals("med") ? "med" : "hi";
    }


    // Fills every position of the current layout with consecutive channels: maximum position 4 and
    // channel 3 give channels 3 to 6. The updates are grouped between beginUpdate and endUpdate.
    private void updateAllPositions(MineRioDevice mineRioDevice, int channel) {
        JViewer vc = controlSet.getViewerControl();
        int maxPosition = vc.getLayoutPlugin().getMaxPosition();
        vc.beginUpdate();
        for (int p = 1; p <= maxPosition; p++) {
            vc.addConnection(ImageSources.fromHostProtocolAndCamera(mineRioDevice.getAddress(), mineRioDevice.getProtocol(), channel + p - 1), p);
        }
        vc.endUpdate();
        
    }

    
    // Logs but still returns null when unset; callers check hasImageServersRootDir first.
    private File getImageServersRootDir() {
        if (imageServersRootDir == null) {
            Logger.getLogger(getClass()).error("", new IllegalArgumentException());
        }
        return imageServersRootDir;
    }


    // Null is logged and ignored, so the previous folder is kept.
    private void setImageServersRootDir(File imageServersRootDir) {
        if (imageServersRootDir == null) {
            Logger.getLogger(getClass()).error("", new IllegalArgumentException());
            return;
        }
        this.imageServersRootDir = imageServersRootDir;
    }


    // Borders the node selected at the moment of a right press while its popup is open, then sets
    // icon, text and tooltip by node kind. Decoder tree nodes are checked before user objects.
    private class CellRenderer extends DefaultTreeCellRenderer {
        
        private final Border lineBorder
                = UIManager.getBorder("List.focusCellHighlightBorder");
        
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            Object userObject = node.getUserObject();
            if (clickedNode != null) {
                if (node == currentSelectedNode) {
                    setBorder(lineBorder);
                } else {
                    setBorder(null);
                }
            } else {
                setBorder(null);
            }
            // The renderer is shared by all rows, so the tooltip is cleared before each one.
            setToolTipText(null);
            if (node instanceof IDecoderNode) {
                IDecoderNode d = (IDecoderNode)node;
                setIcon(d.getIcon());
                setText(d.getText());
                setToolTipText(d.getToolTipText());
            } else if (userObject instanceof MineRioDevice) {
                MineRioDevice mineRioDevice = (MineRioDevice)userObject;
                setIcon(mineRioDevice.getIcon());
                setText(mineRioDevice.getText());       
                setToolTipText(mineRioDevice.getToolTipText());
            } else if (userObject instanceof File) {
                File directory = (File)userObject;
                setText(directory.getName());
                if (expanded) {
                    setIcon(JSiteTreeIconFactory.getOpenFolderIcon());
                } else {
                    setIcon(JSiteTreeIconFactory.getFolderIcon());
                }
            } else if (userObject instanceof Camera) {
                Camera camera = (Camera)userObject;
                setText(camera.getTitle());
                JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
                boolean enabled = camera.isEnabled();
                if (vc != null) {
                    // A disabled camera is drawn enabled in viewer states other than IDLE and
                    // LIVE, matching where TreeSelectionModel allows it to be selected.
                    enabled = enabled || !(vc.getState().equals(uk.org.minerio.swing.State.IDLE) || vc.getState().equals(uk.org.minerio.swing.State.LIVE));
                }
                setEnabled(enabled);
                if (enabled) {
                    if (camera.isTelemetryEnabled()) {
                        setIcon(JSiteTreeIconFactory.getTelemetryCameraIcon());
                    } else {
                        setIcon(JSiteTreeIconFactory.getCameraIcon());
                    }
                } else {
                    setDisabledIcon(JSiteTreeIconFactory.getInactiveCameraIcon());
                }
                // The height is capped at the camera icon's height.
                Dimension d = getMaximumSize();
                d.setSize(d.width, JSiteTreeIconFactory.getCameraIcon().getIconHeight());
                setMaximumSize(d);
            } else if (userObject instanceof String) {
                if (expanded) {
                    setIcon(JSiteTreeIconFactory.getOpenFolderIcon());
                } else {
                    setIcon(JSiteTreeIconFactory.getFolderIcon());
                }
            }
            return this;
        }

    }

    
    // Starts a drag from the pressed node. A camera or segment carries a host, channel and name as
    // a link, a device is its own transferable and moves, and a folder moves with empty data. An
    // InvalidDnDOperationException, thrown when a drag cannot start, is ignored.
    private final class DragGestureHandler implements DragGestureListener {
        public void dragGestureRecognized(DragGestureEvent ev) {
            DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
            JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
            try {
                if (selected == null) {
                    return;
                }
                if (selected.getUserObject() instanceof Camera) {
                    Camera camera = (Camera)selected.getUserObject();
                    // A camera node's parent always has to hold a MineRioDevice; the cast fails
                    // otherwise.
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)selected.getParent();
                    MineRioDevice mineRioDevice = (MineRioDevice)parent.getUserObject();

                    // The site map editor's tree has no viewer, and the host data is only for a
                    // viewer's connection.
                    if (vc != null) {
                        addImageServerPropertiesToHostData(mineRioDevice);
                    }

                    TransferableData transferableData = new TransferableData(JSiteTree.this, Option.none());
                    transferableData.setHost(mineRioDevice.getAddress(), mineRioDevice.getProtocol());
                    transferableData.setCamera(camera.getChannel());
                    transferableData.setName(camera.getTitle());
                    // Dropping a camera from an idle viewer asks for live state.
                    if (vc != null && vc.getState() == uk.org.minerio.swing.State.IDLE) {
                        transferableData.setState(uk.org.minerio.swing.State.LIVE);
                    }

                    dragSource.startDrag(ev, DragSource.DefaultLinkNoDrop, transferableData, new CameraDragSourceHandler());



                } else if (selected.getUserObject() instanceof MineRioDevice) {
                    dragSource.startDrag(ev, DragSource.DefaultMoveNoDrop, (Transferable)selected.getUserObject(), new ImageServerDragSourceHandler());
                } else if (selected instanceof Segment) {
                    Segment s = (Segment)selected;
                    TransferableData transferableData = new TransferableData(JSiteTree.this, Option.none());
                    transferableData.setHost(Hosts.fromString(s.getAddress()), s.getProtocol());
                    transferableData.setCamera(s.getChannel());
                    transferableData.setName(s.getFriendlyName());
                    transferableData.setState(uk.org.minerio.swing.State.LIVE);
                    dragSource.startDrag(ev, DragSource.DefaultLinkNoDrop, transferableData, new SegmentDragSourceHandler());                    
                } else if (selected.getUserObject() instanceof File) {
                    TreePath path = new TreePath(selected.getPath());
                    if (path != null) {
                        if (path.getPathCount() > 1) {
                            TransferableData transferableData = new TransferableData(JSiteTree.this, Option.none());
                            dragSource.startDrag(ev, DragSource.DefaultMoveDrop, transferableData, new FolderDragSourceHandler());
                        }
                    }                    
                }
            }
            catch (InvalidDnDOperationException ex) {
            }

        }
    }


    // Uses link cursors, matching the link drag started for segments.
    private static final class SegmentDragSourceHandler extends DragSourceAdapter {

        public void dragEnter(DragSourceDragEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
        }
        
        public void dragExit(DragSourceEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
        }
    }


    // Link cursors for camera drags, which add a source rather than move anything.
    private static final class CameraDragSourceHandler extends DragSourceAdapter {

        public void dragEnter(DragSourceDragEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
        }

        public void dragExit(DragSourceEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
        }

    }


    // Move cursors for image server drags.
    private static final class ImageServerDragSourceHandler extends DragSourceAdapter {

        public void dragEnter(DragSourceDragEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
        }

        public void dragExit(DragSourceEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
        }

    }


    // Move cursors for folder drags.
    private static final class FolderDragSourceHandler extends DragSourceAdapter {

        public void dragEnter(DragSourceDragEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
        }

        public void dragExit(DragSourceEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
        }

    }


    // Routes a drop on a segment to the decoder path and any other drop to the move path.
    private final class DropTargetHandler extends DropTargetAdapter {

        /**
         * The dragged node is the last pressed node, not read from the transferable. The drop is
         * rejected when it lands on the node's own parent, carries neither supported flavor, or
         * does not allow a move.
         */
        private void handleImageServerDrop(DropTargetDropEvent ev, DefaultMutableTreeNode destinationNode) {
            DefaultMutableTreeNode imageServerNode = getLastPressedNode();
            if (imageServerNode == null) {
                return;
            }
            DefaultMutableTreeNode sourceNode = (DefaultMutableTreeNode)imageServerNode.getParent();
            if (sourceNode == null || destinationNode == null || sourceNode == destinationNode) {
                ev.rejectDrop();
                return;
            }
            if (!ev.isDataFlavorSupported(MineRioDevice.IMAGE_SERVER_DATA_FLAVOR)) {
                if (!ev.isDataFlavorSupported(TransferableData.DATA_FLAVOR)) {
                    ev.rejectDrop();
                    return;
                }
            }
            if ((ev.getSourceActions() & DnDConstants.ACTION_MOVE) == 0) {
                ev.rejectDrop();
                return;          
            }
            // Dropping onto a device means dropping into the folder that contains it.
            if (destinationNode.getUserObject() instanceof MineRioDevice) {
                destinationNode = (DefaultMutableTreeNode)destinationNode.getParent();
            }
            ev.acceptDrop(DnDConstants.ACTION_MOVE);
            // Whether the node lives under the stored branch decides which move method runs.
            boolean wasSuccessful = imageServerNode.isNodeAncestor(storedImageServers) ? moveStoredImageServer(imageServerNode, sourceNode, destinationNode) : moveTemporaryImageServer(imageServerNode, sourceNode, destinationNode);
            ev.dropComplete(wasSuccessful);
            // fireTreeExpanded only notifies the expansion listeners; it does not change what is
            // expanded.
            fireTreeExpanded(new TreePath(imageServerNode.getPath()));
            setSelectionPath(new TreePath(imageServerNode.getPath()));
        }

        /**
         * The dropped camera's data is read on a new thread. The segment's decoder, its
         * grandparent, is queried, the segment is updated and redrawn, and the first generated
         * command is sent with a 10 second timeout.
         */
        private void handleSegmentDrop(DropTargetDropEvent ev, DefaultMutableTreeNode destinationNode) {
            DefaultMutableTreeNode sourceNode = getTreeNodeFromMousePress();
            final Segment s = (Segment)destinationNode;
            if (s == null || sourceNode == destinationNode) {
                return;
            }

            Transferable t = ev.getTransferable();
            final Transferable tf = t;
            if (tf == null) {
                return;
            }
            // reconfigure the decoder segment off the event dispatch thread
            new Thread() {
                public void run() {
                    try {
                        TransferableData td = (TransferableData)tf.getTransferData(TransferableData.DATA_FLAVOR);
                        Decoder decoder = (Decoder)s.getParent().getParent();
                        decoder.getDecoderQuery().initialiseFromDecoder(decoder.getUrl());
                        setCurrentDecoder(decoder);
                        s.setFriendlyName(td.getName());
                        s.setChannel(td.getCamera());
                        s.setAddress(td.getHost(), td.getProtocol());
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                model.get().nodeChanged(s);
                            }
                        });
                        HttpTask ht;
                        String[] cgiCommand;

                        if (getCurrentDecoder().isDecoderTypeEveda()) {
                           EvdaDecoderQueryParams edqp = new EvdaDecoderQueryParams(getCurrentDecoder());            
                           edqp.setModel(s);
                           edqp.setCgiConnectionSource(DecoderCgiCommandGenerator.DecoderConfigurationSource.PROPERTY_SHEET);
                           cgiCommand = edqp.getCgiCommand();
                        }
                        else {
                           VanguardDecoderCgiCommandGenerator cgi = new VanguardDecoderCgiCommandGenerator(getCurrentDecoder());
                           cgi.setModel(s);
                           cgi.setCgiConnectionSource(DecoderCgiCommandGenerator.DecoderConfigurationSource.PROPERTY_SHEET);
                           cgiCommand = cgi.getCgiCommand();
                        }

                        URL url = new URL(cgiCommand[0]);
                        ht = new HttpTask(ConnectionFactories.fromURL(url), 10000);
                        try {
                            httpManager.isSuccessful(Arrays.asList(ht));
                        } catch (InterruptedException ex) {
                            Logger.getLogger(getClass()).error("", ex);   
                        }  
                    } catch (UnsupportedFlavorException ex) {
                        Logger.getLogger(getClass()).error("", ex);   
                    } catch (IOException ex) {
                        Logger.getLogger(getClass()).error("", ex);   
                    }
                }
            }.start();
        }

        public void drop(DropTargetDropEvent ev) {
            // The node under the drop point picks the handler.
            DefaultMutableTreeNode destinationNode = getTreeNodeForLocation(ev.getLocation().x, ev.getLocation().y);
            if (destinationNode instanceof Segment) {
                handleSegmentDrop(ev, destinationNode);
            } else {
                handleImageServerDrop(ev, destinationNode);
            }
        }

        /**
         * Scrolls near the edges. Folders, devices and both branches accept a move for either
         * flavor and fire expansion for non-leaf nodes. Unlocked segments accept a copy of camera
         * data. Everything else is rejected.
         */
        public void dragOver(DropTargetDragEvent ev) {
            autoscroll(JSiteTree.this, ev.getLocation());
            TreePath path = getPathForLocation(ev.getLocation().x, ev.getLocation().y);
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                // getTemporaryImageServers creates the temporary branch if it does not exist yet.
                if (node.getUserObject() instanceof File || node.getUserObject() instanceof MineRioDevice || node == storedImageServers || node == getTemporaryImageServers()) {
                    if (!node.isLeaf()) {
                        fireTreeExpanded(path);
                    }
                    if (ev.isDataFlavorSupported(MineRioDevice.IMAGE_SERVER_DATA_FLAVOR)) {
                        ev.acceptDrag(DnDConstants.ACTION_MOVE);
                        return;
                    } else if (ev.isDataFlavorSupported(TransferableData.DATA_FLAVOR)) {
                        ev.acceptDrag(DnDConstants.ACTION_MOVE);
                        return;
                    }
                } else if (node instanceof Segment) {
                    Segment s = (Segment)node;
                    if (!s.isLocked()) {
                        if (ev.isDataFlavorSupported(TransferableData.DATA_FLAVOR)) {
                            ev.acceptDrag(DnDConstants.ACTION_COPY);
                            return;
                        }
                    }
                }
            }
            ev.rejectDrag();

        }
        
        /**
         * Scrolls once the pointer enters a 15-pixel band at the edges. With a visible area of
         * 0,0,200,300 the inner area is 15,15,170,270; a pointer at y 10 falls outside, so a 30 by
         * 30 area around it is scrolled into view.
         */
        private void autoscroll(JTree tree, Point cursorLocation) {
            Insets insets = new Insets(15, 15, 15, 15);
            Rectangle outer = tree.getVisibleRect();
            Rectangle inner = new Rectangle(outer.x + insets.left,
                                            outer.y + insets.top,
                                            outer.width  - (insets.left + insets.right),
                                            outer.height - (insets.top  + insets.bottom));
            if (!inner.contains(cursorLocation)) {
                Rectangle scrollRect = new Rectangle(cursorLocation.x - insets.left,
                                                     cursorLocation.y - insets.top,
                                                     insets.left + insets.right,
                                                     insets.top  + insets.bottom);
                tree.scrollRectToVisible(scrollRect);
            }
        }    
        
    }

    
    // Collapsing is handled like expanding: either one makes an expanded or collapsed decoder the
    // current decoder.
    public void treeCollapsed(TreeExpansionEvent event) {
        treeExpanded(event);
    }


    public void treeExpanded(TreeExpansionEvent event) {
        TreePath path = event.getPath();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node instanceof Decoder) {
            setCurrentDecoder((Decoder)node);
        }
    }


    // Called from outside to enable or disable the apply-layout item of the monitor menu.
    public void setApplyToMonitorEnabled(boolean b){
        applyToMonitor.setEnabled(b);
    }


    public void setApplySeqToMonitorEnabled(boolean b){
        applySeqToMonitor.setEnabled(b);
    }


    // Applies JSON site-list keys to a device after lower-casing them. String.valueOf turns a null
    // value into the text "null", so only empty values are skipped. Credentials are applied after
    // the loop, to the host data of the final address.
    private void setMineRioDeviceProperty(MineRioDevice device, JSONObject jsonObject)
    {
        String username = null;
        char[] password = null;
        Iterator keys = jsonObject.keySet().iterator();

        while( keys.hasNext() )
        {
           String propertyString = (String)keys.next();
           String propertyLowercase = propertyString.toLowerCase();
           String propertyValue = String.valueOf(jsonObject.get(propertyString.toString()));

           // guard against null and empty
           if (null != propertyValue)
           {
              if (!propertyValue.isEmpty())
              {
                 if (propertyLowercase.compareTo(SiteListProperty.address.toString()) == 0)
                 {
                    // The export writes the port apart, under videoport.
                    Object videoport = jsonObject.get(SiteListProperty.videoport.toString());
                    device.setAddress(videoport == null ? propertyValue : propertyValue + ":" + videoport);
                 }
                 else if (propertyLowercase.compareTo(SiteListProperty.servername.toString()) == 0)
                 {
                    device.setName(propertyValue);
                 }
                 else if (propertyLowercase.compareTo(SiteListProperty.username.toString()) == 0)
                 {
                    username = propertyValue;
                 }
                 else if (propertyLowercase.compareTo(SiteListProperty.password.toString()) == 0)
                 {
                    // The password is kept as a char array, as HostData expects.
                    password = propertyValue.toCharArray();
                 }
                 else if (propertyLowercase.compareTo(SiteListProperty.liveformat.toString()) == 0)
                 {
                    device.setImageFormat(propertyValue);
                 }
                 else if (propertyLowercase.compareTo(SiteListProperty.liveresolution.toString()) == 0)
                 {
                    device.setSingleScreenResolution(propertyValue);
                 }
              }
           }
        }
        HostData hostData = device.getAddress().getHostData();
        if (null != username) {
            hostData.setUsername(username);
        }
        if (null != password) {
            hostData.setPassword(password);
        }
    }


    // Runs later on the event dispatch thread and adds only objects in selectionList. A server
    // entry is quick-added from its JSON; a directory entry becomes a folder named by its
    // directoryname item, whose other items are added recursively. Nested items must be selected
    // too, and each recursive call posts another task.
    private void addJsonToSiteTree(final JSONObject object, final DefaultMutableTreeNode toNode,
            final List<JSONObject> selectionList)
            throws IOException {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Object nodeObject = object.get(SiteListProperty.server.toString());
                Object folderObject = object.get(SiteListProperty.directory.toString());
                if (selectionList.contains(object)) {
                    if (null != nodeObject) {
                        try {
                            quickAddImageServerToSelectedNode(toNode, (JSONObject) nodeObject);
                        } catch (IOException ex) {
                            Logger.getLogger(getClass()).error("", ex);
                        }
                        return;
                    }
                    if (null != folderObject
                            && selectionList.contains(object)) {
                        JSONArray thisArray = (JSONArray) folderObject;
                        Object[] objectArray = thisArray.toArray();
                        String folderName = getDirectoryName(objectArray);
                        DefaultMutableTreeNode thisNode = addSubFolderToSelectedNode(toNode, folderName);
                        for (int i = 0; i < objectArray.length; i++) {
                            JSONObject newRoot = (JSONObject) objectArray[i];
                            if (null == newRoot.get(SiteListProperty.directoryname.toString())) {
                                try {
                                    addJsonToSiteTree(newRoot, thisNode, selectionList);
                                } catch (IOException ex) {
                                    Logger.getLogger(getClass()).error("", ex);
                                }
                            }
                        }
                    }
                }
            }
        });
    }


    // Returns the first directoryname in the array, or an empty string when none is present.
    private String getDirectoryName(Object[] objArray) {
        for (int i = 0; i < objArray.length; i++) {
            JSONObject thisObject1 = (JSONObject) objArray[i];
            if (null != thisObject1.get(SiteListProperty.directoryname.toString())) {
                return (String) thisObject1.get(SiteListProperty.directoryname.toString());
            }
        }
        return "";
    }


    // Keeps the object for showImportedSites and opens the selection dialog later on the event
    // dispatch thread, sharing selectionList with it.
    public void addImportedSiteList(final JSONObject jsonObject) throws IOException, InvocationTargetException,
            InterruptedException {

        this.jsonSiteObject = jsonObject;

        final JSiteTree siteTree = this;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ReceivedSiteListDialog(getOwner(), siteTree, jsonObject,
                        selectionList).setVisible(true);
            }
        });
    }


    // Runs only when something was chosen. Every top-level entry of the stored site list is
    // offered to the stored branch, and addJsonToSiteTree skips entries not in the list passed in.
    public void showImportedSites(List<JSONObject> arrayList) throws IOException,
            InvocationTargetException, InterruptedException {

        if (arrayList.size() > 0) {
            JSONArray array = (JSONArray) jsonSiteObject.get(SiteListProperty.sitelist.toString());
            Object[] objArray = array.toArray();
            for (int arrayIndex = 0; arrayIndex < objArray.length; arrayIndex++) {
                try {
                    addJsonToSiteTree((JSONObject) objArray[arrayIndex], storedImageServers, arrayList);
                } catch (IOException ex) {
                    Logger.getLogger(getClass()).error("", ex);
                }
            }
        }
    }


    // A folder becomes a directory entry whose array starts with its name and then holds its
    // children. A device becomes a server entry. Cameras, decoders and other nodes are left out.
    // This is the shape that addJsonToSiteTree reads back.
    private void createJsonSiteTree(DefaultMutableTreeNode thisNode, JSONArray thisArray) {
        if (thisNode.getUserObject() instanceof File) {
            File aFile = (File) thisNode.getUserObject();
            JSONObject jsonSiteDirectoryObject = new JSONObject();
            JSONArray jsonSiteFolder = new JSONArray();
            JSONObject jsonFolderNameObject = new JSONObject();
            jsonFolderNameObject.put(SiteListProperty.directoryname, aFile.getName());
            jsonSiteFolder.add(jsonFolderNameObject);
            for (Enumeration e = thisNode.children(); e.hasMoreElements();) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                createJsonSiteTree(node, jsonSiteFolder);
            }
            jsonSiteDirectoryObject.put(SiteListProperty.directory.toString(), jsonSiteFolder);
            thisArray.add(jsonSiteDirectoryObject);
        } else if (thisNode.getUserObject() instanceof MineRioDevice) {

            JSONObject jsonSiteObject = new JSONObject();
            jsonSiteObject.put(SiteListProperty.server, getJsonServerProperty(
                    (MineRioDevice)thisNode.getUserObject()));
            thisArray.add(jsonSiteObject);
        }
    }


    // A LinkedHashMap keeps the keys in the order written. The name falls back to the address
    // text, the address is written only when it is resolved, the port is written as text, and
    // empty credentials are written as "none".
    private Map getJsonServerProperty(MineRioDevice device) {

        final HostData hostData = device.getAddress().getHostData();

        Map serverProperty = new LinkedHashMap();

        String serverServername;
        if (null != device.getName() && !device.getName().isEmpty()) {
            serverServername = device.getName();
        } else {
            serverServername = device.getAddress().toString();
        }
        serverProperty.put(SiteListProperty.servername.toString(), (serverServername == null || serverServername.isEmpty())
                ? "none" : serverServername);

        for (InetAddress address : device.getAddress().getInetAddressIfKnown()) {
            serverProperty.put(SiteListProperty.address.toString(), address.getHostAddress());
        }
        serverProperty.put(SiteListProperty.videoport.toString(), String.valueOf(device.getAddress().getPort()));
        String serverUsername = hostData.getUsername();
        serverProperty.put(SiteListProperty.username.toString(), (serverUsername == null || serverUsername.isEmpty())
                ? "none" : serverUsername);
        char[] passwordChars = hostData.getPassword();
        serverProperty.put(SiteListProperty.password.toString(),
                (passwordChars == null || passwordChars.length == 0)
                        ? "none" : new String(passwordChars));

        serverProperty.put(SiteListProperty.liveformat.toString(), device.getImageFormat());
        serverProperty.put(SiteListProperty.liveresolution.toString(), device.getSingleScreenResolution());
        serverProperty.put(SiteListProperty.replayresolution.toString(), device.getReplayResolution());

        return serverProperty;
    }


    // Always includes the metadata. A leaf, folder or device is exported itself, and the stored
    // branch exports each child. Any other node, such as the temporary branch with children,
    // yields an empty list and an error log.
    public JSONObject getJSONSiteList(DefaultMutableTreeNode selectedNode) {
        JSONObject jsonSiteListObject = new JSONObject();
        jsonSiteListObject.put(SiteListProperty.metadata.toString(), getMetaData());

        JSONArray jsonSite = new JSONArray();

        if (0 == selectedNode.getChildCount()
                || selectedNode.getUserObject() instanceof File
                || selectedNode.getUserObject() instanceof MineRioDevice) {
            createJsonSiteTree(selectedNode, jsonSite);
        } else if (selectedNode == storedImageServers) {
            for (Enumeration e = selectedNode.children(); e.hasMoreElements();) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                createJsonSiteTree(node, jsonSite);
            }
        }
        if (jsonSite.isEmpty()) {
            log.error("Site List is empty");
        }
        jsonSiteListObject.put(SiteListProperty.sitelist.toString(), jsonSite);
        return jsonSiteListObject;
    }


    // Imports pass false as the action flag and exports pass true; the work happens in the
    // JsonFileOperation that is started.
    public JSONObject importSitesFromFile(final File fileToLoad) throws IOException, ParseException,
            InvocationTargetException, InterruptedException {
        JSONObject[] jArray = new JSONObject[1];
        boolean action = false;
        siteListToFileAction(fileToLoad, jArray, action);
        return jArray[0];
    }


    public void exportStoredSitesToFile(File fileToWriteTo) throws IOException, ParseException {
        JSONObject[] jArray = new JSONObject[1];
        jArray[0] = getJSONSiteList(storedImageServers);
        boolean action = true;
        siteListToFileAction(fileToWriteTo, jArray, action);
    }


    public void exportSelectedSiteToFile(File fileToWriteTo) throws IOException, ParseException {
        JSONObject[] jArray = new JSONObject[1];
        jArray[0] = getJSONSiteList(getTreeNodeFromMousePress());
        boolean action = true;
        siteListToFileAction(fileToWriteTo, jArray, action);
    }


    private void siteListToFileAction(File fileToWriteTo, JSONObject[] jArray, boolean action) throws IOException,
            ParseException {
        JsonFileOperation siteListToFile = new JsonFileOperation(this, fileToWriteTo, jArray[0], action);
        siteListToFile.start();
    }


    // Imports from a socket with the action flag false; JsonNetworkOperation does the transfer.
    public JSONObject importSiteListFromNetworkServer(Socket address) throws IOException {
        JSONObject jObject = new JSONObject();
        boolean action = false;
        siteListToNetworkAction(address, jObject, action);
        return jObject;
    }


    public void exportStoredSitesToNetwork(Socket address) throws IOException {
        boolean action = true;
        siteListToNetworkAction(address, getJSONSiteList(storedImageServers), action);
    }


    public void exportSelectedSiteToNetwork(Socket address) throws IOException {
        boolean action = true;
        siteListToNetworkAction(address, getJSONSiteList(getTreeNodeFromMousePress()), action);
    }


    private void siteListToNetworkAction(Socket address, JSONObject jObject, boolean action) throws IOException {
        JsonNetworkOperation siteListToNetwork = new JsonNetworkOperation(this, address, jObject, action);
        siteListToNetwork.start();
    }


    // Discovery callbacks; both hand their work to the event dispatch thread.
    class DeviceServiceListenerClass implements ServiceListener {

        int count = 0;

        public void serviceAdded(ServiceEvent event) {
            final ServiceInfoWithNiceToString service = new MineRioVideoServiceInfo(event.getInfo(), event.getDNS());
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        // Each new interface address is appended to the temporary address file
                        // once. Services from hidden addresses are then skipped, and the others
                        // become devices under their interface folder and are recorded in
                        // deviceList.
                        if (!CommonUtils.containedWithin(service.getDns().getInterface().getHostAddress(),
                                FileProcessing.getTextVectorFromFile(tempIPAddresses))) {
                            FileProcessing.appendFile(tempIPAddresses.toString(),
                                    service.getDns().getInterface().getHostAddress());
                        }
                        if (!CommonUtils.containedWithin(service.getDns().getInterface().getHostAddress(),
                                FileProcessing.getTextVectorFromFile(hiddenIPAddresses))) {
                            if (addAutoDiscoveredServer(Hosts.fromString(service.getInfo().getName()), service.toString(),
                                    service.getDns().getInterface().getHostAddress())) {
                                deviceList.addElement(service);
                            }
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    }
                }
            });
        }

        public void serviceRemoved(ServiceEvent event) {
            final JmDNS dns = event.getDNS();
            final ServiceInfoWithNiceToString service = new MineRioVideoServiceInfo(event.getInfo(), dns);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {

                        // First the interface folder is found by address in the temporary branch,
                        // then the device within it by service name. The device is removed without
                        // a prompt.
                        DefaultMutableTreeNode foundNodeToRemove = find(
                                service.getDns().getInterface().getHostAddress(), getTemporaryImageServers());
                        DefaultMutableTreeNode serverName = foundNodeToRemove == null ? null : find(service.getInfo().getName(), foundNodeToRemove);
                        if (null != serverName) {
                            removeSelectedImageServer(serverName, false, count++);
                            deviceList.remove(service);
                        }
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    } catch (IOException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    }
                }
            });
        }

        public void serviceResolved(ServiceEvent event) {
        }
    }


    // Holds the discovered services behind a read-write lock for adding, removing and lookup. Its
    // constructor deletes the temporary address file, so addresses are collected afresh for each
    // tree.
    public class DeviceList {

        private final List<ServiceInfoWithNiceToString> videoServiceList;
        private final ReentrantReadWriteLock videoServiceListLock;
        private DeviceServiceListenerClass deviceServiceListener;

        public DeviceList() {
            FileProcessing.deleteFile(tempIPAddresses);
            videoServiceList = new ArrayList<>();
            videoServiceListLock = new ReentrantReadWriteLock();

            if (autoDiscoverNetwork) {
                launchServiceDiscovery();
            }
        }

        /**
         * Clears the services and, when discovery is on, registers a fresh listener; its callbacks
         * then fill the temporary branch again.
         */
        public void refreshDeviceList() {
            videoServiceList.clear();
            if (autoDiscoverNetwork) {
                launchServiceDiscovery();
            }
        }

        /**
         * The worker removes any earlier listener before adding a new one, so only one is
         * registered.
         */
        private void launchServiceDiscovery() {

            Worker launchDnsService = new Worker() {
                @Override
                protected void doInBackground() throws Exception {
                    if (deviceServiceListener != null) {

                        NetworkDiscovery.removeMineRioDeviceListener(deviceServiceListener);
                    }
                    deviceServiceListener = new DeviceServiceListenerClass();
                    NetworkDiscovery.addMineRioDeviceListener(deviceServiceListener);
                }
            };
            launchDnsService.execute();
        }

        /**
         * Removes the listener and closes discovery; a failure while closing is ignored.
         */
        private void stopServiceDiscovery() {
            try {
                NetworkDiscovery.removeMineRioDeviceListener(deviceServiceListener);
                NetworkDiscovery.close();
            } catch (IOException ex) {
            }
        }

        /**
         * Finds the service whose name equals the device's address text, resolves it again, and
         * sets the device's address to the first resolved address. Without a matching service the
         * device is unchanged.
         */
        public void resolveService(DefaultMutableTreeNode selectedNode) {
            MineRioDevice mineRioDevice = (MineRioDevice) selectedNode.getUserObject();
            Option<ServiceInfoWithNiceToString> service = getServiceFromName(mineRioDevice.getAddress().toString());
            if (service.isSome()) {
                JmDNSImpl dns = (JmDNSImpl) service.some().getDns();
                ServiceInfo info = dns.getServiceInfo(service.some().getInfo().getType(),
                        mineRioDevice.getAddress().toString(), true);
                service.some().setInfo(info);

                // only the first resolved address is used
                for (InetAddress address : service.some().getInfo().getInetAddresses()) {
                    mineRioDevice.setAddress(address.getHostAddress());
                    break;
                }
            }
        }

        /**
         * A service already in the list, by equals, is not added twice.
         */
        public void addElement(ServiceInfoWithNiceToString service) throws InvocationTargetException, InterruptedException {
            videoServiceListLock.writeLock().lock();
            try {
                if (!videoServiceList.contains(service)) {
                    videoServiceList.add(service);
                }
            } finally {
                videoServiceListLock.writeLock().unlock();
            }
        }

        /**
         * Matches the name exactly and returns an empty Option, never null, when nothing matches.
         */
        @Nullable
        public Option<ServiceInfoWithNiceToString> getServiceFromName(String targetServiceName) {
            Option<ServiceInfoWithNiceToString> serviceInfoWithNiceToStrings = Option.none();
            videoServiceListLock.readLock().lock();
            try {
                for (ServiceInfoWithNiceToString service : videoServiceList) {
                    if ((service.getInfo().getName().compareTo(targetServiceName) == 0)) {
                        return Option.some(service);
                    }
                }
            } finally {
                videoServiceListLock.readLock().unlock();
            }
            return serviceInfoWithNiceToStrings;
        }

        /**
         * Removes every entry with the same text as the given service.
         */
        public void remove(ServiceInfoWithNiceToString serviceInfoWithNiceToString) throws InvocationTargetException, InterruptedException {
            String targetServiceName = serviceInfoWithNiceToString.toString();
            videoServiceListLock.writeLock().lock();
            try {
                for (Iterator<ServiceInfoWithNiceToString> it = videoServiceList.iterator(); it.hasNext();) {
                    ServiceInfoWithNiceToString service = it.next();
                    if (service.toString().equals(targetServiceName)) {

                        it.remove();
                        Logger.getLogger(getClass()).info(serviceInfoWithNiceToString.getInfo());
                    }

                }
            } finally {
                videoServiceListLock.writeLock().unlock();
            }
        }

        public int getSize() {
            return videoServiceList.size();
        }

        /**
         * Compares by text under the read lock.
         */
        public boolean contains(ServiceInfoWithNiceToString serviceInfoWithNiceToString) {
            boolean contains = false;
            String targetServiceName = serviceInfoWithNiceToString.toString();
            videoServiceListLock.readLock().lock();
            try {
                for (ServiceInfoWithNiceToString service : videoServiceList) {
                    if (service.toString().equals(targetServiceName)) {
                        return true;
                    }
                }
            } finally {
                videoServiceListLock.readLock().unlock();
            }
            return contains;
        }
    }


    /**
     * This method changes video resolution for currently displayed video stream
     *
     * @param newRes This specifies the new video resolution
     * @param inputLayoutString This specifies the layout that is stored
     * along with the resolution change.
     */
    public void changeResolution(String newRes, String inputLayoutString) {
        // Stores the layout key for the next openConnection, then sets the resolution on a new
        // thread: live resolution while LIVE or IDLE, playback resolution otherwise.
        if (controlSet != null) {
            layoutString = inputLayoutString;
            final String res = newRes;
            final JViewer vc;
            if ((vc = controlSet.getViewerControl()) != null) // sanity check
            {
                new Thread() {

                    {
                        start();
                    }

                    @Override
                    public void run() {
                        if (vc.getState().equals(uk.org.minerio.swing.State.LIVE) || vc.getState().equals(uk.org.minerio.swing.State.IDLE)) {
                            vc.setLiveResolution(res);
                        } else {
                            vc.setPlaybackResolution(res);
                        }
                    }
                };
            }
        } // end sanity check
    }


    // Marks the device last opened by openConnection as cancelled; opening it again clears the
    // mark.
    public void setLastClickedNodeAsCancelled() {
        if (lastClickedNodeName != null) {
            this.controlSet.getViewerControl().getHttpManager().setCancelledConnection(lastClickedNodeName);
        }
    }


    // For example, known addresses [a, b, c] with b kept write [a, c] to the hidden file.
    private void hideAllTempAddressesExcept(String validAddress) {
        Vector<String> hiddenAddresses = new Vector<>();

        final Vector<String> tempIPAddressesVector = FileProcessing.getTextVectorFromFile(tempIPAddresses);
        for (int index = 0; index < tempIPAddressesVector.size(); index++) {
            if (!tempIPAddressesVector.get(index).equals(validAddress)) {
                hiddenAddresses.add(tempIPAddressesVector.get(index));
            }
        }
        FileProcessing.writeFile(hiddenIPAddresses.toString(), hiddenAddresses);
    }


    // Deleting the file shows every interface again and leaves the check box unticked next time.
    private void clearHiddenAddressFile() {
        FileProcessing.deleteFile(hiddenIPAddresses);
    }
}
