/*
 * Links a RelayControl owner to the JViewer held by the current ControlSet. Relay commands and
 * queries go to that viewer, and the viewer's host, viewer-control and closed-relay property
 * changes go back to the owner as callbacks. Those changes are handled inside a Worker's
 * doInBackground, not directly in the listener. Attaching a ControlSet sends the owner the
 * viewer's current relay state at once.
 */
package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.Worker;

/**
 * RelayControlSupport provides support for controls with networked relay properties.
 * Property changes from the viewer are handled on a worker thread.
 */
public class RelayControlSupport extends MineRioControlSupport implements RelayControl
{
    /**
     * The control that receives every onHostChange and onClosedRelayBitmaskChange passed through
     * this support.
     */
    private RelayControl supportedClass = null;
    
    public RelayControlSupport( RelayControl owner )
    {
        this.supportedClass = owner;
    }

    public void setControlSet( ControlSet newCS )
    {
        super.setControlSet( newCS );
        JViewer vc;
        if ( newCS != null && ( vc = newCS.getViewerControl() ) != null )
        {
            // Sends the current masks straight away, so the owner matches a newly attached viewer
            // without waiting for a property event.
            onHostChange( vc.getAvailableRelayBitmask(), vc.getClosedRelayBitmask() );
        }
    }
    
    private final PropertyChangeListener listener = new PropertyChangeListener()
    {
        public void propertyChange( final PropertyChangeEvent evt )
        {
            new Worker()
            {
                public void doInBackground()
                {
                    final JViewer vc;
                    if ( ViewerProperties.host.matches( evt )
                            || ControlSet.viewerControl.matches( evt ) )
                    {
                        // A host or viewer-control change re-reads both masks from the viewer. If
                        // the set has no viewer, the owner is not notified.
                        if ( ( vc = getControlSet().getViewerControl() ) != null )
                        {
                            onHostChange( vc.getAvailableRelayBitmask(), vc.getClosedRelayBitmask() );
                        }
                    }
                    else if ( ViewerProperties.closedRelayBitmask.matches( evt ) )
                    {
                        // The event's new value is unwrapped with some() and forwarded. The viewer
                        // is not queried here.
                        onClosedRelayBitmaskChange( ViewerProperties.closedRelayBitmask.newValue( evt )
                            .some() );
                    }
                }
            }.execute();
        }
    };

    public PropertyChangeListener propertyChangeListener()
    {
        return listener;
    }

    private long getClosedRelayBitmask()
    {
        final ControlSet cs = getControlSet();
        JViewer vc;

        /* Get the relay information from the viewer control */
        if ( cs != null && ( vc = cs.getViewerControl() ) != null )
        {
            return vc.getClosedRelayBitmask();
        }
        // With no control set or no viewer, every relay reads as open.
        return 0L;
    }

    public void setRelayClosed( int relay )
    {
        final ControlSet cs = getControlSet();
        JViewer vc;

        if ( cs != null && ( vc = cs.getViewerControl() ) != null )
        {
            // Without a viewer, the command is dropped silently.
            vc.setRelayClosed( relay );
        }
    }

    public void setRelayOpen( int relay )
    {
        final ControlSet cs = getControlSet();
        JViewer vc;

        if ( cs != null && ( vc = cs.getViewerControl() ) != null )
        {
            // Without a viewer, the command is dropped silently.
            vc.setRelayOpen( relay );
        }
    }

    /** Test if a particular relay is currently closed. Relays are numbered from 1 */
    public boolean isRelayClosed( int relay )
    {
        long closedRelays = getClosedRelayBitmask();
        // Relay n maps to bit n-1. For relay 3 the test bit is 1L<<2 = 4, and a mask of 6 (binary
        // 110) gives 6 & 4 = 4, so the relay is closed.
        return ( closedRelays & ( 1L << ( relay - 1 ) ) ) != 0;
    }

    public void onClosedRelayBitmaskChange( long closedRelays )
    {
        supportedClass.onClosedRelayBitmaskChange( closedRelays);
    }

    public void onHostChange( long availableRelays, long closedRelays )
    {
        supportedClass.onHostChange( availableRelays, closedRelays );
    }
    
    public void refreshFromServer()
    {
        final ControlSet cs = getControlSet();
        if (cs == null || cs.getViewerControl() == null)
        {
            return;
        }
        
        // The host or null is used as the key for the shared HostData entry.
        HostData hostData = HostData.getHostData( cs.getViewerControl().getHost().orSome( (Host)null ) );
        // Clears cached masks and the received flag before asking again. Afterwards the entry only
        // holds what this request brings back.
        if ( hostData.gotRelayData() )
        {
            hostData.setAvailableRelays( 0 );
            hostData.setClosedRelays( 0 );
            hostData.setGotRelayData( false );
        }
        
        // Asks the viewer to fetch relay data for the host into hostData.
        cs.getViewerControl().getRelayData( hostData );
    }
}
