package uk.org.minerio.control;

import org.jetbrains.annotations.Nullable;

import uk.org.minerio.swing.State;

/**
 * An interface for any class that is interested in when the camera changes on the ViewerControl.
 *
 */
public interface CameraControl extends MineRioControl
{
//
// onCameraChange
//

	/*
	* Informs the subscriber when the camera number in the ViewerControl changes.
	* @param	camera The camera that is now active on this ViewerControl.
	*/
	void onCameraChange(int camera);

//
// onHostChange
//

	/*
	* Informs the subscriber when the Host has changed.
	* @param newHost The new host, or null if there is none.
	* @param cams The cameras of the new host, or null if there are none.
	*/
	void onHostChange(@Nullable Host newHost, @Nullable Camera[] cams);

	/*
	* Informs the subscriber when the ViewerControl state changes.
	* @param	viewerControlState The new state of the ViewerControl.
	*/
	void onViewerControlStateChange(State viewerControlState);
}
