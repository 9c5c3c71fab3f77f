package uk.org.minerio.awt;

import java.awt.List;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.CameraControl;
import uk.org.minerio.control.CameraControlSupport;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;

/**
 * A graphical component which enables the user to manually select from a list of available cameras.
 */
public class CameraList extends List implements MouseListener, CameraControl
{
	/** ControlSupport for the list.
	 */
	private CameraControlSupport	camSupport	= new	CameraControlSupport(this);

	/**
	 * List of cameras available on the attached host.
	 */
	private Camera[] camTitles;


	/** Last known state of the attached viewer control.
	 */
	private String viewerState = "ViewerControl.IDLE";
	
	
	/**
	 * Constructor. Sets listener on the list box.
	 */
	public CameraList()
	{
		super();

		addMouseListener(this);
	}

	/**
	 * Set the default controlset for this component
	 */
	public void setControlSet(ControlSet newCS)
	{
		camSupport.setControlSet(newCS);
	}


	/**
	 * Get the companion controlset for this component
	 */
	public ControlSet getControlSet()
	{
		return camSupport.getControlSet();
	}




	/**
	 * Change the camera in use.  If the viewer was idle, start live
	 * viewing after the change.
	 */
	public void changeCamera(int newCamera)
	{
		ControlSet cs = getControlSet();
		JViewer vc = (cs != null) ? cs.getViewerControl() : null;

		// Change the camera.
		camSupport.changeCamera(newCamera);

		// If viewer was in idle / stopped state, then restart the viewer again.
		if ((viewerState.equals("ViewerControl.IDLE")) && (vc != null))
			vc.live();
	}

	/**
	 * Called when host address changes.
	 */
	public void onHostChange(Host newHost, Camera[] newCameras)
	{
		// CameraControls disabled when we are not connected to a camera host.
		setEnabled(newHost != null);

		// Build up a list of available cameras.
		camTitles = newCameras;
		removeAll();

		if (camTitles != null)
		{
			// Add all cameras to the list.
			for (int x = 0; x < camTitles.length; x++)
				add(camTitles[x].toString());

			// Select default camera.
			onCameraChange(getControlSet().getViewerControl().getCamera());
		}
	}

	/**
	 * Called when the camera changes.
	 */
	public void onCameraChange(int newCamera)
	{
		// Select the entry matching the new camera.
		for (int x = 0; x < camTitles.length; x++)
		{
			if (camTitles[x].getChannel() == newCamera)
				select(x);
		}
	}

	/**
	 * Called when state of viewer control changes.
	 */
	public void onViewerControlStateChange(State newState)
	{
		viewerState = newState.toString();
	}

	/**
	 * Handle user changing camera via mouse clicks.
	 */
	public void mouseClicked(MouseEvent evt)
	{
		// Only react to double clicks.
		if (evt.getClickCount() > 1)
		{
			// Change viewer's camera.
			changeCamera(camTitles[getSelectedIndex()].getChannel());
		}
	}

	public void mouseExited(MouseEvent evt) {}

	public void mouseEntered(MouseEvent evt) {}

	public void mouseReleased(MouseEvent evt) {}

	public void mousePressed(MouseEvent evt) {}
}
