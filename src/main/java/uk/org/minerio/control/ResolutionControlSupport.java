/*
 * Links a ResolutionControl to the viewer of the current ControlSet. Whether the live or the
 * playback resolution applies depends on viewer state: LIVE or IDLE means live, and any other
 * state means playback. changeResolution writes the chosen resolution to the viewer on a new
 * thread. The property listener reads resolutions back from the viewer and reports them to
 * supportedClass on the thread that fired the event.
 */
package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import uk.org.minerio.swing.JViewer;

/**
* The standard ResolutionControlSupport implementation.
*/

public final class ResolutionControlSupport extends MineRioControlSupport implements
        ResolutionControl
{

    /** The control that is notified of resolution changes */
    private final ResolutionControl supportedClass;

    /** create support for the given resolution control */
    public ResolutionControlSupport( final ResolutionControl creator )
    {
        // Every resolution and host callback is forwarded to this control.
        supportedClass = creator;
    }

    public void changeResolution( final String newRes )
    {
        JViewer vc;
        
        // Without a control set or viewer, the request does nothing.
        if ( getControlSet() == null || ( vc = getControlSet().getViewerControl() ) == null )
        {
            return;
        }
        
        // The anonymous thread starts itself in its instance initializer, so no start call follows
        // and the caller returns at once.
        new Thread()
        {
            {
                this.start();
            }
            
            public void run()
            {
                // For example, in state IDLE the new value goes to setLiveResolution, and in any
                // state other than LIVE or IDLE it goes to setPlaybackResolution.
                if (vc.getState().equals(uk.org.minerio.swing.State.LIVE) || vc.getState().equals(uk.org.minerio.swing.State.IDLE))
                    vc.setLiveResolution(newRes);
                else
                    vc.setPlaybackResolution(newRes);
            }
        };
    }

    public void onResolutionChange( final String newRes )
    {
        supportedClass.onResolutionChange( newRes );
    }

    public void onHostChange( final String newRes )
    {
        supportedClass.onHostChange( newRes );
    }

    public void setControlSet( ControlSet newCS )
    {
        super.setControlSet( newCS );
        JViewer vc;
        if ( newCS != null && ( vc = newCS.getViewerControl() ) != null )
        {
            // Sends the resolution that applies now, so the control matches a newly attached
            // viewer straight away.
            if (vc.getState().equals(uk.org.minerio.swing.State.LIVE) || vc.getState().equals(uk.org.minerio.swing.State.IDLE))
                supportedClass.onHostChange(vc.getLiveResolution());
            else
                supportedClass.onHostChange(vc.getPlaybackResolution());
        }
    }
    
    final PropertyChangeListener listener = new PropertyChangeListener()
    {
        public void propertyChange( final PropertyChangeEvent evt )
        {
            // Host or viewer changes lead to onHostChange. The other branches lead to
            // onResolutionChange.
            if ( ControlSet.viewerControl.matches( evt )
                    || ViewerProperties.host.matches( evt ) )
            {
                final JViewer vc = getControlSet().getViewerControl();
                if ( vc == null )
                {
                    return;
                }
                if (vc.getState().equals(uk.org.minerio.swing.State.LIVE) || vc.getState().equals(uk.org.minerio.swing.State.IDLE))
                    supportedClass.onHostChange(vc.getLiveResolution());
                else
                    supportedClass.onHostChange(vc.getPlaybackResolution());
            }            
            else if ( ViewerProperties.layout.matches( evt ) )
            {
                final JViewer vc = getControlSet().getViewerControl();
                // A layout change is reported only while live or idle, and it is reported with the
                // live resolution.
                if (vc.getState().equals(uk.org.minerio.swing.State.LIVE) || vc.getState().equals(uk.org.minerio.swing.State.IDLE))
                    supportedClass.onResolutionChange(vc.getLiveResolution());
            }
            else if ( ViewerProperties.liveResolution.matches( evt ) )
            {
                final JViewer vc = getControlSet().getViewerControl();
                // A live-resolution change only matters while live or idle. Otherwise the
                // displayed playback value is left unchanged.
                if (vc.getState().equals(uk.org.minerio.swing.State.LIVE) || vc.getState().equals(uk.org.minerio.swing.State.IDLE))
                    supportedClass.onResolutionChange(vc.getLiveResolution());
            }
            else if ( ViewerProperties.playbackResolution.matches( evt ) )
            {
                final JViewer vc = getControlSet().getViewerControl();
                // This mirrors the live branch: a playback-resolution change is reported only
                // outside LIVE and IDLE.
                if (!vc.getState().equals(uk.org.minerio.swing.State.LIVE) && !vc.getState().equals(uk.org.minerio.swing.State.IDLE))
                    supportedClass.onResolutionChange(vc.getPlaybackResolution());

            }
            else if ( ViewerProperties.state.matches( evt ) )
            {
                final JViewer vc = getControlSet().getViewerControl();
                // A state change always reports the resolution that now applies. For example,
                // going from LIVE to playback reports the playback resolution.
                if (vc.getState().equals(uk.org.minerio.swing.State.LIVE) || vc.getState().equals(uk.org.minerio.swing.State.IDLE))
                    supportedClass.onResolutionChange(vc.getLiveResolution());
                else
                    supportedClass.onResolutionChange(vc.getPlaybackResolution());
            }
        }
    };

    public PropertyChangeListener propertyChangeListener()
    {
        // Returns the same instance on every call, so a listener that was added can also be
        // removed.
        return listener;
    }
}
