/*
 * Turns site tree selections into the map factory's current folder. For each new lead selection,
 * it works out a canonical directory from the node's user object. A device gives its own
 * directory, a camera gives its parent device's directory, a File gives itself, and a String gives
 * the tree's stored server directory. The path is recorded as the last clicked folder, and the map
 * is then either pointed at that site folder or cleared when the path is empty. Selections are
 * ignored while the map control is in design mode.
 */
package com.ixvoza.utils.sitemap.swing;

import java.io.File;
import java.io.IOException;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Camera;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.MineRioDevice;

public final class SiteMapJSiteTreeSelectionListener
        implements TreeSelectionListener {
    private final DMMapFactory dmMapFactory;
    /**
     * Kept between events, so a node whose user object matches none of the four checked types
     * reuses the previous selection's path.
     */
    private String canonicalPath = "";
    private final JSiteTree siteTree;

    public SiteMapJSiteTreeSelectionListener(DMMapFactory mapFactory,
                                             JSiteTree siteTree) {
        dmMapFactory = mapFactory;
        this.siteTree = siteTree;
    }

    public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
        // Checked first so that switching tree nodes cannot change the folder while a map is being
        // edited.
        if (dmMapFactory.getMapPanel().getMapControl().isDesignMode()) {
            return;
        }
        if (treeSelectionEvent == null) {
            return;
        }
        if (treeSelectionEvent.getNewLeadSelectionPath() == null) {
            return;
        }
        DefaultMutableTreeNode selected =
                (DefaultMutableTreeNode) treeSelectionEvent.getNewLeadSelectionPath().getLastPathComponent();
        if (selected == null) {
            return;
        }
        try {
            if (selected.getUserObject() instanceof MineRioDevice) {
                MineRioDevice newImageServer =
                        (MineRioDevice) selected.getUserObject();
                canonicalPath =
                        newImageServer.getDirectory().getCanonicalPath();
            } else if (selected.getUserObject() instanceof Camera) {
                // A camera node resolves to its parent device's directory; this assumes the parent
                // node holds a MineRioDevice.
                DefaultMutableTreeNode parent =
                        (DefaultMutableTreeNode) selected.getParent();
                MineRioDevice newImageServer =
                        (MineRioDevice) parent.getUserObject();
                canonicalPath =
                        newImageServer.getDirectory().getCanonicalPath();
            } else if (selected.getUserObject() instanceof File) {
                File siteTreeFolder = (File) selected.getUserObject();
                canonicalPath = siteTreeFolder.getCanonicalPath();
            } else if (selected.getUserObject() instanceof String) {
                canonicalPath =
                        siteTree.getStoredImageServerDirectory().getCanonicalPath();
            }
        } catch (IOException ex1) {
            // Resetting to an empty path sends the flow into the clear branch below instead of
            // reusing a stale folder.
            Logger.getLogger(getClass()).error("", ex1);
            canonicalPath = "";
        }
        // Recorded even when empty, before the map is loaded or cleared.
        dmMapFactory.setLastClickedFolder(canonicalPath);
        // An empty path clears the map data rather than building a File from an empty string.
        if (canonicalPath.isEmpty()) {
            dmMapFactory.getMapPanel().getMapControl().clearData("");
        } else {
            dmMapFactory.setSiteFolder(new File(canonicalPath));
        }
    }
}
