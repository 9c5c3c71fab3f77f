/*
 * Applies a camera dragged onto the site map to the icon it is dropped on. A drop onto a camera
 * group sets the camera's bit in every entry for the same server address, or appends a new entry
 * when none matches. A drop onto a single camera replaces that camera in the displayed map's node
 * list with a new group holding both. Both paths repaint the display and save the map data; if
 * saving fails they log a warning and keep the in-memory change. Drops onto maps and units change
 * nothing.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;
import com.ixvoza.domainclasses.DMCamera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import uk.org.minerio.util.Strings;

/**
 * Visitor to handle drop events on the site map for a dragged camera
 */
public final class DropOnSiteMapVisitor implements SiteMapComponentVisitor {

	private static final Logger LOGGER = Logger.getLogger("com.selsara.utils.sitemap");

	private final MapDisplay mapDisplay;
	private final MapData mapData;
	/**
	 * Map whose node list holds the icon being dropped on; visitCameraLeaf swaps the leaf for a
	 * group inside this list.
	 */
	private final MapComponent mapComponentBeingDisplayed;
	private final DMCamera dmCamera;

	/**
	 * Constructor
	 *
	 * @param mapDisplay                  MapDisplay that is being displayed
	 * @param mapData                     Model for the map contents
	 * @param mapComponentBeingDispalyed  MapComponent being displayed in the map
	 * @param dmCamera                    The Camera being dropped onto the map
	 */
	public DropOnSiteMapVisitor(MapDisplay mapDisplay, MapData mapData, MapComponent mapComponentBeingDispalyed,
			DMCamera dmCamera) {
		this.mapDisplay = mapDisplay;
		this.mapData = mapData;
		this.mapComponentBeingDisplayed = mapComponentBeingDispalyed;
		this.dmCamera = dmCamera;
	}

	@Override
	public void visitCameraGroupLeaf(CameraGroupLeaf cameraGroupLeaf) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Adding camera to camera group");
		}

		// The loop has no break, so every entry with a matching address gets the bit; the flag
		// only decides whether a new entry is appended afterwards.
		boolean addressExistsAlready = false;
		for (int j = 0; j<cameraGroupLeaf.getUnitList().size(); j++) {
			CamSettingsData csd = cameraGroupLeaf.getUnitList().get(j);
			if (Strings.equalsIgnoreCase(dmCamera.getServerAddress().getHostAddress(), csd.ipaddress)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("address already stored - modifying camera mask");
				}
				addressExistsAlready = true;
				// just modify the camera mask
				int mask = ParseCameraSpecifier.getCameraMaskFromString(csd.cameraMask);
				// Camera numbers count from 1, so camera n is bit n-1: dropping camera 3 onto an
				// entry whose mask is 1 (camera 1) gives 1 | 4 = 5. Setting a bit already present
				// leaves the mask unchanged.
				mask|=(1<<(dmCamera.getCameraNumber()-1));
				csd.cameraMask = ParseCameraSpecifier.getCameraString(mask);
			}
		}

		if (!addressExistsAlready) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("address not stored - adding new item");
			}
			CamSettingsData csd = new CamSettingsData();
			// A new entry holds only the dropped camera's bit and always starts at HIGH
			// resolution.
			csd.cameraMask = ParseCameraSpecifier.getCameraString((1<<(dmCamera.getCameraNumber()-1)));
			csd.ipaddress = dmCamera.getServerAddress().getHostAddress();
			csd.resolution = Resolution.HIGH;
			cameraGroupLeaf.getUnitList().add(csd);
		}

		// Repainting comes before the save, so the display shows the change even when writing
		// fails.
		mapDisplay.repaint();

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Writing edit to disk");
			}
			mapData.saveMapData();
		} catch (IOException exception) {
			Logger.getLogger(this.getClass()).error("", exception);
			LOGGER.warn("Failed to write edit to disk");
		}
	}

	@Override
	public void visitCameraLeaf(CameraLeaf cameraLeaf) {
		CameraGroupLeaf cameraGroupLeaf = promoteCameraToCameraGroup(cameraLeaf, dmCamera);

		// The leaf is removed before the group is appended, so the group moves to the end of the
		// node list while keeping the leaf's position on screen. Click lookup returns the first
		// icon hit, so where icons overlap, which one a click picks can change.
		mapComponentBeingDisplayed.nodeList.remove(cameraLeaf);
		mapComponentBeingDisplayed.nodeList.add(cameraGroupLeaf);

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Writing edit to disk");
			}
			mapData.saveMapData();
		} catch (IOException ioe) {
			LOGGER.warn("Failed to write edit to disk");
		}

		mapDisplay.repaint();
	}

	/**
	 * Promotes an existing camera to a group containing that camera and an additional camera
	 *
	 * @param cameraLeaf    Camera on the map being promoted to a group
	 * @param dmCamera      Camera object being dropped onto the camera to promote
	 * @return The new camera group replacing the camera
	 */
	private static CameraGroupLeaf promoteCameraToCameraGroup(CameraLeaf cameraLeaf, DMCamera dmCamera) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Promoting camera to camera group");
		}

		int originalCamera = cameraLeaf.getCameraNumber();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Original : "+cameraLeaf.getIpAddress()+" "+cameraLeaf.getCameraNumber());
			LOGGER.debug("New      : "+dmCamera);
		}

		List<CamSettingsData> cameras = new ArrayList<CamSettingsData>();

		int camMask = 0;
		if (Strings.equalsIgnoreCase(dmCamera.getServerAddress().getHostAddress(), cameraLeaf.getIpAddress()) ) {
			// When both cameras are on the same server there is one entry with both bits, e.g.
			// original camera 2 and dropped camera 5 give 2 | 16 = 18. Dropping the same camera
			// number again gives a single bit.
			camMask |= (1<<(originalCamera-1));
			camMask |= (1<<(dmCamera.getCameraNumber()-1));

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Both from same unit : "+originalCamera+" "+dmCamera.getCameraNumber()+" new Mask = "+camMask);
			}

			CamSettingsData csd = new CamSettingsData();
			csd.cameraMask = ParseCameraSpecifier.getCameraString(camMask);
			csd.ipaddress = cameraLeaf.getIpAddress();
			csd.resolution = cameraLeaf.getCameraResolution();
			cameras.add(csd);

		} else {

			// original camera
			camMask = (1<<(originalCamera-1));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Both from different units : original Mask = "+camMask);
			}

			// When the cameras are on different servers there are two single-bit entries, the
			// original first, and both take the original leaf's resolution.
			CamSettingsData csd = new CamSettingsData();
			csd.cameraMask = ParseCameraSpecifier.getCameraString(camMask);
			csd.ipaddress = cameraLeaf.getIpAddress();
			csd.resolution = cameraLeaf.getCameraResolution();
			cameras.add(csd);

			// new camera
			camMask = (1<<(dmCamera.getCameraNumber()-1));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Both from different units : new Mask = "+camMask);
			}

			CamSettingsData csd2 = new CamSettingsData();
			csd2.cameraMask = ParseCameraSpecifier.getCameraString(camMask);
			csd2.ipaddress = dmCamera.getServerAddress().getHostAddress();
			csd2.resolution = cameraLeaf.getCameraResolution();
			cameras.add(csd2);
		}

		// The group reuses the leaf's name and icon position and size, so it occupies the same
		// spot on the map.
		CameraGroupLeaf cameraGroupLeaf = new CameraGroupLeaf(cameraLeaf.name, "CameraGroup.gif", cameras,
				cameraLeaf.iconPercentageX, cameraLeaf.iconPercentageY, cameraLeaf.iconPercentageWidth,
				cameraLeaf.iconPercentageHeight);

		return cameraGroupLeaf;
	}

	@Override
	public void visitMapComponent(MapComponent mapComponent) {
		// no action
	}

	@Override
	public void visitUnitLeaf(UnitLeaf unitLeaf) {
		// no action
	}
}
