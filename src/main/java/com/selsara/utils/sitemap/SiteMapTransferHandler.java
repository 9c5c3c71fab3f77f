package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;
import com.ixvoza.domainclasses.DMCamera;
import com.ixvoza.swing.transfer.DMCameraAndSourceComponentTransferData;
import com.ixvoza.swing.transfer.DMCameraHandle;
import com.ixvoza.swing.transfer.DMTransferHandler;
import com.ixvoza.swing.transfer.DMTransferable;
import com.ixvoza.utils.sitemap.swing.MapTransferHandler;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Drag and drop handling for the site map.
 */
public class SiteMapTransferHandler extends DMTransferHandler implements MouseMotionListener, DropTargetListener, MapTransferHandler {

  private static final Logger LOGGER = Logger.getLogger("com.selsara.utils.sitemap");

  /**
   * Both this and mapDisplay must be set through their setters before any drag or drop, or the
   * handler methods throw a NullPointerException.
   */
  private MapControl mc;
  private MapDisplay mapDisplay;
  private Point dropLocation = new Point();
  private Point currentMousePos = new Point();

  //DropTargetListener interface methods
  public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
    // Only dragOver records the pointer position. importData hit-tests against this last value,
    // not against the drop event's own location.
    dropLocation = dropTargetDragEvent.getLocation();
  }

  public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
  }

  public void dragExit(DropTargetEvent dropTargetDragEvent) {
  }

  public void drop(DropTargetDropEvent dropTargetDragEvent) {
  }

  public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
  }

  //end DropTargetListener interface methods

  //MouseMotionListener interface methods
  public void mouseDragged(MouseEvent mouseEvent) {
  }

  public void mouseMoved(MouseEvent mouseEvent) {
    // Drags start from the last mouse-move position, so createTransferable picks the icon under
    // the pointer when the drag began.
    currentMousePos = mouseEvent.getPoint();
  }

  //end MouseMotionListener interface methods

  /**
   * This method is responsible for creating a Transferable object
   * to be used as a description of the data to be transferred if a
   * drag operation is initiated.  This method will not be called if
   * <code>getSourceActions</code> returns <code>NONE</code>.
   *
   * @param sourceComponent The component holding the data to be transfered.
   *                        Never null.
   * @return A Transferable object to use as the source for a data
   *         transfer. If <code>null</code> is
   *         returned, the export action is ignored.
   * @see java.awt.dnd.DragSource
   * @see java.awt.dnd.DragGestureRecognizer
   */
  protected Transferable createTransferable(JComponent sourceComponent) {
    if (LOGGER.isDebugEnabled())
      LOGGER.debug("Data transfer out");
    // The drag source is the icon under the last moved-to pointer position in the current node.
    // Empty space yields null and cancels the export.
    SiteMapComponent siteMapComponentDraggedFrom = mc.mapData.getCurrentNode().getReferenceToClickedIcon(mc, currentMousePos);

    if (siteMapComponentDraggedFrom == null) {
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("Component for source of drag is null!");
      return null;
    }
    if (LOGGER.isDebugEnabled())
      LOGGER.debug("Over item");
    //Create a visitor for extracting the Transfer data from the selected site map component.
    DragFromSiteMapVisitor dragFromSiteMapVisitor = new DragFromSiteMapVisitor(mapDisplay);
    siteMapComponentDraggedFrom.acceptVisitor(dragFromSiteMapVisitor);
    // The visitor decides per component type what to export. It may leave no data, in which case
    // the export is ignored.
    return dragFromSiteMapVisitor.getDMTransferableData();
  }

  /**
   * This method is called by the <code>DropTarget</code>
   * to determine if a <code>DropSource</code> is compatible.
   * If compatible, the action it represents is returned,
   * otherwise, <code>DnDConstants.ACTION_NONE</code> is
   * returned.
   *
   * @param sourceComponent the <code>JComponent</code> that
   *                        initiated the drag
   * @return an int representing the action being performed
   */
  public int getSourceActions(JComponent sourceComponent) {
    // Only copying is offered, so dragging an icon off the map never removes it from the map.
    return COPY;
  }

  /**
   * This method is called by the <code>DropTarget</code>
   * has raised the corresponding event.Wenn implementing
   * this method you should test to extry before performing
   * a dropped operation.
   * This method should test the flavors provided against
   * those that are compatible with the transfer operation
   * to be performed.If compatoble the method should return
   * <code>true</code>,otherwise the method should return * <code>false</code>
   *
   * @param destinationComponent the <code>JComponent</code> that
   *                             the drop operation is perfomed
   *                             upon
   * @param flavors              the list of <code>DataFlavors</code> available
   *                             in the current drag operation
   * @return <code>true</code> if the drop is compatible,
   *         otherwise <code>false</code>
   */
  public boolean canImport(JComponent destinationComponent, DataFlavor[] flavors) {
    // Drops are accepted only in design mode, and only for camera data or camera handle flavours.
    if (mapDisplay.isDesignMode()) {
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i].equals(DMTransferable.CAMERA_DATA_FLAVOUR) || flavors[i].equals(DMTransferable.CAMERA_HANDLE_DATA_FLAVOUR))
          return true;
      }
    }
    return false;
  }

  /**
   * This method is called ultimately by a <code>DropTarget</code> when a drop
   * operation is completed. Implementation of this method should extract the
   * data associated with the <code>Transferable</code> into the
   * <code>destinationComponent</code>
   *
   * @param destinationComponent an instance of the <code>JComponet</code> that
   *                             is the intended recipient of the data
   *                             associated with the operation
   * @param transferable         the data being sent from a drag source
   * @return <code>true</code> if the data flavors specified in the
   *         <code>transferable</code> are applicable to the drop operation,
   *         otherwise <code>false</code>
   */
  public boolean importData(JComponent destinationComponent, Transferable transferable) {
    LOGGER.debug("In importData()");
    // This stays null when neither flavour is supported, and the null camera is still passed on to
    // the drop handling below.
    DMCamera dmCamera = null;

    if (transferable.isDataFlavorSupported(DMTransferable.CAMERA_DATA_FLAVOUR)) {
      try {
        // The data is fetched again for the check, the error log and the cast, so a transferable
        // that builds new data on each call gets built up to three times.
        if (!(transferable.getTransferData(DMTransferable.CAMERA_DATA_FLAVOUR) instanceof DMCameraAndSourceComponentTransferData)) {
          LOGGER.error("Not an instance of DMCameraIntermediateTransferData");
          LOGGER.error("Transferable data is: " + transferable.getTransferData(DMTransferable.CAMERA_DATA_FLAVOUR).getClass().getName());
          return false;
        }
        DMCameraAndSourceComponentTransferData dmCameraIntermediateTransferData = (DMCameraAndSourceComponentTransferData) transferable.getTransferData(DMTransferable.CAMERA_DATA_FLAVOUR);                        //This is our transfer camera...
        dmCamera = dmCameraIntermediateTransferData.getTransferData();
      } catch (UnsupportedFlavorException exception) {
        LOGGER.error("Can't extract camera from transferable.", exception);
        return false;
      } catch (IOException exception) {
        LOGGER.error("Can't extract camera from transferable.", exception);
        return false;
      }
    }
    else if (transferable.isDataFlavorSupported(DMTransferable.CAMERA_HANDLE_DATA_FLAVOUR)) {
      try {
        if (!(transferable.getTransferData(DMTransferable.CAMERA_HANDLE_DATA_FLAVOUR) instanceof DMCameraHandle)) {
          LOGGER.error("Not an instance of DMCameraHandle");
          LOGGER.error("Transferable data is: " + transferable.getTransferData(DMTransferable.CAMERA_HANDLE_DATA_FLAVOUR).getClass().getName());
          return false;
        }
        DMCameraHandle dmCameraHandle = (DMCameraHandle) transferable.getTransferData(DMTransferable.CAMERA_HANDLE_DATA_FLAVOUR);
        dmCamera = DMCamera.getDMCamera(dmCameraHandle);
      } catch (UnsupportedFlavorException exception) {
        LOGGER.error("Can't extract camera handle from transferable.", exception);
        return false;
      } catch (IOException exception) {
        LOGGER.error("Can't extract camera handle from transferable.", exception);
        return false;
      }
    }

    // A drop on empty background creates a new camera icon. A drop on an existing icon is handed
    // to a visitor that decides what to do for that component type.
    SiteMapComponent siteMapComponentDroppedOn = mc.mapData.getCurrentNode().getReferenceToClickedIcon(mc, dropLocation);
    if (siteMapComponentDroppedOn == null) {        //User wants to create a new camera
      dropOnMapBackground(dmCamera);
      return true;
    }

    DropOnSiteMapVisitor dropOnSiteMapVisitor = new DropOnSiteMapVisitor(mapDisplay, mc.mapData, mc.mapData.getCurrentNode(), dmCamera);
    siteMapComponentDroppedOn.acceptVisitor(dropOnSiteMapVisitor);
    return true;
  }

  /**
   * Called after the export is complete
   *
   * @param sourceComponent the <code>JComponent</code> that
   *                        initiated the drag
   * @param transferable    the transerable object
   * @param action          the type of action performed
   */
  protected void exportDone(JComponent sourceComponent, Transferable transferable, int action) {

  }

  private void dropOnMapBackground(DMCamera dmCamera) {
    if (LOGGER.isDebugEnabled())
      LOGGER.debug("Drop on blank area");

    if (LOGGER.isDebugEnabled())
      LOGGER.debug("Creating new camera");

    Dimension size = mapDisplay.getSize();
    int wc = size.width;
    int hc = size.height;
    //Drop position as a percentage of the display size
    double sx = (dropLocation.getX() * 100) / wc;
    double sy = (dropLocation.getY() * 100) / hc;

    if (mc.mapData.getCurrentNode() != null) {
      CameraLeaf newCameraLeaf = new CameraLeaf(dmCamera.getServerAddress().getHostAddress() + "(" + dmCamera.getCameraNumber() + ")",
        null,
        dmCamera.getServerAddress().getHostAddress(),
        dmCamera.getCameraNumber(),
        Resolution.HIGH,
        (int) sx,
        (int) sy,
        10,
        16);
      mc.mapData.getCurrentNode().addChild(newCameraLeaf);
    }
    // The map is saved even when no node was current and nothing was added. A failed save is only
    // logged, so the edit stays in memory but is not on disk.
    try {
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("Writing edit to disk");
      mc.mapData.saveMapData();
    } catch (IOException ioException) {
      LOGGER.warn("Failed to write edit to disk");
    }
    mapDisplay.repaint();
  }

  public void setMapControl(MapControl mapControl) {
    mc = mapControl;
  }

  public void setMapDislay(MapDisplay mapDisplay) {
    this.mapDisplay = mapDisplay;
  }
}
