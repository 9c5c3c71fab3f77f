package com.ixvoza.utils.sitemap.swing;

import java.io.File;

import javax.swing.JComponent;

import uk.org.minerio.control.ControlSet;

/**
 * The Site map.
 * This is not a singleton because several map components might be required.
 */
public class DMMapFactory {
	private MapPanel mapPanel = null;
        /**
         * Only held here for setEditFolder; nothing in this class sets it apart from
         * setLastClickedFolder.
         */
        private String storedLastFolderClicked; //Store the folder for last clicked 
	
	/**
	 * Constructor. Creates the map panel using the given transfer handler.
	 */
	public DMMapFactory(MapTransferHandler mapTransferHandler) {
            mapPanel = new MapPanel(mapTransferHandler);
            // Limits how many map levels the user can move down when adding a unit or camera.
            mapPanel.setMaxMapLevels(6);
	}

	/**
	 * Set the folder containing the site map and map images for the given site,
	 * and display the map. Returns the map panel, or null if that folder does not exist..
	 * 
	 * @param  String siteFolder The site folder to be displayed.
	 * @return The map panel, or null.
	 **/
    public MapPanel setSiteFolder(File siteFolder)
    {
        // A missing folder returns null and leaves the panel's current map unchanged.
        if(!siteFolder.exists())
        {
            return null;
        }
        mapPanel.setSiteFolder(siteFolder);
        return mapPanel;
    }

    /**
     * Sets the controlset container for the map editor
     * @param controlset 
     **/
    public void setControlSet(ControlSet controlset) {
        mapPanel.setControlSet(controlset);
    }

    /**
     * Return the controlset container for the map editor
     * @return The control set.
     **/
    public ControlSet getControlSet() {
       return mapPanel.getControlSet();
    }

    /**
     * Return the jcomponent for the map
     * @return The map panel.
     **/
    public JComponent getJComponent() {
        return mapPanel;
    }
    
    /** 
     * Returns the last clicked folder
     **/
    public String getLastClickedFolder()
    {
        return storedLastFolderClicked;
    }
    
    /**
     * Sets the last clicked folder
     **/
    public void setLastClickedFolder(String lastFolderClicked)
    {
        storedLastFolderClicked = lastFolderClicked;
    }
    
    /* Sets the edit folder to the last clicked folder */
    public void setEditFolder()
    {
        // Uses the String overload, so the stored folder must be set first; a null value would
        // fail in the File constructor.
        mapPanel.setSiteFolder(storedLastFolderClicked);
    }
    
    /** 
     * Return access to the map panel
     **/
    public MapPanel getMapPanel()
    {
        return mapPanel;
    }
}
