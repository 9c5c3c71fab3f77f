package uk.org.minerio.swing;
import fj.data.Option;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Decoder;
import uk.org.minerio.control.DecoderCgiCommandGenerator;
import uk.org.minerio.control.EvdaDecoderQueryParams;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.IDecoderNode;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Segment;
import uk.org.minerio.control.TransferableData;
import uk.org.minerio.control.VanguardDecoderCgiCommandGenerator;
import uk.org.minerio.util.Strings;

public final class JSiteTree extends JTree implements MouseListener,
        TreeExpansionListener {
                
            
    public final ControlSet controlSet;
    private final DefaultMutableTreeNode storedImageServers;
    private DefaultMutableTreeNode currentSelectedNode;
    private DefaultMutableTreeNode clickedNode;
    private File imageServersRootDir;
    private final EDT<DefaultTreeModel> model;
    private JMenuItem applyToMonitor;
    private JMenuItem applySeqToMonitor;
    private DragSource dragSource;
    private final HttpManager httpManager;

    /**
     * Fills every layout position from 1 to the maximum with consecutive channels starting at the
     * given one; with channel 3 and four positions, channels 3, 4, 5 and 6 go to positions 1 to 4.
     */
    private void updateAllPositions(MineRioDevice mineRioDevice, int channel) {
        JViewer vc = controlSet.getViewerControl();
        int maxPosition = vc.getLayoutPlugin().getMaxPosition();
        // Wrapping the loop in beginUpdate and endUpdate lets the viewer apply all positions
        // together.
        vc.beginUpdate();
        for (int p = 1; p <= maxPosition; p++) {
            Iterator i = vc.addConnection(ImageSources.fromHostProtocolAndCamera(mineRioDevice.getAddress(), mineRioDevice.getProtocol(), channel + p - 1), p).right().iterator();
            if (i.hasNext()) {
                ViewerConnection conn = (ViewerConnection)i.next();
                vc.disconnect();
            }
        }
        vc.endUpdate();
        
    }
    
    /**
     * A missing directory is logged with a stack trace but null is still returned, so callers need
     * to handle null.
     */
    private File getImageServersRootDir() {
        if (imageServersRootDir == null) {
            Logger.getLogger(getClass()).error("", new IllegalArgumentException());
        }
        return imageServersRootDir;
    }

    /**
     * A null directory is logged and ignored, keeping the previous value.
     */
    private void setImageServersRootDir(File imageServersRootDir) {
        if (imageServersRootDir == null) {
            Logger.getLogger(getClass()).error("", new IllegalArgumentException());
            return;
        }
        this.imageServersRootDir = imageServersRootDir;
    }

    private class CellRenderer extends DefaultTreeCellRenderer {
        
        private final Border lineBorder
                = UIManager.getBorder("List.focusCellHighlightBorder");
        
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            Object userObject = node.getUserObject();
            // The focus border is drawn only while a popup is open for a clicked node, and only on
            // the current selection.
            if (clickedNode != null) {
                if (node == currentSelectedNode) {
                    setBorder(lineBorder);
                } else {
                    setBorder(null);
                }
            } else {
                setBorder(null);
            }
            // The tooltip is cleared first because one renderer is shared by all rows and would
            // otherwise keep the last row's tooltip.
            setToolTipText(null);
            // Decoder nodes are tested by node type before the user object, because their look
            // comes from the node itself.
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
                    // A disabled camera is still drawn enabled whenever the viewer is neither idle
                    // nor live, matching the selection rule in TreeSelectionModel.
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
                    // Only the disabled icon is set here; the ordinary icon is left as whatever
                    // the superclass chose.
                    setDisabledIcon(JSiteTreeIconFactory.getInactiveCameraIcon());
                }
                // The row height is capped to the camera icon height so camera rows match each
                // other whatever icon is shown.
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

    private static final class SiteInfoFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return Strings.equalsIgnoreCase(name, "siteinfo.ini");
        }
    }

    private static final class DecoderFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return Strings.equalsIgnoreCase(name, "decoder.xml");
        }
    }

    private static final class DirectoryFilter implements FileFilter {
        public boolean accept(File f) {
            return f.isDirectory();
        }
    }
    
    private final class TreeSelectionModel extends DefaultTreeSelectionModel {
        TreeSelectionModel() {
            selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION;
        }
        protected boolean canPathsBeAdded(TreePath[] paths) {
            return super.canPathsBeAdded(paths);
        }
        /**
         * A null path is ignored instead of clearing the selection, and a disabled camera can only
         * be selected while the viewer is neither idle nor live.
         */
        public void setSelectionPath(TreePath path) {
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                if (node.getUserObject() instanceof Camera) {
                    Camera camera = (Camera)node.getUserObject();
                    JViewer vc = controlSet.getViewerControl();
                    if (camera.isEnabled() || !(vc.getState().equals(uk.org.minerio.swing.State.IDLE) || vc.getState().equals(uk.org.minerio.swing.State.LIVE))) {
                        super.setSelectionPath(path);
                    }
                } else {
                    super.setSelectionPath(path);
                }
            }
        }
    }
    
    private final class DragGestureHandler implements DragGestureListener {
        public void dragGestureRecognized(DragGestureEvent ev) {
            // The node under the mouse press, not the selection, decides what is dragged, so an
            // unselectable disabled camera can still be dragged.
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

                    addImageServerPropertiesToHostData(mineRioDevice);

                    TransferableData transferableData = new TransferableData(JSiteTree.this, Option.none());
                    transferableData.setHost(mineRioDevice.getAddress(), mineRioDevice.getProtocol());
                    transferableData.setCamera(camera.getChannel());
                    transferableData.setName(camera.getTitle());
                    // A drag made while the viewer is idle asks the drop target to start live
                    // viewing.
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
                        // The root folder cannot be dragged; only folders below it can.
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

    private static final class SegmentDragSourceHandler extends DragSourceAdapter {

        public void dragEnter(DragSourceDragEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
        }
        
        public void dragExit(DragSourceEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
        }
    }

    private static final class CameraDragSourceHandler extends DragSourceAdapter {

        public void dragEnter(DragSourceDragEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
        }

        public void dragExit(DragSourceEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
        }

    }

    private static final class ImageServerDragSourceHandler extends DragSourceAdapter {

        public void dragEnter(DragSourceDragEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
        }

        public void dragExit(DragSourceEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
        }

    }

    private static final class FolderDragSourceHandler extends DragSourceAdapter {

        public void dragEnter(DragSourceDragEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
        }

        public void dragExit(DragSourceEvent dsde) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
        }

    }

    private final class DropTargetHandler extends DropTargetAdapter {

        private void handleImageServerDrop(DropTargetDropEvent ev, DefaultMutableTreeNode destinationNode) {
            DefaultMutableTreeNode imageServerNode = getLastPressedNode();
            if (imageServerNode == null) {
                return;
            }
            DefaultMutableTreeNode sourceNode = (DefaultMutableTreeNode)imageServerNode.getParent();
            // A drop back onto the node's own parent, or onto nothing, is rejected so the tree is
            // left unchanged.
            if (sourceNode == null || destinationNode == null || sourceNode == destinationNode) {
                ev.rejectDrop();
                return;
            }
            // Either flavour is accepted here, because camera drags carry TransferableData while
            // image server drags carry the image server flavour.
            if (!ev.isDataFlavorSupported(MineRioDevice.IMAGE_SERVER_DATA_FLAVOR)) {
                if (!ev.isDataFlavorSupported(TransferableData.DATA_FLAVOR)) {
                    ev.rejectDrop();
                    return;
                }
            }
            // Only a move is handled; a source offering only copy or link is turned away before
            // acceptDrop is called.
            if ((ev.getSourceActions() & DnDConstants.ACTION_MOVE) == 0) {
                ev.rejectDrop();
                return;          
            }
            // Dropping onto another image server files the dragged server beside it, in that
            // server's parent folder, rather than inside it.
            if (destinationNode.getUserObject() instanceof MineRioDevice) {
                destinationNode = (DefaultMutableTreeNode)destinationNode.getParent();
            }
            ev.acceptDrop(DnDConstants.ACTION_MOVE);
            // A node under storedImageServers is moved as a stored entry, any other as a temporary
            // one; the drop is acceptd before the move, so dropComplete reports the move's own
            // result.
            boolean wasSuccessful = imageServerNode.isNodeAncestor(storedImageServers) ? moveStoredImageServer(imageServerNode, sourceNode, destinationNode) : moveTemporaryImageServer(imageServerNode, sourceNode, destinationNode);
            ev.dropComplete(wasSuccessful);
            // Expanding and reselecting the moved node afterwards keeps it visible and selected at
            // its new position.
            fireTreeExpanded(new TreePath(imageServerNode.getPath()));
            setSelectionPath(new TreePath(imageServerNode.getPath()));
        }

        private void handleSegmentDrop(DropTargetDropEvent ev, DefaultMutableTreeNode destinationNode) {
            DefaultMutableTreeNode sourceNode = getTreeNodeFromMousePress();
            // The cast relies on drop() only routing Segment nodes here.
            final Segment s = (Segment)destinationNode;
            // Dropping a segment onto itself does nothing, and the drop is neither accepted nor
            // rejected on this path.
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
                        // A segment sits two levels below its decoder, so the grandparent is the
                        // Decoder that owns it.
                        Decoder decoder = (Decoder)s.getParent().getParent();
                        // The decoder's current settings are read first so the generated command
                        // changes only this segment and keeps the rest of its configuration.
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

                        // Eveda decoders need their own parameter builder; every other decoder
                        // type gets the Vanguard command generator.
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

                        // Only the first generated command is sent.
                        URL url = new URL(cgiCommand[0]);
                        // The request is given 10000 ms, ten seconds, to finish.
                        ht = new HttpTask(ConnectionFactories.fromURL(url), 10000);
                        try {
                            // Interruption is logged rather than rethrown, so the thread simply
                            // ends with the segment already updated in the tree.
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
            DefaultMutableTreeNode destinationNode = getTreeNodeForLocation(ev.getLocation().x, ev.getLocation().y);
            if (destinationNode instanceof Segment) {
                handleSegmentDrop(ev, destinationNode);
            } else {
                handleImageServerDrop(ev, destinationNode);
            }
        }

        public void dragOver(DropTargetDragEvent ev) {
            autoscroll(JSiteTree.this, ev.getLocation());
            TreePath path = getPathForLocation(ev.getLocation().x, ev.getLocation().y);
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                // Folders, image servers and the two image server roots take moves; collapsed
                // branches are expanded while hovering so a deeper target can be reached.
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
                    // A locked segment refuses drops, and a segment only accepts camera data as a
                    // copy.
                    if (!s.isLocked()) {
                        if (ev.isDataFlavorSupported(TransferableData.DATA_FLAVOR)) {
                            ev.acceptDrag(DnDConstants.ACTION_COPY);
                            return;
                        }
                    }
                }
            }
            // Anything not accepted above is rejected, which also covers hovering over empty
            // space.
            ev.rejectDrag();

        }
        
        /**
         * When the cursor comes within 15 pixels of any visible edge, a 30 by 30 pixel square
         * centred on the cursor is scrolled into view, moving the tree towards that edge. For
         * example, at y = 5 inside a view starting at y = 0, the square from y = -10 to 20 is
         * scrolled in.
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
    
    private final class JSiteTreeKeyListener extends KeyAdapter {
        
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F5) {
                refreshTreeFully();
            }
            
        }
        
    }
    
    private final class ClickedNodePopupListener implements PopupMenuListener {

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            
        }

        /**
         * Clearing clickedNode removes the focus border; the repaint is queued so it runs after
         * the popup has closed.
         */
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            clickedNode = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
            clickedNode = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        }
        
    }
    
    /**
     * Collapsing also goes through treeExpanded, so either action on a decoder makes it the
     * current decoder.
     */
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

    public void setApplyToMonitorEnabled(boolean b){
        applyToMonitor.setEnabled(b);
    }

    public void setApplySeqToMonitorEnabled(boolean b){
        applySeqToMonitor.setEnabled(b);
    }

    /**
     * Keys are matched without regard to case against the SiteListProperty names; unknown keys,
     * and values that are empty or the text "null" from a missing entry, leave the device
     * unchanged.
     */
    private void setMineRioDeviceProperty(MineRioDevice device, JSONObject jsonObject)
    {
        HostData hostData = device.getAddress().getHostData();
        Iterator keys = jsonObject.keySet().iterator();

        while( keys.hasNext() )
        {
           String propertyString = (String)keys.next();
           String propertyLowercase = propertyString.toLowerCase();
           // String.valueOf never returns null, so a missing value arrives as the text "null"
           // rather than null.
           String propertyValue = String.valueOf(jsonObject.get(propertyString.toString()));

           // guard against null and empty
           if (null != propertyValue)
           {
              if (!propertyValue.isEmpty())
              {
                 if (propertyLowercase.compareTo(SiteListProperty.address.toString()) == 0)
                 {
                    device.setAddress(propertyValue);
                 }
                 else if (propertyLowercase.compareTo(SiteListProperty.servername.toString()) == 0)
                 {
                    device.setName(propertyValue);
                 }
                 else if (propertyLowercase.compareTo(SiteListProperty.username.toString()) == 0)
                 {
                    hostData.setUsername(propertyValue);
                 }
                 else if (propertyLowercase.compareTo(SiteListProperty.password.toString()) == 0)
                 {
                    // The password is stored as a char array, as HostData expects.
                    hostData.setPassword(propertyValue.toCharArray());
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
    }

}
