package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.util.MineRioLog;

/**
 * The DMMapHandler acts as a bridge that allows the MineRioObservver code to
 * dynamically use a licensable DM mapping plugin. If the plugin is not present,
 * this class will, expectedly, not be available.
 */
public class DMMapHandler implements TreeSelectionListener
{
    // <editor-fold defaultstate="expanded" desc="Private Static Final Constants">  
    private final static String ERROR_UNABLE_TO_LOAD_MAP_PROPERTIES = "Unable to load map properties file";
    private final static String ERROR_UNABLE_TO_SAVE_MAP_PROPERTIES = "Unable to save map properties file";
    private final static String TITLE = "Title";
    private final static String VIEW_MAP_MENU_ITEM = "ViewMapMenuItem";
    private final static String MAIN_CLASS = "MainClass";
    private final static String SHOWONTAB = "ShowOnTab";
    private final static String IS_SHOWABLE = "IsShowable";
    private final static String USE_DECORATED_FRAME = "UseDecoratedFrame";
    private final static String ALWAYS_ON_TOP = "AlwaysOnTop";
    private final static String FRAME_X = "FrameX";
    private final static String FRAME_Y = "FrameY";
    private final static String FRAME_W = "FrameW";
    private final static String FRAME_H = "FrameH";
    private final static String PROPERTIES_FILE = "DMMapHandler_prefs.properties";  
    // </editor-fold>
    
    // <editor-fold defaultstate="expanded" desc="Private Variables"> 
    private DMMap _dmMap = null;
    private MineRioDevice _imageServer = null;
    private JComponent _visibleComponent = null;
    
    private boolean _isMappingAvaialble = false;
    private boolean _showMapOnTab = false;
    private boolean _isShowable = true;       // Whether the map is shown in its own window when not shown on the tab
    private boolean _useDecoratedFrame = true;
    private boolean _useAlwaysOntop = true;

    private JTabbedPane _jTabbedPane = null;
    private JDialog _mapFrame = null;   
    private JFrame _parentFrame = null;  // Owner of the map dialog when it is undecorated and always on top
    private DragWindowAdapter _dwa = null;
    
    private ResourceBundle _resources;
    private DMMapActionAdapater _actionAdapter;
    private Properties _properties;
    private Logger _log;
    
    private JMenuItem _viewIMapMenuItem = null;
    
    private File _currentSiteFolder = null;
    // </editor-fold>       
     
    // <editor-fold defaultstate="expanded" desc="Constructor">                
    /**
     * Constructs a new DMMapHandler object and sets the parent of the frame.
     * 
     * @param parent Use the given frame as the parent of this class.
     */
    public DMMapHandler (JFrame parent)
    {
        // Construction never throws for a missing plugin: any failure while loading the class
        // named by MainClass, or while reading the saved settings, leaves mapping unavailable and
        // every later call that checks isDMMappingAvaialble does nothing.
        super();
                        
        setResources(ResourceBundle.getBundle(DMMapHandler.class.getName()));
        setParentFrame (parent); // save the parent frame for later
        // The close listener is added before the plugin is tried, so it is registered even when
        // mapping is unavailable; storeProperties then skips the save.
        getParentFrame().addWindowListener(new MineRioObserverWindowListener());
            
        try
        {
            Class c = Class.forName(getResources().getString (MAIN_CLASS));
            // The class named in the resource bundle must implement DMMap and have a public
            // no-argument constructor, or the cast or lookup throws and mapping is marked
            // unavailable.
            setDMMap ((DMMap) c.getConstructor(null).newInstance(null));

            // If we get here, this means that the mapping works
            setIsMappingAvaialble(true); // Map capability is available

            // Initialise from properties. If none exist, these will be defaulted below
            setProperties(new Properties() );
            // The logger must be set before loadProperties so that failures there can be reported.
            setLog ( Logger.getLogger (MineRioObserVer.class) );

            // A missing or unreadable file is only logged, so the defaults passed to getProperty
            // below take effect on first run.
            loadProperties();
            
            // Now get somme interesting things to be handy for later
            setShowMapOnTab(new Boolean(getProperties().getProperty (SHOWONTAB, "false")));
            setIsShowable(new Boolean(getProperties().getProperty(IS_SHOWABLE, "true")));
            setUseDecoratedFrame(new Boolean(getProperties().getProperty(USE_DECORATED_FRAME, "true")).booleanValue());
            // A saved value other than "true", in any letter case, reads as false, including a
            // misspelt one.
            setUseAlwaysOntop(new Boolean(getProperties().getProperty(ALWAYS_ON_TOP, "false")).booleanValue());
            
            // If we got here, should be OK to carry on...
        } 
        catch (Exception ex) 
        {
           setIsMappingAvaialble(false);
        }      
    }
    // </editor-fold> 
    
    // <editor-fold defaultstate="expanded" desc="Public Methods">                 
    public ControlSet getControlSet()
    {
        ControlSet retCs = null;
        
        if (getDMMap() != null)
        {
            retCs = getDMMap().getControlSet();
        }
        
        return (retCs);
    }
    
    public void setControlSet (ControlSet newCS)
    {
        if (getDMMap() != null)
             getDMMap().setControlSet (newCS);    
    }
    
    public void setJTabbedPane (JTabbedPane tp)
    {
        _jTabbedPane = tp;
    }
        
    /**
     * Sets the DM mapping implementation with a specified folder. This method
     * is intended to take the current folder under focus on the main application
     * site tree component.
     * 
     * @param folder The folder from which the map is to be derived.
     * 
     * @return Returns TRUE only if the folder has changed to a new one
     */
    public boolean setSiteFolder (File folder)
    {
        boolean retBool = false;
        
        // This compares references, not paths, so an equal but distinct File object still counts
        // as a change and rebuilds the map.
        if (folder != getCurrentSiteFolder())
        {
            setCurrentSiteFolder(folder);
            
            if (getDMMap() != null)
            {
                // The plugin may return null, meaning there is nothing to show for this folder;
                // dislayMap then clears the tab or dialog.
                setVisibleComponent(getDMMap().setSiteFolder(folder));
                retBool = true;
            }
            else
            {
                setVisibleComponent(null);
            }
        }
        
        return (retBool);
    }
    
    private void setImageServer (MineRioDevice is)
    {
        // Only a change of server pushes its directory to the plugin; a null server, or one
        // without a directory, keeps the current site folder.
        if (is != getImageServer())
        {
            _imageServer = is;

            if (_imageServer != null)
            {
                File folder = _imageServer.getDirectory();

                if (folder != null)
                {
                    setSiteFolder(folder);
                } 
            }
        }
    }
    
    /**
     * Checks if there is a map to display from the plugin.
     * 
     * @return True only if the is a map to display from the plugin, otherwise false.
     */
    public boolean isVisibleComponent()
    {
        return (_visibleComponent != null);
    }
    
    /**
     * Gets the map view from the plugin.
     * 
     * @return The map view from the plugin.
     */
    public JComponent getVisibleComponent()
    {
        return (_visibleComponent);
    }
    
    public void setVisibleComponent (JComponent c)
    {
        _visibleComponent = c;
    }
    
    /**
     * Checks if DM mapping is available.
     * <p>
     * This also means that if the licensable plugin is present, this class will be
     * functioning and every action will be taken to facilitate the appearance of
     * the plugin map - will be available.
     * 
     * @return True only if the licensable plugin is present, otherwise false
     */
    public boolean isDMMappingAvaialble()
    {
        return (_isMappingAvaialble);
    }
    
    public Point getSecuredLocation()
    {
         // For frame location values, if values don't make sense set (or make) them zero...
         int x = Integer.parseInt(getProperties().getProperty(FRAME_X, "0"));
         int y = Integer.parseInt(getProperties().getProperty(FRAME_Y, "0"));
            
         // get the resolution of the main display window
         Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          
         // Do some checking
         if ((x < 0) || (x > screenSize.getWidth()))
         {
             x = 0;
         }
            
         if ((y < 0) || (y > screenSize.getHeight()))
         {
             y = 0;
         }
         
         Point p = new Point (x, y);
         
         return (p);
    }
    
    public Dimension getSecuredWindowSize()
    {
        // For frame size values, if values don't make sense set (or make) them defaults...
        int w = Integer.parseInt(getProperties().getProperty(FRAME_W, "640"));
        int h = Integer.parseInt(getProperties().getProperty(FRAME_H, "480"));
         
        // get the resolution of the main display window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
         
        // Do some checking
        if ((w < 0) || (w > screenSize.getWidth()))
        {
             w = 640;
        }
          
        if ((h < 0) || (h > screenSize.getHeight()))
        {
            h = 480;
        }

        Dimension d = new Dimension (w, h);

        return (d);        
    }

    /**
     * Actually does the work of choosing the possible types of display, either
     * on the main application tabbed pane, or in a separate dialog.
     * <p>
     * This method should only be invoked if there is a mapping plugin available. 
     */
 public void dislayMap()
 {    
    // Both branches handle the tab layout and the dialog layout, so switching between a component
    // and null updates whichever one is in use.
    if (this.isVisibleComponent())
    {
        if (getViewIMapMenuItem() != null) getViewIMapMenuItem().setEnabled(false);
        
        if (this.isShowMapOnTab())        
        {
            // The tab is found by its localised title, so a second tab with the same title would
            // be replaced instead of the map tab.
            int tabIndex = getJTabbedPane().indexOfTab(getResources().getString(TITLE));
            
            if (tabIndex != -1) // indicates the tab already exists, so replace
            {
                getJTabbedPane().setComponentAt (tabIndex, getVisibleComponent());
            }
            else // need to insert tab
            {  
                // Index 1 places the map right after the first tab, so the pane must already have
                // at least one tab or insertTab throws.
                getJTabbedPane().insertTab(getResources().getString(TITLE), null, getVisibleComponent(), null, 1);
            }          
        }
        else
        {
            if (this.isShowable())
            {
                JPanel panel = null;
                
                // The dialog is built once and reused; later calls only swap its content, which
                // keeps the position and size the user has set.
                if (getMapFrame() == null)
                {
                    // Undecorated, always-on-top dialogs are owned by the parent frame; otherwise by a new frame
                    if (!useDecoratedFrame() && useAlwaysOntop())
                    {
                        // An undecorated always-on-top dialog is owned by the main window; in
                        // every other case it gets a hidden frame of its own as owner, which also
                        // supplies the taskbar icon.
                        setMapFrame(new JDialog (getParentFrame(), false));
                    }
                    else
                    {
                        JFrame jf = new JFrame (); // Define one as the owner
                        jf.setIconImage(MineRioBrandingHelper.getBrandingHelper().getCorporateIconImage());
                        setMapFrame(new JDialog (jf, false));
                    }
                    
                    // setUndecorated must be called before the dialog is first shown or made
                    // displayable, so it stays in this creation path.
                    getMapFrame().setUndecorated(!useDecoratedFrame());

                    // If undecorated, redefine dragging behaviour
                    if (!useDecoratedFrame())
                    {
                        // This is the implementation that manages moving an undecorated frame
                        setDwa(new DragWindowAdapter(getMapFrame()));
                        // The drag adapter is created only for undecorated dialogs; the map
                        // component below is hooked to it under the same condition, so getDwa is
                        // never null there.
                        getMapFrame().addMouseListener(getDwa());
                        getMapFrame().addMouseMotionListener(getDwa());
                    }

                    panel = new JPanel (new BorderLayout());
                    getMapFrame().getContentPane().add (panel);
                    getMapFrame().setLocation (getSecuredLocation());
                    Dimension securedDimension = getSecuredWindowSize();  
                    getMapFrame().setSize(securedDimension);
                }
                else
                {
                    // This relies on the panel added at creation being the only child of the
                    // content pane, at index 0.
                    panel = (JPanel) getMapFrame().getContentPane().getComponent(0);     
                    panel.removeAll();
                }

                JComponent visCom = getVisibleComponent();
                
                panel.add (visCom, BorderLayout.CENTER);

                if (!useDecoratedFrame())
                {
                    // The map component covers the dialog, so it needs the drag listeners too;
                    // each redisplay adds them to the new component.
                    visCom.addMouseListener(getDwa());
                    visCom.addMouseMotionListener(getDwa());
                }
                else
                {
                    String title = getResources().getString(TITLE);

                    if ((getImageServer() != null) && (!getImageServer().getAddress().equals("")))
                    {
                        title += " : " + getImageServer().getAddress();
                    }
                    
                    getMapFrame().setTitle(title);
                }
                
                // The dialog is never made visible here; the View Map menu item does that.
                getMapFrame().validate();
                
                // If the frame is too small, size it to the component
                if ( (getMapFrame().getWidth() < 16)  ||
                     (getMapFrame().getHeight() < 16) )
                    getMapFrame().pack(); // Adjust to our component
                
                // The menu item stays disabled while the content is swapped and is enabled only
                // once the dialog has a map to show.
                if (getViewIMapMenuItem() != null) getViewIMapMenuItem().setEnabled(true);
            }
        }
    }
    else
    {
        if (this.isShowMapOnTab())
        {
            // Without a map component the tab is taken away completely instead of being left
            // empty.
            int tabIndex = getJTabbedPane().indexOfTab(getResources().getString(TITLE));

            if (tabIndex != -1)
            {
                Component c = getJTabbedPane().getComponentAt(tabIndex);
                getJTabbedPane().remove(c);
            }
        }
        else
        {
            if (getViewIMapMenuItem() != null) getViewIMapMenuItem().setEnabled(false);

            if (getMapFrame() != null)
            {
                // The dialog is kept and only cleared, so its position and size are still saved on
                // exit and reused later.
                JPanel panel = (JPanel) getMapFrame().getContentPane().getComponent(0);     
                panel.removeAll();

                String title = getResources().getString(TITLE);

                if ((getImageServer() != null) && (!getImageServer().getAddress().equals("")))
                {
                    title += " : " + getImageServer().getAddress();
                }

                getMapFrame().setTitle(title);
            }
        }
    }       
 }
    
    /**
     * If mapping is available and the map is not shown on the tabbed pane, adds
     * an option to the given menu to view the map in its own dialog.
     * 
     * @param menu The menu item to which to add the option
     */
    public void addViewMenuOption(JMenu menu)
    {
        // The menu option is offered only in dialog mode. The action adapter doubles as a flag so
        // that repeated calls add the item only once.
        if ((this.isDMMappingAvaialble()) && (!isShowMapOnTab()))
        {
            if (getActionAdapter() == null)
            {
                setViewIMapMenuItem(new JMenuItem (getResources().getString(VIEW_MAP_MENU_ITEM)));
                getViewIMapMenuItem().setActionCommand("ViewMap");
                setActionAdapter(new DMMapActionAdapater());
                getViewIMapMenuItem().addActionListener(getActionAdapter());
                // It stays disabled until dislayMap has put a map into the dialog.
                getViewIMapMenuItem().setEnabled(false); // for now
                menu.add(getViewIMapMenuItem());
            }
        }
    }

    /**
     * When a new camera is selected, change the visible map, if appropriate
     * 
     * This only does anything if there is plugin architecture available
     * 
     * @param ev 
     */
    public void valueChanged (TreeSelectionEvent ev) 
    {
        // This can only be called if there's mapping on the system...
        if (isDMMappingAvaialble())
        {
            MineRioDevice newImageServer = null;
            File folder = null;
            boolean redraw = false;
             
            if (ev == null)
            {
                return;
            }
             
            if (ev.getNewLeadSelectionPath() == null)
            {
                return;
            }
             
            DefaultMutableTreeNode selected = (DefaultMutableTreeNode)ev.getNewLeadSelectionPath().getLastPathComponent();
             
            if (selected == null)
            {
                return;
            }
             
            // A server node, or a camera under one, picks the server; a File node changes the site
            // folder; any other node clears the current server.
            if (selected.getUserObject() instanceof MineRioDevice)
            {
                // Invoked if we're on an Image_Server node
                newImageServer = (MineRioDevice) selected.getUserObject();
            }
            else
            {
                if (selected.getUserObject() instanceof Camera)
                {
                    // Invoked if we're a camera of one of the Image_Server nodes
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();  
                    // A camera's parent node is assumed to hold an ImageServer; any other parent
                    // object throws ClassCastException here.
                    newImageServer = (MineRioDevice) parent.getUserObject();
                }
                else 
                {
                    if (selected.getUserObject() instanceof File)
                    {
                        folder = (File) selected.getUserObject();
                        
                        // Consider changing the site folder...
                        if (setSiteFolder(folder))
                        {
                            redraw = true;
                        }
                    }
                }
            }
          
            // Choosing a folder or another kind of node sets the server to null, so that also
            // forces a redraw whenever a server was selected before.
            if (newImageServer != getImageServer())
            {
                setImageServer(newImageServer);  
                redraw = true;
            }  
            
             if (redraw)
             {
                // Redisplay the map on the event dispatch thread, as it changes tabs and the dialog
                Runnable worker = new Runnable()
                {
                    public void run() 
                    {
                        if (isDMMappingAvaialble()) dislayMap();
                    }
                };
                
                SwingUtilities.invokeLater(worker);
             }
        }
    }
    // </editor-fold> 
    
    // <editor-fold defaultstate="expanded" desc="Private methods">       
    private void loadProperties()
    {
        FileInputStream fis = null;

        try
        {
            // The file is resolved against the working directory, so settings depend on where the
            // application was started.
            fis = new FileInputStream(PROPERTIES_FILE);
            getProperties().load(fis);
            fis.close();
        }
        catch(IOException ex)
        {
            if (fis != null) try { fis.close(); } catch(IOException ex1) {}
            MineRioLog.logError(DMMapHandler.class, ERROR_UNABLE_TO_LOAD_MAP_PROPERTIES, ex);
        } 
    }
         
    private void storeProperties()
    {
        FileOutputStream fos = null;

        if (isDMMappingAvaialble())
        {   
            try 
            {
                // The frame geometry is written only if the dialog was ever built; otherwise any
                // values loaded at start are saved back unchanged.
                getProperties().setProperty(SHOWONTAB, String.valueOf(isShowMapOnTab()));
                getProperties().setProperty(IS_SHOWABLE, String.valueOf(isShowable()));
                getProperties().setProperty(USE_DECORATED_FRAME, String.valueOf(useDecoratedFrame()));
                getProperties().setProperty(ALWAYS_ON_TOP, String.valueOf(useAlwaysOntop()));
                
                if (getMapFrame() != null)
                {
                    getProperties().setProperty(FRAME_X, String.valueOf(getMapFrame().getX()));
                    getProperties().setProperty(FRAME_Y, String.valueOf(getMapFrame().getY()));
                    getProperties().setProperty(FRAME_W, String.valueOf(getMapFrame().getWidth()));
                    getProperties().setProperty(FRAME_H, String.valueOf(getMapFrame().getHeight()));
                }
                 
                // Each save overwrites the whole file with the full current set of properties.
                fos = new FileOutputStream(PROPERTIES_FILE);
                getProperties().store(fos, null);      
                fos.close();
            } 
            catch(IOException ex) 
            {
                if (fos != null) try { fos.close(); } catch(IOException ex1) {}
                MineRioLog.logError(DMMapHandler.class, ERROR_UNABLE_TO_SAVE_MAP_PROPERTIES, ex);
            }
        }
    }
    // </editor-fold>     
           
    // <editor-fold defaultstate="expanded" desc="Private classes">   
    /**
     * This class is primarily for moving the frame around the desktop in the
     * case where the frame is undecorated.
     */
    private class DragWindowAdapter extends MouseAdapter implements MouseMotionListener {

        private JDialog m_msgWnd;
        private int m_mousePrevX;
        private int m_mousePrevY;
        private int m_frameX;
        private int m_frameY;
        
        /**
         * Constructs a new class.
         *
         * @param mw The window to adapt.
         */
        public DragWindowAdapter(JDialog mw) {

            m_msgWnd = mw;
        }

        /**
         * Stores some initialisation information based on mpuse press.
         *
         * @param e The mouse event.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);

            m_mousePrevX = e.getX();
            m_mousePrevY = e.getY();
            
            // The frame origin is reset on each press; mouseDragged works from the dialog's
            // current location instead.
            m_frameX = 0;
            m_frameY = 0;
        }

        /**
         * Implements the moving of the frame when in dragging mode.
         *
         * @param e The mouse event.
         */
        @Override
        public void mouseDragged(MouseEvent e) {   
            
            int X = e.getX();
            int Y = e.getY();
            int MsgX = m_msgWnd.getX();
            int MsgY = m_msgWnd.getY();

            // The event coordinates are relative to the component, which moves along with the
            // window, so this delta is measured from the point where the drag began. With the
            // press at x=10 and a drag event at x=15, the window moves 5 pixels.
            int moveX = X - m_mousePrevX;
            int moveY = Y - m_mousePrevY;

            if (moveX == 0 && moveY == 0) return;

            // Smooth dragging
            m_mousePrevX = X - moveX;
            m_mousePrevY = Y - moveY;

            int newFrameX = MsgX + moveX;
            int newFrameY = MsgY + moveY;
            
            m_frameX = newFrameX;
            m_frameY = newFrameY;

            m_msgWnd.setLocation(newFrameX, newFrameY);
            m_msgWnd.repaint();
        }

        /**
         * Not used; dragging is handled in mouseDragged.
         *
         * @param e The mouse event.
         */
        @Override
        public void mouseMoved(MouseEvent e) {
        }

        public JDialog getM_msgWnd() {
            return m_msgWnd;
        }

        public void setM_msgWnd(JDialog m_msgWnd) {
            this.m_msgWnd = m_msgWnd;
        }

        public int getM_mousePrevX() {
            return m_mousePrevX;
        }

        public void setM_mousePrevX(int m_mousePrevX) {
            this.m_mousePrevX = m_mousePrevX;
        }

        public int getM_mousePrevY() {
            return m_mousePrevY;
        }

        public void setM_mousePrevY(int m_mousePrevY) {
            this.m_mousePrevY = m_mousePrevY;
        }

        public int getM_frameX() {
            return m_frameX;
        }

        public void setM_frameX(int m_frameX) {
            this.m_frameX = m_frameX;
        }

        public int getM_frameY() {
            return m_frameY;
        }

        public void setM_frameY(int m_frameY) {
            this.m_frameY = m_frameY;
        }
    }
       
    /**
     * This is primarily here for saving teh properties of the frame accurately
     * on exit.
     * 
     * If the frame is being closed with the parent, the current set up of the
     * frame size and location is otterwise not saved.
     */
    private class MineRioObserverWindowListener extends WindowAdapter
    {
        /**
         * This runs only when the main frame is disposed and fires windowClosed, not when it is
         * merely asked to close.
         */
        @Override
        public void windowClosed(WindowEvent e)
        {
            // When the window is closing, the window listener is registered to 
            // the MineRioObserver frame that should still be present.  Hence
            // we can here call the variable when we store the properties
            
            storeProperties();
        }
    }
    // </editor-fold> 
    
    // <editor-fold defaultstate="expanded" desc="Private Action Listener">       
    private class DMMapActionAdapater implements ActionListener
    {
        public void actionPerformed (ActionEvent evt)
        {
            if (evt.getSource() instanceof JMenuItem)
            {
                JMenuItem mi = (JMenuItem) evt.getSource();

                // This compares references. It works because the command is set from the same
                // literal, but a command set from a string built at run time would not match.
                if (mi.getActionCommand() == "ViewMap")
                {
                    // Before dislayMap has created the dialog, choosing the item does nothing.
                    if (getMapFrame() != null)
                    { 
                        if (!getMapFrame().isVisible())
                        {
                            getMapFrame().setVisible(true);
                        }
                        
                        getMapFrame().toFront();    

                        getMapFrame().repaint();
                     }
                 }
            }
        }
    }
    // </editor-fold> 
    
    private DMMap getDMMap()
    {
        return (_dmMap);
    }
    
    private void setDMMap(DMMap map)
    {
        _dmMap = map;
    }
    
    private MineRioDevice getImageServer()
    {
        return (_imageServer);
    }
        
    /**
     * Is mapping available on this machine?
     * 
     * @param isMappingAvaialble 
     */
    public void setIsMappingAvaialble(boolean isMappingAvaialble)
    {
        _isMappingAvaialble = isMappingAvaialble;
    }
    
    /**
     * Should the map be displayed on the main application tabbed pane
     * 
     * @return true only if the maps should be displayed on the main application tabbed pane
     */
    public boolean isShowMapOnTab()
    {
        return (_showMapOnTab);
    }

    /**
     * Set if the map should be displayed on the main application tabbed pane
     * 
     * @param showMapOnTab
     */
    public void setShowMapOnTab(boolean showMapOnTab)
    {
        _showMapOnTab = showMapOnTab;
    }
    
    /**
     * Are the maps required to be shown?
     * <p>
     * This should only be called when showMapOnTab is false.
     * 
     * @return True only of the map is required to be shown.
     */
    public boolean isShowable()
    {
        return (_isShowable);
    }
    
    /**
     * Set whether the map is required to be shown.
     * <p>
     * This should only be set when ShowMapOnTab is set to false.
     * 
     * @param isShowable True only of the map is required to be shown.
     */
    public void setIsShowable (boolean isShowable)
    {
        _isShowable = isShowable;
    }
    
    public boolean useDecoratedFrame()
    {
        return (_useDecoratedFrame);
    }
    
    public void setUseDecoratedFrame(boolean useDecoratedFrame)
    {
        _useDecoratedFrame = useDecoratedFrame;
    }
       
    public boolean useAlwaysOntop()
    {
        return (_useAlwaysOntop);
    }
    
    public void setUseAlwaysOntop(boolean useAlwaysOntop)
    {
        _useAlwaysOntop = useAlwaysOntop;
    }
    
    public JTabbedPane getJTabbedPane()
    {
        return (_jTabbedPane);
    }
    
    public JDialog getMapFrame()
    {
        return (_mapFrame);
    }
    
    public void setMapFrame(JDialog mapFrame)
    {
        _mapFrame = mapFrame;
    }
    
    public JFrame getParentFrame()
    {
        return (_parentFrame);
    }
    
    public void setParentFrame(JFrame parentFrame)
    {
        _parentFrame = parentFrame;
    }
    
    public DragWindowAdapter getDwa()
    {
        return (_dwa);
    }
    
    public void setDwa(DragWindowAdapter dwa)
    {
        _dwa = dwa;
    }
    
    public ResourceBundle getResources()
    {
        return (_resources);
    }
    
    public void setResources(ResourceBundle resources)
    {
        _resources = resources;
    }
            
    public DMMapActionAdapater getActionAdapter()
    {
        return (_actionAdapter);
    }
    
    public void setActionAdapter(DMMapActionAdapater actionAdapter)
    {
        _actionAdapter = actionAdapter;
    }
    
    public Properties getProperties()
    {
        return (_properties);
    }
    
    public void setProperties(Properties properties)
    {
        _properties = properties;
    }
    
    public Logger getLog()
    {
        return (_log);
    }
    
    public void setLog(Logger log)
    {
        _log = log;
    }
    
    public JMenuItem getViewIMapMenuItem()
    {
        return (_viewIMapMenuItem);
    }
    
    public void setViewIMapMenuItem(JMenuItem viewIMapMenuItem)
    {
        _viewIMapMenuItem = viewIMapMenuItem;
    }
     
    public File getCurrentSiteFolder()
    {
        return (_currentSiteFolder);
    }
    
    public void setCurrentSiteFolder(File currentSiteFolder)
    {
        _currentSiteFolder = currentSiteFolder;
    }
}
