package com.ixvoza.utils.sitemap.swing;

import java.io.File;

import javax.swing.JComponent;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.observer.DMMap;

/**
 * Site map component backed by a DMMapFactory.
 */
public class DMMapPanel implements DMMap {
    private DMMapFactory mapFactory = null;
    public DMMapPanel()
    {
        // Each panel owns its own factory and map, matching the factory's non-singleton design.
        mapFactory = new DMMapFactory(new SiteMapTransferHandler());
    }
    
    /**
     * Sets the folder containing the site map and map image for the given site,
     * and display the map. Returns the map panel.
     **/
    @Override
    public JComponent setSiteFolder(File siteFolder)
    {
        // Returns null when the folder does not exist, as the factory does.
        return mapFactory.setSiteFolder(siteFolder);
    }

    /* Sets the control set for use by the map  */
    @Override
    public void setControlSet(ControlSet controlset)
    {
        mapFactory.setControlSet(controlset);
    }

    /* Gets the  control set  */
    @Override
    public ControlSet getControlSet()
    {
        return mapFactory.getControlSet();
    }
}
