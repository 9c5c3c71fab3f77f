package com.selsara.utils.sitemap;

import com.ixvoza.utils.sitemap.swing.MapTransferHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * MapControl is the primary class that most will use
 */
public final class MapControl extends JPanel {

	static final ResourceBundle res = ResourceBundle.getBundle("com.selsara.utils.sitemap.Res");

	private static final Logger logger = org.apache.log4j.Logger.getLogger("com.selsara.utils.sitemap");

	/**
	 * Copy-on-write list: adding builds a new list, so firing can loop over a stable snapshot
	 * without locking.
	 */
	private transient List<MapControlListener> mapControlListeners;

	public MapData mapData;
	private final MapDisplay mapDisplay;

	GridLayout gridLayout1 = new GridLayout();

	/**
	 * Constructor
	 */
	public MapControl(MapTransferHandler mapTransferHandler) {
		super();

		mapData = new MapData();

		mapDisplay = new MapDisplay(this, mapTransferHandler);

		add(mapDisplay, BorderLayout.CENTER);

		try {
			jbInit();
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error("", e);
		}
	}

	public Dimension getMapDisplaySize() {
		return mapDisplay.getDisplaySize();
	}

	/**
	 * Call to add a listener that will be notified if a camera icon is pressed
	 *
	 * @param al The MapControlListener to use
	 */
	public synchronized void addMapControlListener(MapControlListener al) {
		List<MapControlListener> v = (mapControlListeners == null) ? new ArrayList<MapControlListener>(0) :
				new ArrayList<MapControlListener>(mapControlListeners);
		// Adding the same listener twice does nothing, so it is notified only once.
		if (!v.contains(al)) {
			v.add(al);
			mapControlListeners = v;
		}
	}

	/**
	 * Call to action a listener requesting that a camera has been pressed
	 *
	 * @param cameraLeaf  CameraLeaf that has been selected
	 */
	public void fireCameraSelectedTriggered(CameraLeaf cameraLeaf) {
		// Null until the first listener is added; firing before then does nothing.
		if (mapControlListeners == null) {
			return;
		}
		List<MapControlListener> listeners = mapControlListeners;
		int count = listeners.size();
		MapControlEvent ae = new MapControlEvent(this);
		ae.name = cameraLeaf.name;
		ae.ipAddress = cameraLeaf.getIpAddress();
		ae.camera = cameraLeaf.getCameraNumber();
		ae.cameraText = Integer.toString(cameraLeaf.getCameraNumber());
		ae.cameraResolution = cameraLeaf.getCameraResolution();
		ae.multiCamSettings = null;
		for (int i = 0; i < count; i++) {
			MapControlListener al = listeners.get(i);
			al.cameraSelected(ae);
		}
	}

	/**
	 * Call to action a listener requesting that a multi camera group has been pressed
	 *
	 * @param cameraGroupLeaf CameraGroupLeaf that has been selected
	 */
	public void fireCameraGroupSelectedTriggered(CameraGroupLeaf cameraGroupLeaf) {
		if (mapControlListeners == null) {
			return;
		}
		List<MapControlListener> listeners = mapControlListeners;
		int count = listeners.size();
		MapControlEvent mapControlEvent = new MapControlEvent(this);
		mapControlEvent.name = cameraGroupLeaf.name;
		// Listeners get a copy, so later edits to the group do not change an event already sent.
		mapControlEvent.multiCamSettings = new ArrayList<>(cameraGroupLeaf.getUnitList());
		for (int i = 0; i < count; i++) {
			MapControlListener al = listeners.get(i);
			al.cameraGroupSelected(mapControlEvent);
		}
	}

	/**
	 * Call to action a listener requesting that a recorder unit icon has been pressed
	 *
	 * @param siteMapComponent  The selected MapComponent, which must be a UnitLeaf
	 * @param selectedCamera    The camera (numbered from 1) selected.
	 */
	public void fireUnitSelectedTriggered(SiteMapComponent siteMapComponent, int selectedCamera) {
		// The null check comes before the cast, so a wrong component type only throws when
		// listeners exist.
		if (mapControlListeners == null) {
			return;
		}

		// the selected component is a recorder unit
		UnitLeaf unitLeaf = (UnitLeaf) siteMapComponent;

		List<MapControlListener> listeners = mapControlListeners;
		int count = listeners.size();
		MapControlEvent ae = new MapControlEvent(this);
		ae.name = unitLeaf.name;
		ae.ipAddress = unitLeaf.getIpAddress();
		ae.camera = selectedCamera;
		ae.cameraResolution = unitLeaf.getCameraResolution();
		ae.multiCamSettings = null;
		for (int i = 0; i < count; i++) {
			listeners.get(i).unitSelected(ae);
		}
	}

	public boolean isDesignMode() {
		return mapDisplay.isDesignMode();
	}

	public void clearData(String siteMapFile) {
		mapData = new MapData();
		mapData.mapDataFilename = siteMapFile;

		mapDisplay.blankImage();
		mapDisplay.init();
		mapDisplay.repaint();
	}

	/**
	 * Loads new data into the map, returning true if data read
	 *
	 * @param siteMapFile Filename of the file to load
	 * @return True if data was read
	 */
	public boolean loadData(String siteMapFile) {
		if (logger.isDebugEnabled()) {
			logger.debug("****************************** MapControl : loadData, map name = " + siteMapFile);
		}
		try {
			// The filename is set before loading so a later save goes to this file even if loading
			// fails.
			mapData.mapDataFilename = siteMapFile;
			if (logger.isDebugEnabled()) {
				logger.debug("About to call mapData.loadMapData()");
			}
			// A false return clears the map and reports failure; only this path returns false.
			if (mapData.loadMapData(siteMapFile) == false) {
				if (logger.isDebugEnabled()) {
					logger.debug("Clearing Data");
				}
				clearData(siteMapFile);
				return false;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("mapData.loadMapData() returned true");
				}
			}
		} catch (final FileNotFoundException ignored) {
			// A missing file leaves an empty map; in design mode it is saved so the file exists
			// from then on.
			clearData(siteMapFile);

			// If we are in Design mode, and as the SiteMap was not found, then create an emptySiteMap and save it as a blank map
			if (isDesignMode()) {
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Load failed - now attempting to save to " + siteMapFile);
					}
					mapData.saveMapData(siteMapFile);
				} catch (IOException ex1) {
					Logger.getLogger(this.getClass()).error("", ex1);
				}
			}
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(this.getClass()).error("", ex);
			if (logger.isDebugEnabled()) {
				logger.debug("Class not found");
			}
		} catch (IOException ex) {
			Logger.getLogger(this.getClass()).error("", ex);
			if (logger.isDebugEnabled()) {
				logger.debug("File exists but cannot be read");
			}

			clearData(siteMapFile);

			if (isDesignMode()) {
				// On an unreadable file, design mode offers to delete it; the empty map is not
				// saved here.
				if (JOptionPane.showConfirmDialog(this,
						res.getString("Map_file_corrupt_Do"),
						res.getString("Map_File_Error"),
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					try {
						File f = new File(siteMapFile);
						boolean deleted = f.delete();
						if (logger.isDebugEnabled()) {
							if (deleted) {
								logger.debug("File deleted");
							} else {
								logger.debug("File deletion failed");
							}
						}
					} catch (Exception ex2) {
						Logger.getLogger(this.getClass()).error("", ex2);
						logger.warn("Delete exception");
					}
				}
			}
		}
		mapDisplay.init();
		mapDisplay.repaint();
		// True is also returned after missing or corrupt files were replaced by an empty map.
		return true;
	}

	/**
	 * Sets the default folder for display images
	 *
	 * @param folder Folder containing the map images
	 */
	public void setDefaultMapImagesFolder(String folder) {
		mapDisplay.setDefaultMapImagesFolder(folder);
	}

	// ============================================================================
	// PRIVATE METHODS
	// ============================================================================

	/**
	 * Sets up the colours, opacity and layout of the panel
	 *
	 * @throws Exception
	 */
	private void jbInit() throws Exception {
		mapDisplay.setBackground(Color.red);
		mapDisplay.setOpaque(false);
		setBackground(Color.white);
		setOpaque(false);
		setLayout(gridLayout1);
	}

	//=======================================================================
	// PROGAMMING INTERFACE CONTROL METHODS
	//=======================================================================

	/**
	 * Sets the maximum depth that a hierarchical map is allowed to be constructed to
	 *
	 * @param maxMapLevel The depth, numbered from 1, or 0 for unlimited depth
	 */
	public void setMaxMapLevel(int maxMapLevel) {
		mapDisplay.setMaxMapLevel(maxMapLevel);
	}

	/**
	 * @param edit True indicates we are in design mode, false indicates we are in view mode
	 */
	public void setDesignMode(boolean edit) {
		mapDisplay.setDesignMode(edit);
	}
}
