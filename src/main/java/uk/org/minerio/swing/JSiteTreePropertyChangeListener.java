/*
 * Updates the site tree from viewer property changes. A camera or host change is deferred to the
 * Swing event thread, which finds the device node for the viewer's host, refills it with the
 * viewer's cameras, saves those cameras on the device and scrolls to the device node (channel 0)
 * or the camera node with the matching channel. State changes turn on both apply actions for LIVE,
 * only apply-to-monitor for PLAY, and neither for any other state. A preset load during a decoder
 * sequence first applies the observer layout to the monitor node, and a preset unload ends the
 * sequence.
 */
package uk.org.minerio.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.ViewerProperties;

/**
 * A PropertyChangeListener which listens for connection events in the JViewer and
 * updates the JSiteTree accordingly.
 */
public final class JSiteTreePropertyChangeListener implements PropertyChangeListener {

	private final JSiteTree tree;

	JSiteTreePropertyChangeListener(final JSiteTree tree) {
		this.tree = tree;
	}

	public void propertyChange(final PropertyChangeEvent ev){
        // Read once per event; the deferred runnable uses this same viewer.
        final JViewer vc = tree.controlSet.getViewerControl();
        
        if(ViewerProperties.camera.matches(ev) || ViewerProperties.host.matches(ev)) {
            
                
            Runnable ru = new Runnable() {
                
                public void run() {
                    int channel;
                    if (ViewerProperties.camera.matches(ev)) {
                        // Uses the event's new channel, and falls back to the viewer's current
                        // camera when the event carries none.
                        channel = ViewerProperties.camera.newValue(ev).orSome(vc.getCamera());
                    }
                    else {
                        channel = vc.getCamera();
                    }
                    
            
                    // With no host, null is passed; if no node is found, nothing is updated or
                    // scrolled.
                    DefaultMutableTreeNode node = JSiteTree.getImageServerNodeFromAddress(vc.getHost().orSome((Host)null), tree.root);
                    if(node != null){
                        MineRioDevice mineRioDevice = (MineRioDevice) node.getUserObject();
                        
    
                        Camera[] cameras = vc.getCameras();
                        
                        tree.addCamerasToImageServer(EDT.create(node), cameras);
                        
                        mineRioDevice.saveCameras(cameras);
                        
                        TreePath path = null;
                        if(channel == 0){
                            path = new TreePath(node.getPath());
                        } else {
                            // Scans every child, so when several cameras share the channel the
                            // last one wins; if none match, path stays null and there is no
                            // scroll.
                            final Enumeration<?> e = node.children();
                            
                            while(e.hasMoreElements()){
                                final DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
                                // Every child's user object is cast to Camera.
                                final Camera camera = (Camera) n.getUserObject();
                                
                                if(camera.getChannel() == channel)
                                    path = new TreePath(n.getPath());
                            }
                        }
                        
                        if(path != null)
                            tree.performScrollOnPath(path);
                    }
                }
            };
            SwingUtilities.invokeLater(ru);

        } else if(ViewerProperties.state.matches(ev)) {
            
            // The new state is read with some() and compared with LIVE, then PLAY.
            if(ViewerProperties.state.newValue(ev).some().equals(State.LIVE)){
                tree.setApplyToMonitorEnabled(true);
                tree.setApplySeqToMonitorEnabled(true);
            } else if(ViewerProperties.state.newValue(ev).some().equals(State.PLAY)){
                //not allowed to apply Live layout to a non-live connection.
                tree.setApplyToMonitorEnabled(true);
                tree.setApplySeqToMonitorEnabled(false);
            } else {
                tree.setApplyToMonitorEnabled(false);
                tree.setApplySeqToMonitorEnabled(false);
            }
            tree.repaint();
            
        } else if (ViewerProperties.loadPreset.matches(ev) && tree._isDecoderSequence) { 
                //if a new preset is loaded while we're in a decoder sequence we have to apply the 
                //already loading preset layout before we overcut it with our own preset
                tree.applyObserverLayoutToDecoderMonitor(tree._monitorNode);
            
        } else if (ViewerProperties.unloadPreset.matches(ev)){
            // Clearing the flag stops later loadPreset events from applying the observer layout
            // again.
            tree._isDecoderSequence = false;
        }
    }
}
