package uk.org.minerio.swing;
import java.awt.GraphicsEnvironment;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Decoder;
import uk.org.minerio.control.DecoderCgiCommandGenerator;
import uk.org.minerio.control.EvdaDecoderQueryParams;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutEnum;
import uk.org.minerio.control.Monitor;
import uk.org.minerio.control.Segment;
import uk.org.minerio.control.VanguardDecoderCgiCommandGenerator;
import uk.org.minerio.i18n.Common;

public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener {

    private static final String ERROR = resources.getString("Error");
    
    private static final String ADD_IMAGE_SERVER = resources.getString("AddImageServer");
    private static final String ADD_NEW_DECODER = resources.getString("AddNewDecoder");
    private static final String SORT = resources.getString("Sort");
    private static final String LAYOUT_NOT_SUPPORTED_ON_DECODER = resources.getString("ObserverLayoutNotAvailableAtDecoder");
    
    public final ControlSet controlSet;
    private static final String QUICK_ADD_IMAGE_SERVER = resources.getString("QuickAddImageServer");
    private final DefaultMutableTreeNode storedImageServers;
    private MouseEvent mousePressEvent;
    private JPopupMenu storedImageServerMenu;
    private JPopupMenu temporaryImageServerMenu;
    private final ClickedNodePopupListener clickedNodePopupListener = new ClickedNodePopupListener();
    private final HttpManager httpManager;
    private boolean autoDiscoverNetwork = true;
    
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
                    // Failures to create a directory are shown to the user without being logged.
                    // Every other IOException is logged with its stack trace, and both kinds are
                    // shown in the dialog.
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
                // Sorts and refreshes the node under the recorded mouse press. If that press
                // missed every node, the action does nothing.
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null) {
                    refreshTree(selected);
                }
            }
        });

        // F5 is only the shortcut label shown on this menu item; it triggers only while the popup
        // is open.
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
        // The listener is shared by both popup menus.
        storedImageServerMenu.addPopupMenuListener(clickedNodePopupListener);
    }

    private void buildTemporaryImageServerPopupMenu() throws IOException {
        // The temporary servers menu offers export but not import, so temporary entries can be
        // saved but none can be loaded into that branch.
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
    
    /**
     * Builds one query string per layout segment from the viewer's current CGI commands, keeping
     * only the text after the last '/' and dropping the seq= and cam= parameters. A single command
     * is copied into every segment; with several commands, each fills segments/length consecutive
     * slots, so 4 segments from 2 commands gives [a, a, b, b].
     */
    private static String[] getCGICommands(JViewer jv, int segments) {
        ConnectionFactory[] cgiCommands = jv.getCgiCommandGenerator().getCgiCommands();
        String[] retCGICommands = new String[segments];
        int m;
        String AMP = "&";
        String CAM_TOKEN = "cam=";
        String SEQ_TOKEN = "seq=";
        // One command and more than one segment: the same stripped string goes to every slot. With
        // exactly one segment and one command, the else branch below gives the same result with m
        // = 1.
        if(cgiCommands.length == 1 && cgiCommands.length < segments){
            String s = ConnectionFactories.toString.f(cgiCommands[0]).substring(
            ConnectionFactories.toString.f(cgiCommands[0]).lastIndexOf('/') + 1);
            int seqIndex = s.indexOf(SEQ_TOKEN);
            // When seq= is absent, seqIndex is -1 and this search starts from 0, but the result is
            // only used when seqIndex is not -1.
            int endSeqIndex = s.indexOf(AMP, seqIndex);
            String str = s;
            if(seqIndex != -1){
                // Cuts from the start of seq= to just past the next '&'. If seq= is the last
                // parameter, endSeqIndex is -1, so substring(0) appends the whole string again
                // after the prefix.
                str = s.substring(0,seqIndex) + s.substring(endSeqIndex+1);
            }

            int camIndex = str.indexOf(CAM_TOKEN);
            int endCamIndex = str.indexOf(AMP, camIndex);
            if(camIndex != -1){
                // Same cut for cam=. For "a=1&cam=3&b=2" this leaves "a=1&b=2".
                str = str.substring(0,camIndex) + str.substring(endCamIndex+1);
            }
            for(int i = 0; i < retCGICommands.length; i++){
                retCGICommands[i] = str;
            }
        }
        else if(cgiCommands.length <= segments){
            int i = 0;
             // Integer division. For 3 commands and 4 segments m is 1, so only the first 3 slots
             // are filled and the last stays null. For 2 commands and 4 segments m is 2 and all
             // slots are filled.
             m =segments/cgiCommands.length;
            for(ConnectionFactory cgi : cgiCommands){
                String s = ConnectionFactories.toString.f(cgi).substring(
                ConnectionFactories.toString.f(cgi).lastIndexOf('/') + 1);
                int seqIndex = s.indexOf(SEQ_TOKEN);
                int endSeqIndex = s.indexOf(AMP, seqIndex);
                String str = s;
                if(seqIndex != -1){
                    str = s.substring(0,seqIndex) + s.substring(endSeqIndex+1);
                }
                int camIndex = str.indexOf(CAM_TOKEN);
                int endCamIndex = str.indexOf(AMP, camIndex);
                if(camIndex != -1){
                    str = str.substring(0,camIndex) + str.substring(endCamIndex+1);
                }
                for(int j = 0; j < m; j++){
                    retCGICommands[i++]=str;
                }
            }
        }
        return retCGICommands;
    }

    /**
     * Points a decoder monitor at the viewer's current stream as a single 1x1 segment with the
     * given dwell time and sequence mask. The work runs on a new thread because it writes the
     * device XML and waits on an HTTP request. Nothing happens when no viewer is open, the viewer
     * has no connections, or the node is not a Monitor.
     */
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
                    // A Monitor's parent is assumed to be its Decoder. Any other parent makes this
                    // cast throw on the worker thread.
                    Decoder decoder = (Decoder) m.getParent();
                    // Sets the tree's current decoder, which getCurrentDecoder() reads for the
                    // rest of this run, before any command is built.
                    setCurrentDecoder(decoder);
                    if(getCurrentDecoder().isDecoderTypeEveda()){
                        EvdaDecoderQueryParams cgi = new EvdaDecoderQueryParams(getCurrentDecoder());
                        // Layout.SINGLE has one segment, so getCGICommands returns a single
                        // stripped query.
                        LayoutEnum le = LayoutEnum.fromName(Layout.SINGLE);
                        int segs = le.getSegmentCount();
                        String[] cgiCommands = getCGICommands(vc, segs);
                        m.setLayoutId(le.getIndex());
                        int layoutIndex = getCurrentDecoder().getLayoutIndex(m.getId(), le.name());  // default the added segment window to 1x1
                        m.setLayoutIndex(layoutIndex);
                        // rebuildNode regenerates the monitor's Segment children from the layout
                        // set just above, so it must come after setLayoutId and setLayoutIndex.
                        // The first child is then the only segment.
                        m.rebuildNode();
                        Segment s = (Segment) m.children().nextElement();
                        int id = s.getSegmentId();
                        cgi.setModel(s);
                        // If several connections share this position, the last one wins. The
                        // channel taken from the connection is then replaced by 1, so only the
                        // address, dwell time and mask carry over.
                        for(ViewerConnection conn : vc.getConnectionAtPosition(id)){
                            s.setAddress(conn.getHost(), conn.getProtocol());
                            s.setChannel(conn.getCamera());
                            s.setDwellTime(dwell);
                            s.setSequenceMask(sequence);
                            s.setChannel(1);
                        }
                        // The decoder's XML is saved before the command is sent, so the stored
                        // configuration is updated even if the HTTP request later fails.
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
                        // Only the first generated command is sent, with a 10000 timeout passed to
                        // HttpTask. Failures are only logged, and the user is not told.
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
                        // Vanguard decoders follow the same steps as the Eveda branch above, using
                        // the Vanguard command generator.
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
                // Swing components may only be changed on the event thread, so the repaint is
                // queued there rather than run on this worker thread.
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
        // Copies the viewer's current layout and the camera in each of its segments onto the
        // selected decoder monitor, then sends the matching command to the decoder. This runs on a
        // worker thread for the same reasons as applySequenceToDecoderMonitor.
        new Thread(new Runnable() {
            // Same splitting rules as the static getCGICommands above: one command is copied to
            // every slot, several each fill segments/length consecutive slots, and too many leaves
            // every slot null.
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
                        str = s.substring(0,seqIndex) + s.substring(endSeqIndex+1);
                    }
        
                    int camIndex = str.indexOf(canEquals);
                    int endCamIndex = str.indexOf(ampersand, camIndex);
                    if(camIndex != -1){
                        str = str.substring(0,camIndex) + str.substring(endCamIndex+1);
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
                            str = s.substring(0,seqIndex) + s.substring(endSeqIndex+1);
                        }
        
                        int camIndex = str.indexOf(canEquals);
                        int endCamIndex = str.indexOf(ampersand, camIndex);
                        if(camIndex != -1){
                            str = str.substring(0,camIndex) + str.substring(endCamIndex+1);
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
                        Layout layout = vc.getLayoutPlugin().getLayout();
                        // The decoder must support the viewer's current layout. A layout index of
                        // -1 means it does not, and the run stops before the monitor is saved, so
                        // the monitor keeps its old layout.
                        LayoutEnum le = LayoutEnum.fromName(layout);
                        int segs = le.getSegmentCount();
                        String[] cgiCommands = getCGICommands(vc, segs);
                        cgi.setModel(m);
                        // In the Eveda branch, the layout id is set before the support check, so a
                        // rejected layout still leaves the monitor with the new id while its index
                        // and children stay unchanged.
                        m.setLayoutId(le.getIndex());
                        
                        int layoutIndex = getCurrentDecoder().getLayoutIndex(m.getId(),le.name());
                        if (layoutIndex == -1) {
                            // The error dialog is shown from the worker thread, and the return
                            // also skips the updateUI call at the end.
                            JOptionPane.showMessageDialog(null, LAYOUT_NOT_SUPPORTED_ON_DECODER, "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        m.setLayoutIndex(layoutIndex); 
                        m.rebuildNode();
                        // After rebuildNode, each child segment takes the host, protocol and
                        // camera of the viewer connection at the same position. If several
                        // connections share a position, the last one wins.
                        Enumeration<DefaultMutableTreeNode> segments = m.children();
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
                        // In the Vanguard branch, the support check comes before setLayoutId, so a
                        // rejected layout leaves the monitor untouched.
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
                        Enumeration<DefaultMutableTreeNode> segments = m.children();
                        while (segments.hasMoreElements()) {
                            Segment s = (Segment) segments.nextElement();
                            int id = s.getSegmentId();
                             for(ViewerConnection conn : vc.getConnectionAtPosition(id)){
                                s.setAddress(conn.getHost(), conn.getProtocol());
                                s.setChannel(conn.getCamera());
                             }
                        }

                        getCurrentDecoder().getMineRioDeviceDom().writeXmlFile();
                        // The Vanguard generator takes the decoder as its model and the monitor
                        // separately, while the Eveda branch passes the monitor as its model.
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
                        // Also guards against a null array here, which the Eveda branch does not.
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
    private DragSource dragSource;

    private void initialiseDragAndDrop() {
        // With no display, drag and drop objects cannot be created, so drag and drop setup is
        // skipped and dragSource stays null.
        if(GraphicsEnvironment.isHeadless()) {
            return;
        }
        
        // Get the default DragSource.
        dragSource = DragSource.getDefaultDragSource();

        // Create a new DragGestureRecognizer for this source.
        dragSource.createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_COPY_OR_MOVE, new DragGestureHandler());

        // Registers the tree as a drop target. The DropTarget constructor attaches itself to this
        // component, so no reference to it needs to be kept.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE,
                new DropTargetHandler(), true);
    }


    /**
     * Finds the node under the point where the mouse was last pressed, so menu actions work on the
     * node that was right-clicked rather than on the current selection. Returns null if no press
     * has been recorded or nothing lies under that point.
     */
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
}
