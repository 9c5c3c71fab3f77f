package com.ixvoza.utils.sitemap.swing;

import com.selsara.utils.sitemap.MapControl;
import com.selsara.utils.sitemap.MapDisplay;

/**
 * Interface for handling the drag and drop of data onto the plan view map.
 */
public interface MapTransferHandler {
    /**
     * Handle a map control being selected.
     * @param mapControl The map control that has been selected.
     */
    void setMapControl(MapControl mapControl);
    
    /**
     * Handle a map display being selected.
     * @param mapDisplay The map display that has been selected.
     */
    void setMapDislay(MapDisplay mapDisplay);    
}
