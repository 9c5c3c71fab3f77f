package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import uk.org.minerio.awt.DefaultLayoutPlugin;
import uk.org.minerio.event.SiteConnectionEvent;
import uk.org.minerio.event.SiteConnectionListener;
import uk.org.minerio.swing.JViewer;

/**
 * <code>SiteDatabaseControlSupport</code> provides a class to provide 
 * the site database control functions in applications.
 */
public class SiteDatabaseControlSupport
    extends MineRioControlSupport
    implements SiteDatabaseControl
{

//--Members--

	/**
	 * The folder in which the site information files are to be found.
	 */
	private File rootFolder;
	
	/**
	 * The root node of the database tree. Parents and children can be 
	 * derived from the relative structure in the tree of files.
	 */
	private SiteNode rootNode;

    /**
     * A reference to the object that this class supports.
     */
    private SiteDatabaseControl supportedClass = null;
    /**
     * List of listeners interested in receiving the connection signal
     */
    private Vector siteConnectListeners;

//--Constructors--

	/**
	 * Creates a new <code>SiteDatabaseControlSupport</code> instance.
	 * Generates an instance of the class.
	 */
	public SiteDatabaseControlSupport(SiteDatabaseControl creator) {
		super();
		rootFolder = null;
		rootNode = null;
		siteConnectListeners = new Vector();
        supportedClass = creator;
	}

//--Java Bean Methods--

	/**
	 * 
	 * This method is from the PropertyChangeListener interface. This class does NOT need to listen
	 * for any such events hence the empty implementation.
	 * 
	 */
	public void propertyChange(PropertyChangeEvent pce) {
	}

	private final PropertyChangeListener listener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent pce) {
			SiteDatabaseControlSupport.this.propertyChange(pce);
		}
	};

	public PropertyChangeListener propertyChangeListener() {
		return listener;
	}


//--SiteDatabaseControl Methods--
    
    /**
     * Adds a SiteConnectionListener to begin receiving SiteConnectionEvents.
     * @param scl The listener to add
     */
    public void addSiteConnectionListener(SiteConnectionListener scl)
    {
        siteConnectListeners.addElement(scl);
    }
    
    /**
     * Removes a SiteConnectionListener so that it no longer receives SiteConnectionEvents.
     * @param scl The listener to remove
     */
    public void removeSiteConnectionListener(SiteConnectionListener scl)
    {
        siteConnectListeners.removeElement(scl);
    }
    
    /**
     * Specifies the root folder in which the files associated with the 
     * site database are to be found.
	 * @param   pathname 	   - The absolute path of the root folder of the database.
	 */
	public void setRootFolder(String pathname)
		throws FileNotFoundException
	{
		setRootFolder(new File(pathname));
	}
	/**
	 * Specifies the root folder in which the files associated with the 
	 * site database are to be found.
	 * @param   folder = The File representing the root folder of the database.
	 */
	public void setRootFolder(File folder)
		throws FileNotFoundException
	{
		// A null folder is ignored and the current root is kept. A path that is missing or not a
		// directory throws with its absolute path, and the previous root and tree are kept.
		if (folder != null)
		{
			// Check that the folder exists.
			if (folder.exists() && folder.isDirectory())
			{
				rootFolder = folder;
				// The tree is rebuilt only after the folder is accepted, so getRootNode stays null
				// until a valid folder is set or refresh is called.
				refresh();
			}
			else {
				throw (new FileNotFoundException(folder.getAbsolutePath()));
			}
			
		}
	}
	
	/**
	 * Returns the root folder where the site database is located (ie. a record 
	 * of the root folder as already set).
	 */
	public File getRootFolder()
	{
		return rootFolder;
	}
	
	/**
	 * Refreshes the list of files in the directory structure. 
	 * The folder tree is traversed from the root and a new node structure 
	 * generated.
	 */
	public void refresh() {
		// Replaces the whole tree; nodes obtained earlier still belong to the old tree.
		rootNode = new SiteNode(null, rootFolder);
	}
	
			
	/**
	 * Returns the child of parent at index indexed.
	 * 
	 * @param parent SiteNode - the parent of the required child
	 * @param index int - index of the required child
	 */
	public SiteNode getChildNode( SiteNode parent, int index ) {
		if (parent != null)
			return parent.getChild(index);
		return null;
	}

    /**
     * Returns the number of children node of the parent.
     *
     * @param parent SiteNode - the parent of the required child
     */
    public int getNumberOfChildrenNodes( SiteNode parent) {
        if (parent != null)
		return parent.getNumberOfChildren();
        return 0;
    }
	
	/**
	 * Returns the index of child in parent.
	 * 
	 * @param parent = The SiteNode of the parent
	 * @param child = The SiteNode of the child
	 */
	public int getIndexOfChildNode( SiteNode parent, SiteNode child ) {
		// Returns -1 when either argument is null.
		if ( (parent != null) && (child != null) )
			return parent.getIndexOfChild(child);
		else return -1;
	}
	
	/**
	 * Returns a reference to the root site database node of the database.
	 * This node will have a folder associated and may or may not have a 
	 * SITEINFO.INI file associated.
	 */
	public SiteNode getRootNode() {
		return rootNode;
	}
		
	/**
	 * Tests whether a SiteNode of the database is a leaf node. 
	 * That is, it has a SITEINFO.INI file associated with it and is 
	 * therefore a site definition record.	 
	 * @param  node = The SiteNode to be tested
	 * @return true if node is a leaf node, otherwise false.
	 */
	public boolean isLeafNode ( SiteNode node ) {
		if (node != null)
			return node.isLeaf();
		else
			return false;
	}
	
    /**
     * Creates a new connection to a MineRio camera group and 
     * sets it up.
     * @param node - The node to connect to
     */
    public void connectTo(SiteNode node) {
        ControlSet cs = getControlSet();
		JViewer vc = null;
        // node must not be null, because its site info is read before the leaf check.
        SiteInfo siteinfo = node.getSiteInfo();
        int listeners = 0;
        SiteConnectionListener scl = null;
        SiteConnectionEvent sce = null;
        
        // Default to no bandwidth limit, position 1 camera
        int bandwidth = 0;
        int startcam = 1;
        int maxpos = 1;
        
        // A non-leaf node, a missing control set or a missing viewer makes this a silent no-op
        // with no listener calls.
        if (node.isLeaf())
        {
            if (cs != null)
            {
                vc = cs.getViewerControl();
                if (vc != null)
                {
                    String host = siteinfo.getParameter("SITEINFO", "address");
                    // Set the bandwidth if there is one
                    String temp = siteinfo.getParameter("SITEINFO", "bandwidth");
                    if ((temp != null) && (temp.length() > 0))
                    {
                        // A missing or empty value keeps 0 (no limit), and setRate is still
                        // called, replacing any earlier rate. A non-numeric value throws
                        // NumberFormatException before any connection is tried.
                        bandwidth = Integer.parseInt(temp);
                    }
                    vc.setRate(bandwidth);
                    // Live Resolution first
                    temp = siteinfo.getParameter("SITEINFO", "liveres");
                    if (temp != null)
                    {
                        // "2" gives med, "3" gives lo and any other present value gives hi. An
                        // absent key leaves the viewer's current live resolution.
                        if (temp.equals("2"))
                        {
                            vc.setLiveResolution("med");
                        }
                        else if (temp.equals("3"))
                        {
                            vc.setLiveResolution("lo");
                        }
                        else
                        {
                            vc.setLiveResolution("hi");
                        }
                    }
                    // Record Resolution next
                    temp = siteinfo.getParameter("SITEINFO", "repres");
                    if (temp != null)
                    {
                        // Same mapping as liveres, applied to playback resolution.
                        if (temp.equals("2"))
                        {
                            vc.setPlaybackResolution("med");
                        }
                        else if (temp.equals("3"))
                        {
                            vc.setPlaybackResolution("lo");
                        }
                        else
                        {
                            vc.setPlaybackResolution("hi");
                        }
                    }
                    // Set the multiview layout mode
                    temp = siteinfo.getParameter("SITEINFO", "multimode");
                    if (temp != null) 
                    {
                        // Any present value installs a new DefaultLayoutPlugin. Only "1", "2" and
                        // "3" then choose four, nine or sixteen way; other values keep the
                        // plugin's own layout.
                        vc.setLayoutPlugin(new DefaultLayoutPlugin(vc));
                        if (temp.equals("3"))
                        {
                            vc.getLayoutPlugin().setLayout(Layout.SIXTEEN_WAY);
                        }
                        else if (temp.equals("2"))
                        {
                            vc.getLayoutPlugin().setLayout(Layout.NINE_WAY);
                        }
                        else if (temp.equals("1"))
                        {
                            vc.getLayoutPlugin().setLayout(Layout.FOUR_WAY);
                        }
                    }
                    // Get the startcam
                    temp = siteinfo.getParameter("SITEINFO", "startcam");
                    if ((temp != null) && (temp.length() > 0))
                    {
                        // A missing or empty value keeps camera 1; a non-numeric value throws
                        // before connecting.
                        startcam = Integer.parseInt(temp);
                    }
                    // Connect to the primary host, multiview position 1
                    boolean connected = vc.addConnection(ImageSources.fromHostProtocolAndCamera(Hosts.fromString(host), vc.getProtocol(), startcam), 1).isRight();
                    if (connected)
                    {
                        // Only connect to more than one position if the first one could be
                        // established.
                        // The maxpos is the camera count or the panel count, whichever is smaller.
                        maxpos = (vc.getNumberOfViewerPanels() > vc.getCameras().length) ? vc.getCameras().length: vc.getNumberOfViewerPanels();
                        // Connect each camera to successive camera starting at startcamera index, in 
                        // succesive multiview positions starting at position 2
                        for (int i=1;i<maxpos;i++)
                        {
                            // Position p gets camera startcam + p - 1. For example, startcam 3 and
                            // maxpos 4 put cameras 3, 4, 5, 6 in positions 1 to 4. The results of
                            // these calls are not checked.
                            vc.addConnection(ImageSources.fromHostProtocolAndCamera(Hosts.fromString(host), vc.getProtocol(), startcam + i), i + 1);
                        }
                    }                
                    // Set the image format
                temp = siteinfo.getParameter("SITEINFO", "imageformat");
                if (temp != null) 
                {
                    // "mpeg4" selects "mp4" and any other present value selects "jfif". This runs
                    // whether or not the connection succeeded.
                    if (temp.equals("mpeg4"))
                    {
                        vc.setImageFormat("mp4");
                    }
                    else
                    {
                        vc.setImageFormat("jfif");
                    }
                }
                    // Now we've got this far, notify listeners
                    sce = new SiteConnectionEvent(siteinfo);
                    
                    // The event is always built, but listeners are called, in the order added,
                    // only when position 1 connected.
                    listeners = connected ? siteConnectListeners.size() : 0;
                    for (int i=0;i<listeners;i++)
                    {
                        scl = (SiteConnectionListener)siteConnectListeners.elementAt(i);
                        scl.processSiteConnection(sce);
                    }
                }
            }
        }
    }
    
    /**
     * Breaks a MineRio camera group connection.
     */
    public void disconnect() {
        ControlSet cs = getControlSet();
		JViewer vc = null;
        if (cs != null)
        {
            vc = cs.getViewerControl();
            if (vc != null)
            {
                // Does nothing when there is no control set or no viewer.
                vc.disconnect();
            }
        }
    }
    
}


//--Finish--
