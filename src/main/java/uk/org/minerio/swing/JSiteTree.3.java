package uk.org.minerio.swing;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

import uk.org.minerio.awt.DefaultLayoutPlugin;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Decoder;
import uk.org.minerio.control.EvdaDecoderQueryParams;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutEnum;
import uk.org.minerio.control.Monitor;
import uk.org.minerio.control.VanguardDecoderCgiCommandGenerator;
import uk.org.minerio.i18n.Common;

/**
 *
 *            ~~~~~~~~~~~~~~~~
 *           /                \
 *          /      JTree       \
 *         /                    \
 *        ~~~~~~~~~~~~~~~~~~~~~~~~
 *        |                      |
 *        |  ::::################ |
 *        |  ................     |
 *        |  +  ImageServer1     |
 *        |    +  Camera1        |
 *        |    +  Camera2        |
 *        |    +  Camera3        |
 *        |  +  ImageServer2     |
 *        |    +  Camera1        |
 *        |    +  Camera2        |
 *  /\    |    +  Camera3        |    /\
 * /  \   |    +  Camera4        |   /  \
 * JSiteTree is a special Swing tree to represent the relationship between
 * <code>Site</code>s and <code>ImageServer</code>s and
 * <code>Camera</code>s.
 *
 */

public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener
{
    /**
     * These labels are looked up from resources once, when the class loads.
     */
    private static final String ERROR = resources.getString("Error"); //$NON-NLS-1$
    private static final String ADD_IMAGE_SERVER = resources.getString("AddImageServer"); //$NON-NLS-1$
    private static final String ADD_NEW_DECODER = resources.getString("AddNewDecoder"); //$NON-NLS-1$

    private final static String DELETE = resources.getString("Delete"); //$NON-NLS-1$
    private final static String UNABLE_TO_ADD_IMAGE_SERVER = resources.getString("UnableToAddImageServer"); //$NON-NLS-1$

    private final static String PROXY_MONITOR = resources.getString("ProxyMonitor");
    private final static String APPLY_TO_MONITOR = resources.getString("ApplyToMonitor");
    private final static String APPLY_SEQ_TO_MONITOR = resources.getString("ApplySeqToMonitor");
    private final static String RENAME = resources.getString("Rename");
    private static final String SORT = resources.getString("Sort");

    private final static String DISCONNECT_IMAGE_SERVER = resources.getString("DisconnectImageServer");
    private final static String DISCONNECT_ALL = resources.getString("DisconnectAll");
    private final static String DISCONNECT_CAMERA = resources.getString("DisconnectCamera");
    private final static String QUICK_ADD_IMAGE_SERVER = resources.getString("QuickAddImageServer");
    private final static String VIEW_REF_IMAGE = resources.getString("RefImage");

    public final ControlSet controlSet;
    private final EDT<DefaultTreeModel> model;
    private JPopupMenu cameraMenu; // right-click popup on a camera
    private JPopupMenu folderMenu; // right-click popup on a folder
    private JPopupMenu rootDecoderMenu; // right-click popup on a decoder

    private JPopupMenu decoderMonitorMenu; // right-click popup on a monitor
    private JMenuItem applyToMonitor;
    private JMenuItem applySeqToMonitor;
    private JFrame owner;

    /**
     * A single listener is shared by all popups so each one can track the node that was
     * right-clicked.
     */
    private final ClickedNodePopupListener clickedNodePopupListener = new ClickedNodePopupListener();
    private Decoder _currentDecoder;
    private DefaultMutableTreeNode lastPressedNode;

    private boolean autoDiscoverNetwork = true;

    private void buildCameraPopupMenu() {
        JMenuItem viewRefImage = new JMenuItem(VIEW_REF_IMAGE);
        JMenuItem disconnect = new JMenuItem(DISCONNECT_CAMERA);

        JMenuItem disconnectServer = new JMenuItem(DISCONNECT_IMAGE_SERVER);
        JMenuItem disconnectAll = new JMenuItem(DISCONNECT_ALL);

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
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null) {
                    // Disconnecting a server from a camera node uses the camera's parent, which is
                    // taken to be the server node.
                    selectedNode = (DefaultMutableTreeNode) selectedNode.getParent();
                    disconnectSelectedNode(selectedNode);
                }
            }
        });

        disconnectAll.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent ev)
            {
                // A missing controlSet or viewer makes this a no-op. Disconnecting runs on a
                // background worker, off the event thread.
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

        cameraMenu = new JPopupMenu();
        cameraMenu.add(viewRefImage);
        cameraMenu.add(disconnect);
        cameraMenu.add(disconnectServer);
        cameraMenu.add(disconnectAll);
        cameraMenu.addPopupMenuListener( clickedNodePopupListener );
    }

    private void addNewDecoderPropertyAction()
    {
        DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
        if (selectedNode == null) return;
        File fileLocation;
        // A folder node supplies its own directory. Any other node falls back to the image servers
        // root directory, and if that directory is not available the user is told and nothing is
        // created.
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
        // Null means the dialog was cancelled. An empty entry is still used.
        if ( ip == null ) {
            return;
        }
        // Create the folder with the matching name...
        final File folder = new File(fileLocation, IO.sanitise(ip));
        // mkdir returns false if the folder already exists, so entering an address that is already
        // present is refused rather than overwriting its decoder.xml.
        if ( ! folder.mkdir() ) {
            JOptionPane.showMessageDialog(Components.getRootFrame(this), "Could not create "+folder);
            return;
        }
        // Add an XML file with the host...
        final File xmlFile = new File(folder, "decoder.xml");
        writeDecoderXml(ip, ip, xmlFile);

        refreshTree();
    }

    private static void writeDecoderXml(final String ip, final String friendlyName, final File xmlFile) {
        try {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8"));
            // The declaration names UTF-8 to match the encoding of the writer above.
            String encoding = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
            String content =
                "<netVuDevice>\n"+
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
            // Write failures are logged and rethrown unchecked, so callers do not have to declare
            // IOException.
            Logger.getLogger(JSiteTree.class).error("", ex);
            throw new RuntimeException(ex);
        }
    }

    // Escapes user-entered text so it stays plain element content in the XML file.
    private static String escapeXml(final String text) {
        // Null is returned unchanged.
        if (text == null) {
            return null;
        }
        // '&' is replaced first; otherwise the '&' inside "&lt;" and "&gt;" would be escaped a
        // second time. Quotes are left as they are because the text goes only into element
        // content, never into attributes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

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

        // The export menu takes the auto-discovery setting that holds when the menu is built.
        JMenuItem exportJson = new JsonMenu(this, JsonOption.IMAGESERVER_EXPORT,autoDiscoverNetwork);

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

        sort.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev)
            {
                DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null) JSiteTree.this.refreshTree(selectedNode);
            }
        });
        // F5 is shown as the sort shortcut and re-sorts the pressed node's subtree.
        sort.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

        showOnlyThisAddress.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev)
            {
                // This acts on the last pressed node and only when it is a folder. Ticking the
                // item hides every other temporary address; unticking it clears the hidden list.
                // Either way the whole tree is rebuilt.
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

    /**
     * A null decoder is ignored, and the previously set decoder stays current.
     */
    private void setCurrentDecoder(Decoder d) {
        if (d != null) {
            _currentDecoder = d;
        }
    }

    private Decoder getCurrentDecoder() {
        return _currentDecoder;
    }

    private void buildDecoderMonitorPopupMenu() {
        JMenuItem proxyMonitor = new JMenuItem(PROXY_MONITOR);
        this.applyToMonitor = new JMenuItem(APPLY_TO_MONITOR);
        this.applySeqToMonitor = new JMenuItem(APPLY_SEQ_TO_MONITOR);

        proxyMonitor.addActionListener(new ActionListener() {
            private String[] getConnections(String urlStr, int offset, int segments) {
                try {
                    URL url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    String[] ips;
                    List<String> values = new ArrayList<String>();
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        // Only the first line of the response is read.
                        String response = br.readLine().trim();
                        // Entries in the response are quoted and separated by `",`. Splitting on
                        // that pair keeps the commas inside an entry, which are split apart
                        // further down.
                        String[] slaveips = response.split("\",");
                        if (slaveips != null && slaveips.length > 0) {
                            // This reads exactly `segments` entries from `offset` onward, so the
                            // response must hold at least offset + segments entries.
                            for (int i=0; i < segments; i++) {
                                String str = slaveips[offset+i].replace("\"","");
                                String[] ps = str.split(",");
                                for (String p : ps) {
                                    // Only parts of the form key=value, with exactly one '=',
                                    // contribute their value. The result is the flat host/camera
                                    // sequence that the connect loop reads two at a time.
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
                // The lookups and viewer changes run later on the event thread, after the popup
                // has finished handling the click.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        final JViewer vc = controlSet.getViewerControl();
                        if (vc != null) {
                            // These casts assume the pressed node is a Monitor whose parent is a
                            // Decoder.
                            Monitor m = (Monitor) selectedNode;
                            Decoder d = (Decoder) m.getParent();
                            setCurrentDecoder(d);
                            // Each monitor owns a block of dSegs entries in the decoder's
                            // connection list, starting at (id - 1) * dSegs. For example, monitor
                            // 2 on a decoder with 4 segments reads entries 4 to 7.
                            int dSegs = getCurrentDecoder().getSegmentCount();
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
                                // The layouts response has one entry per monitor, indexed by
                                // monitor id - 1. The decoder's layout is mapped to the nearest
                                // observer layout, and that layout's segment count limits how many
                                // connections are added.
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
                                // Connecting is queued as a further event so that it runs after
                                // the disconnect and the layout change above.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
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

        this.applySeqToMonitor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                JSiteTree.this.setDecoderMonitorNode(selectedNode);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The dialog is created with owner, and the sequence is applied only if
                        // the user confirms it. The target monitor is stored before the dialog
                        // opens and read back afterwards.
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
                // The pressed node is passed on as it is, whether or not it is null.
                applyObserverLayoutToDecoderMonitor(selectedNode);
            }
        });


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
        rename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final String newName = JOptionPane.showInputDialog(Components.getRootFrame(JSiteTree.this),
                        "Enter the new name for this decoder.");
                if ( newName == null ) {
                    return;
                }
                // This assumes the pressed node is a Decoder.
                Decoder decoder = (Decoder) getTreeNodeFromMousePress();
                File file = decoder.getMineRioDeviceDom().getXmlFile().getParentFile();
                File newFilename = new File(file.getParent(), newName);
                // If the folder cannot be renamed, this throws before any new XML is written, so
                // the old folder and file stay as they were.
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
            Decoder _decoder = null;

            // The first call only stores the decoder. Later calls also tell the model that the
            // newly stored decoder node changed.
            private void setDecoder(Decoder d) {
                if (_decoder != null) {
                    _decoder = d;
                    model.get().nodeChanged(_decoder);
                } else {
                    _decoder = d;
                }
            }

            public void actionPerformed(ActionEvent ev) {
                final DefaultMutableTreeNode selectedNode = getTreeNodeFromMousePress();
                if (selectedNode != null && selectedNode instanceof Decoder) {
                    Decoder d = (Decoder) selectedNode;
                    setDecoder(d);
                    File xmlFile = _decoder.getMineRioDeviceDom().getXmlFile();
                    File parentDir = xmlFile.getParentFile();
                    // The XML file is deleted first because File.delete removes a directory only
                    // when it is empty. Neither result is checked, so the tree node is removed
                    // even if the files remain.
                    xmlFile.delete();
                    parentDir.delete();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            TreeNode parentNode = selectedNode.getParent();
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


}
