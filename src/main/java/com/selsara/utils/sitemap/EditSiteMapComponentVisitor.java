/*
 * Opens an edit dialog for whichever site map component is visited, placed at a fixed screen
 * point, and applies the outcome. A dialog result of 1 writes the edited values back into the
 * component. A result of 2 asks for confirmation and then removes the component from its parent,
 * and any other result changes nothing. The images folder chosen in an accepted dialog is passed
 * to the next dialog this visitor opens. modsMade() reports whether any edit or deletion was
 * applied and stays true once set.
 */
package com.selsara.utils.sitemap;

import java.awt.Frame;
import java.awt.Point;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

class EditSiteMapComponentVisitor implements SiteMapComponentVisitor {

	static ResourceBundle res = ResourceBundle.getBundle("com.selsara.utils.sitemap.Res");

	private static org.apache.log4j.Logger logger = Logger.getLogger("com.selsara.utils");
	/**
	 * Starting folder passed to each dialog; replaced by the dialog's image directory after every
	 * accepted edit.
	 */
	private String defaultMapImagesFolder;
	private Point pointOnScreen;
	/**
	 * Depth limit for editing maps; 0 means no limit.
	 */
	private int maxMapLevel;
	/**
	 * Set by any accepted edit or confirmed deletion and never reset.
	 */
	private boolean modsMade;

	public EditSiteMapComponentVisitor(Point pointOnScreen, String defaultMapImagesFolder, int maxMapLevel) {
		this.pointOnScreen = pointOnScreen;
		this.defaultMapImagesFolder = defaultMapImagesFolder;
		this.maxMapLevel = maxMapLevel;

		modsMade = false;
	}

	/**
	 * @param mapComponent MapComponent being visited
	 */
	@Override
	public void visitMapComponent(MapComponent mapComponent) {

		// we don't allow users to edit the map level deeper than the limit
		if( (mapComponent.getDepthInHierarchy()<maxMapLevel ) || (maxMapLevel==0) ) {
			// Reached when depth is below the limit or the limit is 0: with maxMapLevel 2, maps at
			// depth 0 and 1 can be edited and deeper ones are skipped with no dialog. The memento
			// is handed to the dialog and written back to the map only on result 1.
			MapComponentMemento memento = mapComponent.getState();
			MapEditDialog ned = new MapEditDialog(new Frame(),
					res.getString("Edit_Map"),
					true,
					memento,
					true,
					defaultMapImagesFolder,
					false);
			ned.setLocation(pointOnScreen);
			ned.setVisible(true);
			if (ned.getDialogResult() == 1) {
				mapComponent.setState(memento);
				defaultMapImagesFolder = ned.getImageDirectory();

				// remember that we have modifications to save back to the map
				modsMade = true;
			} else if (ned.getDialogResult() == 2) {
				int v = JOptionPane.showConfirmDialog(null,
						res.getString("Delete_map_Y_N_"),
						res.getString("Warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (v == JOptionPane.YES_OPTION) {
					SiteMapComponent parent = mapComponent.getParent();
					// A component without a parent is not removed, so a declined prompt or a
					// missing parent leaves modsMade unchanged.
					if (parent != null) {
						parent.removeChild(mapComponent);
						modsMade = true;
					}
				}
			}
		}
	}

	@Override
	public void visitUnitLeaf(UnitLeaf unitLeaf) {
		UnitEditDialog ued = new UnitEditDialog(new Frame(),
				res.getString("Edit_unit"),
				true,
				unitLeaf,
				true,
				defaultMapImagesFolder);
		ued.setLocation(pointOnScreen);
		ued.setVisible(true);
		if (ued.getDialogResult() == 1) {
			// Unlike maps and cameras, units are edited without a memento: fields are copied from
			// the dialog one by one, and the icon position is not touched.
			unitLeaf.name = ued.getName();
			unitLeaf.iconImageFilename = ued.getImageFilename();
			unitLeaf.setIpAddress(ued.getIPAddress());
			String camString = ued.getCamera();
			if (logger.isDebugEnabled()) {
				logger.debug("camString = "+camString);
			}
			// The dialog returns the cameras as text, which is parsed into the bit mask the leaf
			// stores.
			unitLeaf.setCameraMask( ParseCameraSpecifier.getCameraMaskFromString(camString) );
			if (logger.isDebugEnabled()) {
				logger.debug("Setting camera to a mask value of "+unitLeaf.getCameraMask() );
			}
			unitLeaf.setCameraResolution(ued.getCameraResolution());
			unitLeaf.setIconPercentageWidth(ued.getImageWidth());
			unitLeaf.setIconPercentageHeight(ued.getImageHeight());
			defaultMapImagesFolder = ued.getImageDirectory();

			// remember that we have modifications to save back to the map
			modsMade = true;
		}
		else if (ued.getDialogResult() == 2) {
			int v = JOptionPane.showConfirmDialog(null,
					res.getString("Delete_unit_Y_N_"),
					res.getString("Warning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (v == JOptionPane.YES_OPTION) {
				SiteMapComponent parent = unitLeaf.getParent();
				if (parent != null) {
					parent.removeChild(unitLeaf);
					modsMade = true;
				}
			}
		}
	}

	/**
	 * Edit a camera
	 *
	 * @param cameraLeaf    Camera being edited
	 */
	@Override
	public void visitCameraLeaf(CameraLeaf cameraLeaf) {
		// The camera is edited through a memento, which is written back only when the dialog
		// returns 1.
		CameraLeafMemento cameraLeafMemento = cameraLeaf.getState();
		CameraEditDialog ced = new CameraEditDialog(new Frame(),
				res.getString("Edit_camera"),
				true,
				cameraLeafMemento,
				true,
				defaultMapImagesFolder);
		ced.setLocation(pointOnScreen);
		ced.setVisible(true);
		if (ced.getDialogResult() == 1) {

			cameraLeaf.setState(cameraLeafMemento);
			defaultMapImagesFolder = ced.getImageDirectory();

			// remember that we have modifications to save back to the map
			modsMade = true;

		} else if (ced.getDialogResult() == 2) {
			int v = JOptionPane.showConfirmDialog(null,
					res.getString("Delete_camera_Y_N_"),
					res.getString("Warning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (v == JOptionPane.YES_OPTION) {
				SiteMapComponent parent = cameraLeaf.getParent();
				if (parent != null) {
					parent.removeChild(cameraLeaf);
					modsMade = true;
				}
			}
		}
	}

	/**
	 * Edit camera Group
	 *
	 * @param cameraGroupLeaf   Group of cameras being edited
	 */
	@Override
	public void visitCameraGroupLeaf(CameraGroupLeaf cameraGroupLeaf) {

		CameraGroupEditDialog cameraGroupEditDialogue = new CameraGroupEditDialog(
				new Frame(),
				res.getString("Edit_camera_group"),
				true,
				cameraGroupLeaf,
				true,
				defaultMapImagesFolder);
		cameraGroupEditDialogue.setLocation(pointOnScreen);
		cameraGroupEditDialogue.setVisible(true);
		if (cameraGroupEditDialogue.getDialogResult() == 1) {

			cameraGroupLeaf.name = cameraGroupEditDialogue.getName();
			cameraGroupLeaf.iconImageFilename = cameraGroupEditDialogue.getImageFilename();

			// replace the group's cameras with those from the dialog's table
			cameraGroupLeaf.removeAllCameras();
			// The group's cameras are cleared and refilled from the dialog's table data, so the
			// table's rows become the full camera list.
			cameraGroupLeaf.getUnitList().addAll(cameraGroupEditDialogue.tblCamSettings.myModel.getData());

			// Only the icon size is taken from the dialog; the icon's position stays as it was.
			cameraGroupLeaf.iconPercentageWidth = cameraGroupEditDialogue.getImageWidth();
			cameraGroupLeaf.iconPercentageHeight = cameraGroupEditDialogue.getImageHeight();
			defaultMapImagesFolder = cameraGroupEditDialogue.getImageDirectory();

			// remember that we have modifications to save back to the map
			modsMade = true;
		}
		else if (cameraGroupEditDialogue.getDialogResult() == 2) {
			int v = JOptionPane.showConfirmDialog(null,
					res.getString("Delete_camera_group_Y"),
					res.getString("Warning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (v == JOptionPane.YES_OPTION) {
				SiteMapComponent parent = cameraGroupLeaf.getParent();
				if (parent != null) {
					parent.removeChild(cameraGroupLeaf);
					modsMade = true;
				}
			}
		}
	}

	/**
	 * True once this visitor has applied any change, letting the caller tell whether anything was
	 * altered during its visits.
	 */
	public boolean modsMade() {
		return modsMade;
	}

}
