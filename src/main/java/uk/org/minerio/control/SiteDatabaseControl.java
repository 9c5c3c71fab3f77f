package uk.org.minerio.control;

import java.io.File;
import java.io.FileNotFoundException;

import uk.org.minerio.event.SiteConnectionListener;

/**
 * Exposes the site folder tree in the shape a tree model needs: child by index, child count and
 * index of a child. A folder holding siteinfo.ini is a leaf.
 */
public interface SiteDatabaseControl extends MineRioControl {


    /**
     * Sets the root folder of the site database.
     * @param rootFolder root folder of the site database
     * @throws java.io.FileNotFoundException if the given folder does not exist
     */
    void setRootFolder(String rootFolder) throws FileNotFoundException;


    /**
     * Sets the root folder of the site database.
     * @param rootFolder root folder of the site database
     * @throws FileNotFoundException if the given folder does not exist
     */
    void setRootFolder(File rootFolder) throws FileNotFoundException;


    /**
     * Returns root folder of the site database.
     * @return root folder of the site database
     */
    File getRootFolder();


    /**
     * Re-loads the site database information from disk.
     */
    void refresh();


    /**
     * Returns the child node of the specified parent node, at the specified index.
     * @param parent the parent node
     * @param index the index of the node
     * @return the child node, or <code>null</code> if the specified index is out of range
     */
    SiteNode getChildNode(SiteNode parent, int index);


    /**
     * Returns the number of nodes under the specified parent node.
     * @param parent the parent node
     * @return the number of children nodes
     */
    int getNumberOfChildrenNodes(SiteNode parent);


    /**
     * Returns the index of the specified child node, given a parent node.
     * @param parent the parent node
     * @param child the child node
     * @return the index of the child node, or -1 if the specified node is not a child
     */
    int getIndexOfChildNode(SiteNode parent, SiteNode child);


    /**
     * Returns the root node of the site database.
     * @return the root node, or <code>null</code> if no root folder has been set
     */
    SiteNode getRootNode();


    /**
     * Returns whether the specified node is a leaf or not.
     * <p>
     * Default implementation tests for the presence of the 'siteinfo.ini' file;
     * if it exists, the node is a leaf node, otherwise it's not.
     * </p>
     * @param node a node
     * @return <code>true</code> if the node is a leaf node, or <code>false</code> otherwise
     */
    boolean isLeafNode(SiteNode node);


    /**
     * Connects to camera, as identified by the specified <code>SiteNode</code> node.
     * <p>
     * Notifies <code>SiteConnectionListener</code>'s when a connection has been established.
     * </p>
     * @param node the node
     */
    void connectTo(SiteNode node);


    /**
     * Disconnects from the camera.
     * <p>
     * Notifies <code>SiteConnectionListener</code>'s when disconnected.
     * </p>
     */
    void disconnect();


    /**
     * Adds a site connection listener.
     * <p>
     * A site connection listener is notified whenever the application establishes or
     * severs a connection to the camera.
     * </p>
     * @param listener <code>SiteConnectionListener</code> instance
     * @see uk.org.minerio.event.SiteConnectionListener
     */
    void addSiteConnectionListener(SiteConnectionListener listener);


    /**
     * Removes a site connection listener.
     * @param listener <code>SiteConnectionListener</code> instance
     */
    void removeSiteConnectionListener(SiteConnectionListener listener);
}
