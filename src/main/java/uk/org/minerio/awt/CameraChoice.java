package uk.org.minerio.awt;

import java.awt.Choice;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.CameraControl;
import uk.org.minerio.control.CameraControlSupport;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;

/**
 * A graphical component which enables the user to select from a list of available cameras.
 */
public class CameraChoice extends Choice implements ItemListener, CameraControl
{
	private CameraControlSupport	camSupport	 = new CameraControlSupport(this);

	/** List of cameras available on the attached host.
	 */
	private Camera[] camTitles;

	/** Last known state of the attached viewer control.
	 */
	private String viewerState = "ViewerControl.IDLE";

	public CameraChoice()
	{
		super();

		// add itemEvent listener
		addItemListener(this);
	}

	/**
	 * Change the camera in use.  If the viewer was idle, start live
	 * viewing after the change.
	 */
	public void changeCamera(int newCamera)
	{
		// The viewer control is fetched before the camera changes, and the state is checked
		// afterwards; live is only started if the viewer was idle.
		ControlSet cs = getControlSet();
		JViewer vc = (cs != null) ? cs.getViewerControl() : null;

		// Change the camera.
		camSupport.changeCamera(newCamera);



		// If viewer was in idle / stopped state, then restart the viewer again.
		if ((viewerState.equals("ViewerControl.IDLE")) && (vc != null))
			vc.live();
	}

	/**
	 * Called when the camera changes.
	 * @param newCamera Channel of the new camera.
	 */
	public void onCameraChange(int newCamera)
	{
		selectCameraChannel(newCamera);
	}


	/**
	 * Set the default control set for this component
	 */
	public void setControlSet(ControlSet newCS)
	{
		camSupport.setControlSet(newCS);
	}


	/**
	 * Get the companion control set for this component
	 */
	public ControlSet getControlSet()
	{
		return camSupport.getControlSet();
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
		// The old entries are always cleared, so a null camera array leaves the list empty as well
		// as disabled.
		removeAll();

		if (camTitles != null)
		{
			// Add all cameras to the list.
			for (int x = 0; x < camTitles.length; x++)
				add(camTitles[x].toString());

			// Select default camera.
			selectCameraChannel(getControlSet().getViewerControl().getCamera());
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
	 * Handle user changing the camera via GUI selection
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// This assumes camTitles is in the same order as the items added in onHostChange, so the
		// selected index maps to the matching camera.
		changeCamera(camTitles[getSelectedIndex()].getChannel());
	}

	/**
	 * Selects the camera name from the list which corresponds to the
	 * given camera channel.
	 */
	protected void	selectCameraChannel	(int camChannel)
	{
		// Selection is by display text, so the first entry with the same toString wins when two
		// cameras share a name; an unknown channel leaves the selection unchanged.
		for (int x = 0; x < camTitles.length; x++)
		{
			if (camTitles[x].getChannel() == camChannel)
			{
				select(camTitles[x].toString());
				break;
			}
		}
	}
}
