/*
 * Swing drag-and-drop handler for a site map display: dragging a camera icon out exports its host
 * and camera number, and in design mode drops from a camera list, a site tree or a viewer handler
 * edit the current map node. mouseMoved and dragOver record pointer positions in currentMousePos
 * and dropLocation, which createTransferable and processDrop use to find the icon under the
 * pointer. setMapControl and setMapDislay must be called before any transfer, since
 * createTransferable, canImport and importData dereference mc or mapDisplay. A drop on a camera
 * merges both into a camera group, a drop on a group adds to its camera mask, and a drop on the
 * background creates a new camera; each of these edits is saved through saveMapData and repainted.
 */
package com.ixvoza.utils.sitemap.swing;

import com.selsara.utils.common.Resolution;
import com.selsara.utils.sitemap.CamSettingsData;
import com.selsara.utils.sitemap.CameraGroupLeaf;
import com.selsara.utils.sitemap.CameraLeaf;
import com.selsara.utils.sitemap.MapComponent;
import com.selsara.utils.sitemap.MapControl;
import com.selsara.utils.sitemap.MapDisplay;
import com.selsara.utils.sitemap.ParseCameraSpecifier;
import com.selsara.utils.sitemap.SiteMapComponent;
import com.selsara.utils.sitemap.UnitLeaf;

import fj.data.Option;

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
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.SiteInfo;
import uk.org.minerio.control.TransferableData;
import uk.org.minerio.swing.JCameraList;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.swing.Protocol;
import uk.org.minerio.util.Strings;

/**
 * Acts as the TransferHandler and also as the mouse-motion and drop-target listener, so one
 * instance keeps the pointer positions that the transfer callbacks read.
 */
public final class SiteMapTransferHandler extends TransferHandler implements MouseMotionListener, DropTargetListener, MapTransferHandler
{
	private static final Logger logger = Logger.getLogger("com.selsara.utils.sitemap");
	
	private MapControl mc;
	private MapDisplay mapDisplay;
	/**
	 * Set on every dragOver and read by processDrop, so a drop is placed at the last position
	 * dragOver reported.
	 */
	private Point dropLocation = new Point();
	/**
	 * Only mouseMoved updates this, and mouseDragged is empty, so during a drag it keeps the point
	 * where the mouse was before the button went down, which is where the drag started.
	 */
	private Point currentMousePos = new Point();
	
	
	////////////////////////////////////////////////////////////
	//
	// DROP TARGET METHODS
	//
	////////////////////////////////////////////////////////////
	public void dragOver(DropTargetDragEvent e)
	{
		dropLocation = e.getLocation();
	}
	/**
	 * These callbacks are empty; only dragOver's position feeds the transfer logic.
	 */
	public void dragEnter(DropTargetDragEvent e) { }
	public void dragExit(DropTargetEvent e) {}
	public void drop(DropTargetDropEvent e) {}
	public void dropActionChanged(DropTargetDragEvent e) {}
	public void mouseDragged(MouseEvent m) {}
	public void mouseMoved(MouseEvent mouseEvent)
	{
		currentMousePos = mouseEvent.getPoint();
	}
	
	////////////////////////////////////////////////////////////
	//
	// DRAG SOURCE METHODS
	//
	////////////////////////////////////////////////////////////
	@Override
	protected Transferable createTransferable(JComponent c)
	{
		if (logger.isDebugEnabled())
			logger.debug("Data transfer out");
		
		// Finds the icon under the drag start point in the current node; null means the drag began
		// on no icon.
		SiteMapComponent siteMapComponentDraggedFrom = mc.mapData.currentNode.getReferenceToClickedIcon(mc, currentMousePos);
		if (siteMapComponentDraggedFrom == null)
		{
			if (logger.isDebugEnabled())
				logger.debug("Component for source of drag is null!");
			// A null Transferable makes Swing start no transfer.
			return null;
		}

		if (logger.isDebugEnabled())
			logger.debug("Over item");


		TransferableData transferableData = null;
		// Only a CameraLeaf produces data; a UnitLeaf or any other component falls through and
		// returns null, so no drag starts from them.
		if (siteMapComponentDraggedFrom instanceof CameraLeaf)
		{
			CameraLeaf cameraLeaf = (CameraLeaf) siteMapComponentDraggedFrom;
			if (logger.isDebugEnabled())
				logger.debug("Source is camera");
			
			// Marking this handler as the source lets importData reject a drop back onto the same
			// map.
			transferableData = new TransferableData(this, Option.none());
			transferableData.setHost(Hosts.fromString(cameraLeaf.getIpAddress()), Protocol.HTTP);
			transferableData.setCamera(cameraLeaf.getCameraNumber());
		}
		else if (siteMapComponentDraggedFrom instanceof UnitLeaf)
		{
			if (logger.isDebugEnabled())
				logger.debug("Source is unit");				
		}
		return transferableData;
	}
	
	@Override
	public int getSourceActions(JComponent c)
	{
		// Dragged cameras are only copied, so the source map is never altered by a drag out.
		return COPY;
	}

	
	////////////////////////////////////////////////////////////
	//
	// TRANSFER HANDLER METHODS
	//
	////////////////////////////////////////////////////////////
	@Override
	public boolean canImport (JComponent c, DataFlavor [] flavors)
	{
		// Drops are accepted only in design mode and only when the offered flavors include
		// TransferableData.DATA_FLAVOR.
		if (mapDisplay.isDesignMode())
			for (DataFlavor flavor : flavors)
				if (flavor.equals(TransferableData.DATA_FLAVOR))
					return true;
		return false;
	}

	@Override
	public boolean importData (JComponent c, Transferable t)
	{
		// Repeats the canImport test because importData can be reached without a prior canImport
		// call.
		if (!canImport(c, t.getTransferDataFlavors()))
			return false;
		
		TransferableData transferableData;
		try {
			Object object = t.getTransferData(TransferableData.DATA_FLAVOR);
			transferableData = (TransferableData) object;
		} catch (UnsupportedFlavorException ufe) {
			Logger.getLogger(getClass()).error("", ufe);
			return false;
		} catch (IOException ioe) {
			Logger.getLogger(getClass()).error("", ioe);
			return false;
		}

		// Rejects data that this handler created itself, so a camera dragged within the map adds
		// nothing.
		if (transferableData.getSource() == this)
			return false;
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Camera passed = " + transferableData.getCamera());
			logger.debug("Source --> " + transferableData.getSource().toString());
			logger.debug("DROP LOCATION = " + dropLocation.toString());
		}
		
		// These percentages are only logged here; processDrop computes them again for new cameras.
		Dimension size = mapDisplay.getSize();
		int wc = size.width; 
		int hc = size.height; 
		double sx = ((dropLocation.getX()*100.0)/(double) wc);
		double sy = ((dropLocation.getY()*100.0)/(double) hc);
		if (logger.isDebugEnabled())
			logger.debug("SCALED DROP LOCATION = " + (int) sx + ',' + (int) sy);
		
		// Any exception from processDrop, such as bad cached camera text, is logged and the method
		// still reports success.
		try
		{
			processDrop(transferableData);
		}
		catch (Exception ex)
		{
			Logger.getLogger(getClass()).error("", ex);
		}
		
		return true;
	}
		
	////////////////////////////////////////////////////////////////////////////////
	//
	// PROCESS DROP
	//
	////////////////////////////////////////////////////////////////////////////////
	private void processDrop(TransferableData transferableData)
	{
		// Without design mode the drop changes nothing, even though importData has already
		// accepted it.
		if (!mapDisplay.isDesignMode())
			return;
		
		SiteMapComponent siteMapComponentDroppedOn = mc.mapData.currentNode.getReferenceToClickedIcon(mc, dropLocation);
		if (siteMapComponentDroppedOn != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Over item");
				logger.debug("Target type = " + siteMapComponentDroppedOn.getClass());
			}
			
			int camera = 1;
			String ipAddress = "";
			boolean proceed = false;
			// Source checks compare exact class names, so subclasses are not matched; a site tree
			// source is not accepted on an icon and leaves proceed false.
			if (transferableData.getSource().getClass().getName().equals("uk.org.minerio.swing.JCameraList"))
			{
				camera = transferableData.getCamera();
				ipAddress = Hosts.toString.f(transferableData.getHost());
				proceed = true;
			}
			if (transferableData.getSource().getClass().getName().equals("dmmultisiteviewer.CustomViewerTransferHandler"))
			{
				camera = transferableData.getCamera();
				ipAddress = Hosts.toString.f(transferableData.getHost());
				proceed = true;
			}
			
			if (proceed)
			{
				// drops onto the map image itself are ignored
				if (!(siteMapComponentDroppedOn instanceof MapComponent))
				{
					// A single camera receiving another camera is replaced by a group holding
					// both.
					if (siteMapComponentDroppedOn instanceof CameraLeaf)
					{
						CameraGroupLeaf cameraGroupLeaf = promoteCameraToCameraGroup((CameraLeaf) siteMapComponentDroppedOn, ipAddress, camera);
						
					    // Swaps the leaf for the new group in the node's list before saving, so
					    // the saved map no longer holds the single camera.
					    mc.mapData.currentNode.getNodeList().remove(siteMapComponentDroppedOn);
					    mc.mapData.currentNode.getNodeList().add(cameraGroupLeaf);
						try
						{
							if (logger.isDebugEnabled())
								logger.debug("Writing edit to disk");
							mc.mapData.saveMapData();
						}
						catch (IOException ioe)
						{
							Logger.getLogger(getClass()).error("", ioe);
							logger.warn("Failed to write edit to disk");
						}
						
						mapDisplay.repaint();
					}
					else if (siteMapComponentDroppedOn instanceof CameraGroupLeaf)
					{
						// Added cameras use HIGH resolution; addCameraToCameraGroup saves and
						// repaints on its own.
						addCameraToCameraGroup((CameraGroupLeaf) siteMapComponentDroppedOn, ipAddress, camera, Resolution.HIGH);
					}
				}
			}
		}
		else	// just a drop on the map background
		{
			if (logger.isDebugEnabled())
				logger.debug("Drop on blank area");
			
			boolean proceed = false;
			int camera = 1;
			String ipAddress = "";
			
			if (transferableData.getSource() instanceof JCameraList)
			{
				camera = transferableData.getCamera();
				ipAddress = Hosts.toString.f(transferableData.getHost());
				proceed = true;
			}
			else if (transferableData.getSource().getClass().getName().equals("dmmultisiteviewer.CustomViewerTransferHandler"))
			{
				camera = transferableData.getCamera();
				ipAddress = Hosts.toString.f(transferableData.getHost());
				proceed = true;
				
			}

			// Site tree items carry camera number 0 for a whole unit; those leave proceed as the
			// branches above set it, and only a real camera number is accepted.
			if (transferableData.getSource() instanceof JSiteTree)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Site object dropped on map");
				}
				
				ipAddress = Hosts.toString.f(transferableData.getHost());
				camera = transferableData.getCamera();
				if (transferableData.getCamera() == 0)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Site tree item dropped on map - IGNORED ");
					}
				}
				else
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Site tree item dropped on map - CAMERA " + camera + " ACCEPTED ");
					}
                    proceed = true;
				}
			}
			
			if (!proceed)
				return;

			if (logger.isDebugEnabled())
				logger.debug("Creating new camera");
			
			// Translate to percentage dimensions
			Dimension size = mapDisplay.getSize();
			int wc = size.width; 
			int hc = size.height; 
			// Positions are stored as whole percentages of the display size: a drop at (300, 150)
			// on a 600 by 400 display gives 50.0 and 37.5, stored as 50 and 37.
			double sx = ((dropLocation.getX()*100.0)/(double) wc);
			double sy = ((dropLocation.getY()*100.0)/(double) hc);
			
			///ADD THIS CAMERA
			if (mc.mapData.currentNode != null)
			{
				String cameraName = getCameraName(transferableData);
				if (cameraName == null)
				{
					// Fallback name is the address with the camera number in brackets, such as
					// cam-host(3) for camera 3.
					cameraName = ipAddress + '(' + camera + ')';
				}
				CameraLeaf newCameraLeaf = new CameraLeaf(cameraName, "Dome1.png", ipAddress, camera, Resolution.HIGH, (int) sx, (int) sy, 10, 16);

				mc.mapData.currentNode.addChild(newCameraLeaf);
			}
			
			try
			{
				if (logger.isDebugEnabled())
					logger.debug("Writing edit to disk");
				mc.mapData.saveMapData();
			}
			catch (IOException ioe)
			{
				Logger.getLogger(getClass()).error("", ioe);
				logger.warn("Failed to write edit to disk");
			}
			
			mapDisplay.repaint();
		}
	}
			
	private static String getCameraName(TransferableData transferableData)
	{
		// Only site tree sources can supply a title; every other source gets null and a generated
		// name.
		if (!(transferableData.getSource() instanceof JSiteTree))
			return null;
		
		JSiteTree jst = (JSiteTree) transferableData.getSource();
		MineRioDevice nuMineRioDevice = jst.getImageServerFromAddress(transferableData.getHost());
		Camera [] cameras = getCachedCameras(nuMineRioDevice);
		// no cached camera data: let the caller fall back to a generated name
		if (cameras == null || transferableData.getCamera() < 1 || transferableData.getCamera() > cameras.length)
			return null;
		return cameras[transferableData.getCamera()-1].getTitle();
	}
	
	private static Camera [] getCachedCameras(SiteInfo siteInfo)
	{
		// Entries are separated by semicolons, and each is name, channel, enabled and telemetry
		// status separated by commas; for example "Gate,1,true,0;Yard,2,false,0" yields two
		// cameras.
		String cachedData = siteInfo.getParameter("CACHED DATA", "cameras");
		if (cachedData == null || cachedData.isEmpty())
			return null;
		StringTokenizer cameraTokenizer = new StringTokenizer(cachedData, ";");
		final Camera[] cameras = new Camera[cameraTokenizer.countTokens()];
		for (int c=0; c<cameras.length; c++)
		{
			// An entry with fewer than four fields throws NoSuchElementException, and a
			// non-numeric channel or status throws NumberFormatException; either ends the drop
			// through importData's catch.
			StringTokenizer propertyTokenizer = new StringTokenizer(cameraTokenizer.nextToken(), ",");
			String name = propertyTokenizer.nextToken();
			int channel = Integer.parseInt(propertyTokenizer.nextToken());
			// Boolean.valueOf yields true only for the text true in any case; anything else counts
			// as disabled.
			boolean enabled = Boolean.valueOf(propertyTokenizer.nextToken());
			int telemetryStatus = Integer.parseInt(propertyTokenizer.nextToken());
			cameras[c] = new Camera(name, channel, enabled);
			cameras[c].setTelemetryStatus(telemetryStatus);
		}
		return cameras;
	}
	
	private static CameraGroupLeaf promoteCameraToCameraGroup(CameraLeaf cameraLeaf, String ipAddress, int camera)
	{
		if (logger.isDebugEnabled())
			logger.debug("Promoting camera to camera group");
		
		// Camera n is bit n minus 1 of a mask, so camera 1 is value 1 and camera 3 is value 4.
		int originalCamera = cameraLeaf.getCameraNumber();
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Original : " + cameraLeaf.getIpAddress() + ' ' + cameraLeaf.getCameraNumber());
			logger.debug("New      : " + ipAddress + ' ' + camera);
		}

		List<CamSettingsData> cameras = new ArrayList<CamSettingsData>();

		int camMask = 0;
		// Same unit: both cameras share one entry, so cameras 2 and 5 give 2 OR 16 = 18.
		if (Strings.equalsIgnoreCase(ipAddress, cameraLeaf.getIpAddress()))
		{
			camMask |= 1 << (originalCamera - 1);
			camMask |= 1 << (camera - 1);
			
			if (logger.isDebugEnabled())
				logger.debug("Both from same unit : " + originalCamera + ' ' + camera + " new Mask = " + camMask);
			
			CamSettingsData csd = new CamSettingsData();
			csd.cameraMask = ParseCameraSpecifier.getCameraString(camMask);
			csd.ipaddress = cameraLeaf.getIpAddress();
			csd.resolution = cameraLeaf.getCameraResolution();
			cameras.add(csd);
		}
		else
		{
			// Different units: each camera gets its own entry with a single bit set.
			camMask = 1 << (originalCamera - 1);
			if (logger.isDebugEnabled())
				logger.debug("Both from different units : original Mask = " + camMask);
			CamSettingsData csd = new CamSettingsData();
			csd.cameraMask = ParseCameraSpecifier.getCameraString(camMask);
			csd.ipaddress = cameraLeaf.getIpAddress();
			csd.resolution = cameraLeaf.getCameraResolution();
			cameras.add(csd);
			
			camMask = 1 << (camera - 1);
			if (logger.isDebugEnabled())
				logger.debug("Both from different units : new Mask = " + camMask);
			
			CamSettingsData csd2 = new CamSettingsData();
			csd2.cameraMask = ParseCameraSpecifier.getCameraString(camMask);
			csd2.ipaddress = ipAddress;
			// The dropped camera's entry takes the original leaf's resolution, not the resolution
			// it was dragged with.
			csd2.resolution = cameraLeaf.getCameraResolution();
			cameras.add(csd2);
		}
		// The group keeps the original camera's name and its position and size percentages, so it
		// appears where the camera was.
		return new CameraGroupLeaf(cameraLeaf.getName(), "CameraGroup.gif", cameras, cameraLeaf.getIconPercentageX(), cameraLeaf.getIconPercentageY(), cameraLeaf.getIconPercentageWidth(), cameraLeaf.getIconPercentageHeight());
	}

	private void addCameraToCameraGroup(CameraGroupLeaf cameraGroupLeaf, String ipAddress, int camera, Resolution cameraResolution)
	{
		if (logger.isDebugEnabled())
			logger.debug("Adding camera to camera group");
		
		boolean addressExistsAlready = false;
		CamSettingsData csd;
		// The loop does not stop at the first match, so every entry whose address equals
		// ipAddress, ignoring case, gets the camera bit.
		for (int j=0; j<cameraGroupLeaf.getUnitList().size(); j++)
		{
			csd = cameraGroupLeaf.getUnitList().get(j);
			if (Strings.equalsIgnoreCase(ipAddress, csd.ipaddress))
			{
				if (logger.isDebugEnabled())
					logger.debug("address already stored - modifying camera mask");
				
				addressExistsAlready = true;
				int mask = ParseCameraSpecifier.getCameraMaskFromString(csd.cameraMask);
				// OR-ing is idempotent: dropping camera 1 onto a mask of 18 gives 19, and dropping
				// it again keeps 19.
				mask |= 1 << (camera - 1);
				csd.cameraMask = ParseCameraSpecifier.getCameraString(mask);
			}
		}
		
		if (!addressExistsAlready)
		{
			if (logger.isDebugEnabled())
				logger.debug("address not stored - adding new item");
			
			CamSettingsData csd2 = new CamSettingsData();
			csd2.cameraMask = ParseCameraSpecifier.getCameraString(1 << (camera - 1));
			csd2.ipaddress = ipAddress;
			csd2.resolution = cameraResolution;
			cameraGroupLeaf.getUnitList().add(csd2);
		}
			
		// Repaints before saving, so the display shows the edit even when the save fails and only
		// a log entry is written.
		mapDisplay.repaint();
		
		try
		{
			if (logger.isDebugEnabled())
				logger.debug("Writing edit to disk");
			mc.mapData.saveMapData();
		}
		catch (IOException ioe)
		{
			Logger.getLogger(getClass()).error("", ioe);
			logger.warn("Failed to write edit to disk");
		}
	}
	
	/**
	 * Must be set before any drag or drop, as createTransferable and processDrop read
	 * mc.mapData.currentNode.
	 */
	public void setMapControl(MapControl mapControl)
	{
		this.mc = mapControl;
	}

	/**
	 * Supplies the display whose design mode gates drops and whose size scales drop positions.
	 */
	public void setMapDislay(MapDisplay mapDisplay)
	{
		this.mapDisplay = mapDisplay;
	}
	
}
