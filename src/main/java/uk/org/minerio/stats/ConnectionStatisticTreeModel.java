/*
 * Keeps a single shared tree model, got through getConnectionStatisticTreeModel, and grows it as
 * addValue reports frames: the first frame from a host adds a host node under the root, the first
 * frame on one of its channels adds a channel node under that host, and every frame adds its
 * length to both nodes' Statistic. Two maps find existing nodes by key without searching the tree.
 * All tree changes run on the event dispatch thread, so a JTree can show the model.
 */
package uk.org.minerio.stats;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import uk.org.minerio.io.ImageBuffer;

/**
 * Tree of received-frame statistics: one node per host, under it one node per channel, each
 * counting frames and bytes. Fed by the displayer with every frame it shows.
 */
public class ConnectionStatisticTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 1L;

    /**
     * Created eagerly with a private constructor, so every caller shares the same counts.
     */
    private static final ConnectionStatisticTreeModel INSTANCE = new ConnectionStatisticTreeModel();

    private final Map<String, DefaultMutableTreeNode> hostNodes = new HashMap<String, DefaultMutableTreeNode>();
    /**
     * Channel keys include the host, as in "a/2" and "b/2", so the same channel number on two
     * hosts gets two nodes. Both maps are used only inside the runnable queued by addValue, so
     * only on the event thread.
     */
    private final Map<String, DefaultMutableTreeNode> channelNodes = new HashMap<String, DefaultMutableTreeNode>();

    /**
     * Frames and bytes received for one host or channel.
     */
    public static class Statistic {
        private final String name;
        private long frames;
        private long bytes;

        Statistic(String name) {
            this.name = name;
        }

        /**
         * The counters are read and written under the Statistic's own lock, so each getter gives a
         * whole value from any thread.
         */
        public synchronized long getFrames() {
            return frames;
        }

        public synchronized long getBytes() {
            return bytes;
        }

        synchronized void add(long length) {
            frames++;
            bytes += length;
        }

        @Override
        public synchronized String toString() {
            // A JTree labels each node with this text; nodeChanged in addValue makes it read the
            // text again.
            return name + ": " + frames + " frames, " + bytes + " bytes";
        }
    }

    private ConnectionStatisticTreeModel() {
        super(new DefaultMutableTreeNode("Connections"));
    }

    public static ConnectionStatisticTreeModel getConnectionStatisticTreeModel() {
        return INSTANCE;
    }

    /**
     * Counts buffer under its host and channel; the tree is updated on the event dispatch thread.
     */
    public void addValue(final ImageBuffer buffer) {
        // The values are read on the caller's thread, before the hand-off; a null host becomes the
        // key "null".
        final String host = String.valueOf(buffer.getHost());
        final int channel = buffer.getChannel();
        final int length = buffer.getDataLength();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DefaultMutableTreeNode hostNode = hostNodes.get(host);
                if (hostNode == null) {
                    hostNode = new DefaultMutableTreeNode(new Statistic(host));
                    hostNodes.put(host, hostNode);
                    // Appending through insertNodeInto keeps hosts in arrival order and tells the
                    // tree's listeners about the new node.
                    insertNodeInto(hostNode, (DefaultMutableTreeNode) getRoot(), getChildCount(getRoot()));
                }
                String channelKey = host + "/" + channel;
                DefaultMutableTreeNode channelNode = channelNodes.get(channelKey);
                if (channelNode == null) {
                    channelNode = new DefaultMutableTreeNode(new Statistic("Channel " + channel));
                    channelNodes.put(channelKey, channelNode);
                    insertNodeInto(channelNode, hostNode, hostNode.getChildCount());
                }
                ((Statistic) hostNode.getUserObject()).add(length);
                ((Statistic) channelNode.getUserObject()).add(length);
                nodeChanged(hostNode);
                nodeChanged(channelNode);
            }
        });
    }
}
