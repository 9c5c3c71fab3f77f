package com.ixvoza.utils.sitemap.swing;

import com.selsara.utils.sitemap.CamSettingsData;
import com.selsara.utils.sitemap.GroupCamera;
import com.selsara.utils.sitemap.MapControl;
import com.selsara.utils.sitemap.MapControlEvent;
import com.selsara.utils.sitemap.MapControlListener;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.swing.JViewer;

/**
 * The Site Map panel. Shows a selected site map. Double clicking a camera or unit symbol
 * will cause that camera to be displayed in JViewer.
 * 
 */
public final class MapPanel extends JPanel {
    private static final Logger logger = Logger.getLogger("com.ixvoza.dmmultisiteviewer.sitemap");

	private final MapControl mapControl;
	
	/**
	 * Constructor. Creates the map control using the given transfer handler.
	 */
	public MapPanel(MapTransferHandler mapTransferHandler) {
	    // The control must exist before jbInit adds it to the layout.
	    mapControl = new MapControl(mapTransferHandler);
            try {
                jbInit();
            }
            catch (Exception e) {
                // Layout failures are logged, and the panel is still built even if incomplete.
                Logger.getLogger(getClass()).error("", e);
            }
	}
	
    // Attributes
    private final BorderLayout borderLayout1 = new BorderLayout();
    private ControlSet controlset;
    
    /** Do application independent user interface initialisation.
     */
    private void jbInit() throws Exception  {
        this.setLayout(borderLayout1);
        this.add(mapControl, BorderLayout.CENTER);
        mapControl.addMapControlListener(new MapControlHandler());
    }

	/**
	 * Set the folder containing the site map and map image for the given site,
	 * and display the map.
	 */
	public void setSiteFolder(final File siteFolder) {
	    setSiteFolder(siteFolder.getPath());
	}

	/**
	 * Set the folder containing the site map and map image for the given site,
	 * and display the map.
	 */
	public void setSiteFolder(final String siteFolder) {
            String sitePath = siteFolder;
            // Only view mode searches upward for a map, since design mode edits the exact folder
            // given.
            if(getDesignMode() == false)
            {
                //The design mode is false, so use the nearest site map, looking up the folder tree
                sitePath = setNearestSiteMap(new File(siteFolder));
            }

            //An empty site path means there is no map to load
            if("".equals(sitePath))
            {
                //Clear the map as no map found
                mapControl.clearData("");
            }    
            else
            {
                // This relative images path is set on every load, before the map data.
                mapControl.setDefaultMapImagesFolder("../siteimages");
		String siteMapFile = sitePath + '/' + "Site.map";
		// A folder without Site.map leaves the previous map shown rather than clearing it.
		if(new File(siteMapFile).exists()) {
                    mapControl.loadData(siteMapFile);
		}
            }
	}

	/* Finds the nearest folder containing a site map, looking up the folder tree
         * from the site folder.
         * This is for use when map mode is not in edit, as the edit mode gets exact map data
         * for individual cameras
         * Returns the parent folder for the sitemap.
         */
        private static String setNearestSiteMap(File dir)
        {
            File f = dir;
                     
            // This climbs until Site.map is found or a root (empty name) is reached, and with no
            // map anywhere it returns "".
            while(!(new File(f, "Site.map").exists()) && (f.getName().length() != 0))  
            {   
                // A relative start can give a null parent before any root, which throws here.
                f = f.getParentFile();  
            }    
            return new File(f, "Site.map").exists() ? f.getAbsolutePath() : ""; 
        }
        
        
        /**Sets the controlset container for the map editor
         * 
         * @param controlset 
         */
        public void setControlSet(final ControlSet controlset) {
            this.controlset = controlset;
        }

        /**Obtains the controlset container for the map editor
         * 
         * @return The control set.
         */
        public ControlSet getControlSet() {
            return controlset;
        }
        
        /* Retrieve the currently selected segment from the ViewerControl */
        private int getCurrentlySelectedSegment() {
            if(controlset != null) {
                if(controlset.getViewerControl() != null) {
                    final int result = controlset.getViewerControl().getActivePosition();
                    // Positions below 1 are clamped to 1, and 1 is also used when there is no
                    // viewer.
                    return result < 1 ? 1 : result;
                }
            }
            return 1;
        }

        
        /** Retrieves a list of camera numbers from the given string, which contains a list of
         * integers and hyphenated ranges separated by commas.
         * Example 1,5,2-4 gives results of 1, 5, 2, 3, 4.
         * The output array is in the same order as the cameras in the input.
         * @param cams The comma separated list of cameras.
         * @return An array of integers. Should not be null.
         */
        private static int[] getCameraList(String cams) {
            final List<Integer> cameraList = new ArrayList<Integer>();
            final String[] parts = cams.split(",");

            for (String part : parts) {
                // "2-4" yields {2,4}; a plain "5" yields one part and goes to the else branch.
                String[] range = part.split("-");

                if(range.length > 1) {
                    int start = 0;
                    try {
                        start = new Integer(range[0]);
                    } catch (NumberFormatException ex) {
                        Logger.getLogger(MapPanel.class).error("", ex);
                    }
                    int end = 0;
                    try {
                        end = new Integer(range[1]);
                    } catch (NumberFormatException ex) {
                        Logger.getLogger(MapPanel.class).error("", ex);
                    }

                    // A reversed range such as "4-2" adds nothing.
                    for (int j=start; j<=end; j++) {
                        cameraList.add(j);
                    }
                } else {
                    // An unparsable single value is not caught here and throws
                    // NumberFormatException to the caller.
                    cameraList.add(new Integer(part));
                }
            }

            final int[] result = new int[cameraList.size()];

            for (int i=0; i<cameraList.size(); i++) {
                Integer integer = cameraList.get(i);
                result[i] = integer;
            }

            return result;
        }

        /**
         * Listener class that listens for events from the MapControl.
         */
        private final class MapControlHandler implements MapControlListener {
            /**
             * Performs the appropriate camera change action (single camera).
             * @param mapControlEvent The triggering event.
             */
            @Override
            public void cameraSelected(final MapControlEvent mapControlEvent) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Camera selected received from MAP");
                }
                displayCamera(
                        getCurrentlySelectedSegment(),
                        mapControlEvent.ipAddress,
                        mapControlEvent.camera);
            }

            /**
             * Performs the appropriate camera change action (multi-camera).
             * @param mapControlEvent The triggering event.
             */
            @Override
            public void cameraGroupSelected(final MapControlEvent mapControlEvent) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Camera group selected received from MAP"
                            + ", cam mask = " + mapControlEvent.camera);
                }

                // get the currently selected segment
                int segNum = getCurrentlySelectedSegment();

                // the cam column may contain a group of judiciously selected cameras; identified in the form e.g. 1,2,5-7,9, etc.

                // create a temp ArrayList for containing cameras on this site
                List<GroupCamera> expandedCameraList = new ArrayList<GroupCamera>();

                // we need to populate the ImageSelector Layout Manager Segment order from the Events ArrayList
                //   which need to be converted into an exhaustive list before they can be used as such
                for (int tableRow=0; tableRow < mapControlEvent.multiCamSettings.size(); tableRow++) {
                    // Get Nth element of the list of camera data
                    CamSettingsData nthList = mapControlEvent.multiCamSettings.get(tableRow);

                    // Parse the set of cameras to display at this table row
                    final int[] cams = getCameraList(nthList.cameraMask);

                    // iterate through the array of camera numbers and populate
                    if (logger.isDebugEnabled()) {
                        logger.debug("Table row " + (tableRow + 1) + " has " + cams.length + " cameras");
                    }

                    // Cameras fill segments in mask order, row by row, so rows "1,3" and "2-3"
                    // give 1,3,2,3.
                    for (int cam : cams) {
                        // create a temporary camera entity for this group of cameras ...
                        GroupCamera tempCam = new GroupCamera();
                        // ... copy the details
                        tempCam.name = mapControlEvent.name;
                        tempCam.ipAddress = nthList.ipaddress;
                        tempCam.camera = cam;
                        tempCam.resolution = nthList.resolution;
                        
                        if (logger.isDebugEnabled()) {
                            logger.debug("Temp cam added : " + tempCam.ipAddress + " : " + tempCam.camera);
                        }
                        // ... add the Temporary camera object to our list
                        expandedCameraList.add(tempCam);
                    }
                }

                for (int i = 0; i < expandedCameraList.size(); i++) {
                    // if we've not exceeded the segment boundary
                    if (segNum <= controlset.getViewerControl().getLayoutPlugin().getMaxPosition()) {
                        GroupCamera gc = expandedCameraList.get(i);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Extended cam list item " + i + " : " + gc.ipAddress + " : " + gc.camera + " : " + gc.resolution);
                        }
                        // alter the selected camera with the settings
                        displayCamera(segNum, gc.ipAddress, gc.camera);
                        // increment the segment
                        segNum++;
                    }
                }
            }

            /**
             * Performs the appropriate camera change action (unit).
             * @param mapControlEvent The triggering event.
             */
            @Override
            public void unitSelected(final MapControlEvent mapControlEvent) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unit selected received from MAP");
                }
                displayCamera(
                        getCurrentlySelectedSegment(),
                        mapControlEvent.ipAddress,
                        mapControlEvent.camera);
            }
	}

    /**
     * Changes the camera displayed for the given segment. All displayed
     * cameras must be from the same host.
     */
    private void displayCamera(final int segment, final String address, final int camera) {
        // Connection work runs off the event thread, so each call starts a new thread and calls
        // are not ordered.
        new Thread() {
            @Override
            public void run() {
                // A blank address or missing control set does nothing.
                if(address != null && address.trim().length() != 0 && controlset != null) {
                    final JViewer viewer = controlset.getViewerControl();
                    // Connecting camera 0 at position 0 first sets the viewer's host, which the
                    // check below compares.
                    viewer.addConnection(ImageSources.fromHostProtocolAndCamera(
                            Hosts.fromString(address), viewer.getProtocol(), 0), 0);
                    // The camera is placed only if the viewer's host matches the address, so all
                    // shown cameras come from one host.
                    if(viewer.getHost().isSome() &&
                            viewer.getHost().some().equals(Hosts.fromString(address))) {
                        viewer.addConnection(ImageSources.fromHostProtocolAndCamera(
                                Hosts.fromString(address), viewer.getProtocol(), camera), segment);
                        viewer.restart();
                        // Live mode starts only from IDLE, so archive playback is not replaced.
                        if(viewer.getState().equals(uk.org.minerio.swing.State.IDLE)) {
                            viewer.live();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Returns whether design mode is on. Default is view mode - for live or archive viewing.
     */
    public boolean getDesignMode() {
            return mapControl.isDesignMode();
    }
    
    /**
     * Set design mode - the map sets itself up for editing. Default is view mode - for live or archive viewing.
     */
    public void setDesignMode(boolean b) {
            mapControl.setDesignMode(b);
    }

    /** 
     * Sets the maximum number of map levels that the user can move down, to add a new unit or
     * camera within the map levels.
     */
    public void setMaxMapLevels(int maxMapLevels)
    {
       mapControl.setMaxMapLevel(maxMapLevels);
    }
    
    /**
     * Get the map control
     * @return The map control.
     */
    public MapControl getMapControl()
    {
        return mapControl;
    }
}
