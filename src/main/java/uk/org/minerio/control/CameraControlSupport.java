/*
 * Forwards camera, host and viewer-state notifications to a wrapped CameraControl, which the
 * constructor requires to be non-null. The listener returned by propertyChangeListener turns
 * property change events from the control set and its viewer into those callbacks. setControlSet
 * pushes the new viewer's host and cameras to the delegate straight away rather than waiting for
 * an event. changeCamera hands the connection work to a separate ChangeCameraTask thread, so it
 * returns before the viewer is updated.
 */
package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.Nullable;

import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JViewer;

public final class CameraControlSupport extends MineRioControlSupport implements CameraControl
{
    public CameraControlSupport(CameraControl supportedClass)
    {
        this.setSupportedClass(supportedClass);
    }
    
    @Override
	public void onCameraChange(int camera)
    {
        this._supportedClass.onCameraChange(camera);
    }

    @Override
	public void onHostChange(final @Nullable Host host, final @Nullable Camera [] cams)
    {
    	// Unlike the other two callbacks, which call the delegate on the caller's thread, this one
    	// makes the call inside an EDT.Task and calls waitFor on it.
    	new EDT.Task<Void>()
    	{
    		@Override
			public Void runOnEdt()
            {
    			_supportedClass.onHostChange(host, cams);
    			return null;
            }
    	}.waitFor();
    }
    
    @Override
	public void onViewerControlStateChange(uk.org.minerio.swing.State viewerControlState) {
        this._supportedClass.onViewerControlStateChange(viewerControlState);
    }
    
	/*
	 * Changes the viewer to the given camera, either at the active position or, when there
	 * is no active position, across all positions of the current layout.
	 * @param	camera The camera to change to.
	 */
	@SuppressWarnings("boxing")
	public void changeCamera(final int camera)
    {
		// Camera numbers below 1, such as 0 or negatives, are ignored; nothing happens either when
		// there is no control set or it has no viewer.
		if (camera < 1)
			return;

        if (this.getControlSet() != null)
        {
            JViewer controlSetVC = this.getControlSet().getViewerControl();
            if (controlSetVC != null)
            {
            	ChangeCameraTask ccTask = new ChangeCameraTask(controlSetVC, camera);
                ccTask.start();
            }
        }
    }

    @SuppressWarnings("boxing")
	@Override
	public void setControlSet(ControlSet newCS)
    {
        super.setControlSet(newCS);
        
        if (newCS != null)
        {
            JViewer vc = newCS.getViewerControl();
            // A viewer without a host passes null as the host, alongside the viewer's camera
            // array.
            if (vc != null)
                onHostChange(vc.getHost().orSome((Host)null), vc.getCameras());
        }
    }

    @SuppressWarnings("boxing")
	private final PropertyChangeListener listener = new PropertyChangeListener()
    {
        @Override
		public void propertyChange(PropertyChangeEvent evt)
        {
            // Looked up afresh on every event, so host and viewer changes report the current
            // viewer's host and cameras, or null and null when no viewer is set.
            JViewer vc = CameraControlSupport.this.controlSet == null ? null : CameraControlSupport.this.controlSet.getViewerControl();

            if (ControlSet.viewerControl.matches(evt))
            {
                if (vc != null)
                    onHostChange(vc.getHost().orSome((Host)null), vc.getCameras());
                else
                    onHostChange(null, null);
            }
            else if (ViewerProperties.host.matches(evt))
            {
                if (vc != null)
                    onHostChange(vc.getHost().orSome((Host)null), vc.getCameras());
                else
                    onHostChange(null, null);
            }
            else if (ViewerProperties.camera.matches(evt))
            {
                // Camera changes use the new value carried by the event rather than re-reading the
                // viewer; events matching none of these properties are ignored.
                Integer newCamera = ViewerProperties.camera.newValue(evt).some();
                onCameraChange(newCamera);
            }
            else if (ViewerProperties.state.matches(evt))
            {
				onViewerControlStateChange(ViewerProperties.state.newValue(evt).some());
            }
        }
    };
    
    @Override
	public PropertyChangeListener propertyChangeListener()
    {
        return this.listener;
    }

    private static final String ERROR_SUPPORTEDCLASS_PARAM_CANNOT_BE_NULL = "supportedClass parameter cannot be null";
    private CameraControl _supportedClass;
	private void setSupportedClass(CameraControl supportedClass)
	{
		// Rejecting null here lets every callback call the delegate without checking.
		if (supportedClass == null)
			throw new NullPointerException(ERROR_SUPPORTEDCLASS_PARAM_CANNOT_BE_NULL);
		this._supportedClass = supportedClass;
	}

    private static class ChangeCameraTask extends Thread
    {
    	private JViewer _viewerControl;
    	private int _channel;

	    private static final String ERROR_VIEWERCONTROL_PARAMETER_CANNOT_BE_NULL = "viewerControl parameter cannot be null";

	    public ChangeCameraTask(JViewer viewerControl, int channel)
	    {
	    	this.setViewerControl(viewerControl);
	    	this._channel = channel;
	    }

	    /**
	     * Connects the camera to the active position, or fills every position of a
	     * multi-position layout with consecutive cameras starting at the given one.
	     */
	    @Override
		public void run()
	    {
	    	JViewer vc = this._viewerControl;
	    	int positions = vc.getLayoutPlugin().getMaxPosition();
	    	// Iterates the viewer's optional host, so the body runs once when a host is set and
	    	// not at all otherwise.
	    	for (Host host : vc.getHost())
			{
				vc.beginUpdate();
				if (vc.getActivePosition() > 0)
				{
					vc.addConnection(ImageSources.fromHostProtocolAndCamera(host, vc.getProtocol(), this._channel),
							vc.getActivePosition());
				}
				else
				{
					// With no active position, a layout of several positions gets consecutive
					// cameras: channel 5 on a 4-position layout puts cameras 5, 6, 7 and 8 at
					// positions 1 to 4; a single-position layout gets the camera at position 1.
					if (positions > 1)
						for (int i = 0; i < positions; i++)
							vc.addConnection(ImageSources.fromHostProtocolAndCamera(host, vc.getProtocol(), this._channel + i), i+1);
					else
						vc.addConnection(ImageSources.fromHostProtocolAndCamera(host, vc.getProtocol(), this._channel), 1);
				}
				vc.endUpdate();
	
				// Only an IDLE viewer is switched to live, and only after endUpdate.
				if (vc.getState().equals(uk.org.minerio.swing.State.IDLE))
					vc.live();
			}
	    }

	    private void setViewerControl(JViewer viewerControl)
	    {
	    	if (viewerControl == null)
	    		throw new NullPointerException(ERROR_VIEWERCONTROL_PARAMETER_CANNOT_BE_NULL);
	    	this._viewerControl = viewerControl;
	    }
    }
}
