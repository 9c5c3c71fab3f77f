/*
 * Turns left-button gestures on a live viewer's image renderer into camera telemetry commands, in
 * a mode picked at each press from the optional boolean callback. With no callback or a false one,
 * a drag draws a cyan box and the release sends a centre-and-zoom command (a click sends a point)
 * as UDP packets to each connection at that panel's position. With a true callback, drag offsets
 * from the press point become pan and tilt speed commands sent through the
 * TelemetryControlSupport. Commands take SQL or traditional form from the control set's host data,
 * so setControlSet must come first.
 */
package uk.org.minerio.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.MineRioBooleanCallback;
import uk.org.minerio.control.SiteInfo;
import uk.org.minerio.control.TelemetryControlSupport;
import uk.org.minerio.ui.swing.VolatileImageRenderer;

/**
 * Allows the user to define a telemetry destination by dragging the mouse on
 * the image.
 */
public final class PointAndClickTelemetry extends MouseAdapter
{
    /**
     * Pads each number to at least two digits, so 5 becomes "05"; values of 100 or more keep all
     * their digits.
     */
    private final DecimalFormat formatter = new DecimalFormat( "00" );
    private final JViewer jViewer;
    private final DatagramSocket socket;
    /**
     * Press that began the current gesture; mouseDragged ignores drags while it is null and
     * mouseReleased clears it, so only drags started by a trigger press are acted on.
     */
    private MouseEvent _mousePressedEvent;
    // we need a boolean to keep track of whether the same click contained a drag
    private boolean _dragInProgress;
    private DragBox _dragBox;
    private ControlSet cs;
    /**
     * Optional; when null or reading false at press time the drag-box mode is used, otherwise the
     * speed-command mode.
     */
    private MineRioBooleanCallback nvbcb;
    /**
     * Records that the current press started in speed-command mode; mouseReleased takes the box
     * branch only when this is false and the callback still reads false.
     */
    private boolean altTelemetry = false;
    /**
     * Anchor of a speed-command gesture; all motion is measured from it, not from the previous
     * drag event.
     */
    private Point firstPoint;
    private Point secondPoint;
    /**
     * Accumulated displacement from the anchor in pixels, reset to zero after each command and on
     * release.
     */
    private int xMotion = 0, yMotion = 0;
    /**
     * Threshold in pixels: a command is sent only once either accumulated offset passes 1 in
     * either direction, that is reaches 2 or -2.
     */
    private int discreteMotionLimit = 1;
    private TelemetryControlSupport tcs;
    /**
     * Size in pixels of the cross painted at the anchor.
     */
    private int markerWidth = 10;

    /**
     * @param viewer
     *             The viewer to attach the mouse listeners to.
     * @param nvbcb
     *             A callback to determine if telemetry mode has changed.
     * @throws SocketException
     *             if there is a problem with the DatagramSocket
     */
    public PointAndClickTelemetry( JViewer viewer, MineRioBooleanCallback nvbcb ) throws SocketException
    {
        if ( viewer == null )
            throw new NullPointerException( "viewer == null" );
        // One socket, bound to any free local port, is shared by all sends and closed only by
        // close().
        this.socket = new DatagramSocket();
        this.jViewer = viewer;
        this.jViewer.addMouseListener( this );
        this.jViewer.addMouseMotionListener( this );
        this.nvbcb = nvbcb;
    }

    /**
     * @param viewer
     *             The viewer to attach the mouse listeners to.
     * @throws SocketException
     *             if there is a problem with the DatagramSocket
     */
    public PointAndClickTelemetry( JViewer viewer ) throws SocketException
    {
        this( viewer, null );
    }

    /**
     * records position at the time of press so that any ensuing mouse dragging
     * begins from this location.
     *
     * @pre e != null
     */
    public void mousePressed( MouseEvent e )
    {
        // Converted first because isTriggerEvent accepts only events whose source is the image
        // renderer.
        e = onRenderer( e );
        if ( JViewer.telemetryEnabled && isTriggerEvent( e ) ) {
           final JLayeredPane layeredPane = JLayeredPane.getLayeredPaneAbove( e.getComponent() );
            if ( nvbcb == null || !nvbcb.getBoolean() ) {
                altTelemetry = false;                         
                // Zero bounds keep the box invisible until the first drag sizes it.
                getDragBox().setBounds( 0, 0, 0, 0 );
                layeredPane.add( getDragBox(), JLayeredPane.DRAG_LAYER );
            } else {
                altTelemetry = true;
                // An existing anchor is kept; secondPoint is cleared so the first drag only
                // records a position.
                if ( firstPoint == null )
                    firstPoint = new Point( e.getX(), e.getY() );
                secondPoint = null;
            }
            _mousePressedEvent = e;
        }
    }

    public void mouseReleased( MouseEvent e )
    {
        e = onRenderer( e );
        if ( JViewer.telemetryEnabled ) {
            if ( ( nvbcb == null || !nvbcb.getBoolean() ) && !altTelemetry ) {
                final JLayeredPane layeredPane = JLayeredPane.getLayeredPaneAbove( e.getComponent() );
                // The message lists the component chain from the source up to the root, showing
                // where no layered pane was found.
                if ( layeredPane == null )
                    throw new IllegalStateException( getHierarchyAbove( e.getComponent() ) );
                layeredPane.remove( getDragBox() );
                layeredPane.repaint();                
                // The box is removed even when the release is not a trigger event, so it never
                // outlives the gesture.
                if ( isTriggerEvent( e ) ) {
                    Dimension size = e.getComponent().getSize();
                    // One command is built per connection because each carries its own camera
                    // number.
                    for ( ViewerConnection connection : this.jViewer.getConnectionAtPosition( getJViewerPanelContaining( e.getComponent() ).getPosition() ) ) {
                        String command = null;
                        if ( _dragInProgress ) {
                            // Coordinates become integer percentages of the renderer size: for a
                            // 400x300 renderer, press (100,60) and release (300,180) give width
                            // 50, height 40 and centre (25+25, 20+20) = (50,40), and the width
                            // percentage 50 is sent as the zoom factor.
                            Point topLeft = getTopLeft( this._mousePressedEvent.getPoint(), e.getPoint() );
                            Point bottomRight = getBottomRight( this._mousePressedEvent.getPoint(), e.getPoint() );

                            int width = ( bottomRight.x - topLeft.x ) * 100 / size.width;
                            int height = ( bottomRight.y - topLeft.y ) * 100 / size.height;
                            int cx = ( topLeft.x * 100 / size.width ) + ( width / 2 );
                            int cy = ( topLeft.y * 100 / size.height ) + ( height / 2 );
                            command = buildCommand( connection.getCamera(), cx, cy, width );
                        } else if ( e.getClickCount() == 1 ) {
                            int width = e.getX() * 100 / size.width;
                            int height = e.getY() * 100 / size.height;
                            command = buildCommand( connection.getCamera(), width, height, 0 );
                        }

                        if ( command != null ) {
                            log.debug( "Telemetry Command: " + command );
                            // Sent to every known address of the connection; with none, nothing is
                            // sent.
                            for ( InetAddress address : connection.getInetAddressIfKnown() )
                                sendCommand( address, command );
                        }
                    }
                }
            } else {

                // Speed-command mode ends here: the anchor and sums are cleared so the next press
                // starts afresh, and the command built from "#" is sent through the
                // TelemetryControlSupport, which must have been set.
                altTelemetry = false;
                firstPoint = null;
                secondPoint = null;

                xMotion = 0;
                yMotion = 0;

                String command = tcs.getCommand( "#" );
                tcs.sendCommand( command );                
            }
        }
        // Cleared on every release, whatever the mode or trigger state.
        _mousePressedEvent = null;
        _dragInProgress = false;
    }

    private static final Logger log = Logger.getLogger( PointAndClickTelemetry.class );

    public void mouseDragged( MouseEvent e )
    {
        e = onRenderer( e );
        if ( JViewer.telemetryEnabled ) {
            // Drags without a recorded trigger press are ignored.
            if ( isTriggerEvent( e ) && _mousePressedEvent != null ) {
                if ( nvbcb != null && nvbcb.getBoolean() ) {

                    // From the second drag event on, a cross inside a circle is painted at the
                    // anchor straight onto the layered pane's graphics; with markerWidth 10 the
                    // arms reach 5 pixels each way and the 12-pixel circle leaves a 1-pixel
                    // margin.
                    if (secondPoint != null && firstPoint != null)
                    {
                        final JLayeredPane layeredPane = JLayeredPane.getLayeredPaneAbove( e.getComponent() );

                        layeredPane.getGraphics().drawLine( firstPoint.x - (markerWidth / 2), firstPoint.y, firstPoint.x + (markerWidth / 2), firstPoint.y );
                        layeredPane.getGraphics().drawLine( firstPoint.x, firstPoint.y - (markerWidth / 2), firstPoint.x, firstPoint.y + (markerWidth / 2) );
                        layeredPane.getGraphics().drawOval( firstPoint.x - (markerWidth / 2) - 1, firstPoint.y - (markerWidth / 2) - 1, markerWidth + 2, markerWidth + 2 );

                        layeredPane.repaint();
                    }
                    
                    // The first drag after a press only records secondPoint; motion is summed from
                    // later events.
                    if (secondPoint == null)                    
                        secondPoint = new Point( e.getX(), e.getY() );
                    else
                    {
                        if (firstPoint != null)
                        {
                            // calculate amount of motion to see if within discrete motion limit
                            secondPoint.x = e.getX();
                            secondPoint.y = e.getY();
                            
                            // Adds the full offset from the anchor on each event, so holding the
                            // pointer 30 pixels right adds 30 per event until a command resets the
                            // sum.
                            xMotion += (secondPoint.x - firstPoint.x);
                            yMotion += (secondPoint.y - firstPoint.y);
                            
                            if ( tcs != null && (xMotion > discreteMotionLimit || yMotion > discreteMotionLimit ||
                                    (xMotion < -discreteMotionLimit || yMotion < -discreteMotionLimit) ) )
                            {                            
                                // Scales pixels to a speed index, horizontal by 40 and vertical by
                                // 20, with Math.round rounding half up: offsets (90,-10) give x
                                // round(2.25) = 2 and y round(-0.5) = 0.
                                xMotion = (int)Math.round(xMotion / 40.0);                                
                                yMotion = (int)Math.round(yMotion / 20.0);                                
                                
                                String commandString = "";
                                // Negative y (above the anchor) takes suffix 2 and positive y
                                // suffix 8; negative x takes 4 and positive x 6. The magnitude
                                // indexes the speed table, clamped to its last entry, and tilt
                                // comes before pan; the example above yields PAN_SPEEDS[2]
                                // followed by 6.
                                if (yMotion != 0)
                                {
                                    if (yMotion < 0)
                                        commandString += TelemetryControlSupport.TILT_SPEEDS[Math.min(-yMotion, TelemetryControlSupport.TILT_SPEEDS.length - 1)] + "2";
                                    else if (yMotion > 0)
                                        commandString += TelemetryControlSupport.TILT_SPEEDS[Math.min(yMotion, TelemetryControlSupport.TILT_SPEEDS.length - 1)] + "8";                                                   
                                }
                                if (xMotion != 0)
                                {
                                    if (xMotion < 0)
                                        commandString += TelemetryControlSupport.PAN_SPEEDS[Math.min(-xMotion, TelemetryControlSupport.PAN_SPEEDS.length - 1)] + "4";  
                                    else if (xMotion > 0)
                                        commandString += TelemetryControlSupport.PAN_SPEEDS[Math.min(xMotion, TelemetryControlSupport.PAN_SPEEDS.length - 1)] + "6";
                                }

                                String command = tcs.getCommand( commandString );
                                tcs.sendCommand( command );

                                // Reset so the next event starts a new sum against the anchor.
                                xMotion = 0;
                                yMotion = 0;
                            }
                        }
                        else
                            _dragInProgress = false;
                    }
                } else {
                    // Box mode: the box spans the press and current points whatever the drag
                    // direction.
                    if ( !altTelemetry ) {                    
                        Point topLeft = getTopLeft( this._mousePressedEvent.getPoint(), e.getPoint() );
                        Point bottomRight = getBottomRight( this._mousePressedEvent.getPoint(), e.getPoint() );

                        int newWidth = bottomRight.x - topLeft.x;
                        int newHeight = bottomRight.y - topLeft.y;
                        // Offsetting by the renderer's position in its parent places the box in
                        // layered-pane coordinates.
                        topLeft.translate( e.getComponent().getX(), e.getComponent().getY() );
                        getDragBox().setBounds( topLeft.x, topLeft.y, newWidth, newHeight );
                    }
                }
                // Set after any qualifying drag so mouseReleased builds a box command instead of a
                // click command.
                _dragInProgress = true;
            }

        }
    }

    public void mouseMoved( MouseEvent e )
    {
        //Nothing to do here
    }

    /**
     * The viewer panels hand on their scroll pane's mouse events (the image renderer has no
     * listeners of its own); aiming works in the renderer's coordinates, so such an event is passed
     * on as the renderer inside that scroll pane sees it.
     */
    private static MouseEvent onRenderer( MouseEvent e )
    {
        if ( e.getComponent() instanceof JScrollPane ) {
            Component view = ( ( JScrollPane )e.getComponent() ).getViewport().getView();
            if ( view instanceof Container ) {
                for ( Component c : ( ( Container )view ).getComponents() ) {
                    if ( c instanceof VolatileImageRenderer )
                        return SwingUtilities.convertMouseEvent( e.getComponent(), e, c );
                }
            }
        }
        // Events from other components, or from a scroll pane whose view holds no renderer among
        // its direct children, come back unchanged and so fail isTriggerEvent.
        return e;
    }

    /**
     * Formats a container and its parent in to String.
     *
     * @pre component != null
     * @post result != null
     */
    private static String getHierarchyAbove( Component component )
    {
        // Recurses to the root, joining each component's toString with commas.
        return component + ( component.getParent() != null ? ( ", " + getHierarchyAbove( component.getParent() ) ) : "" );
    }

    /**
     * Gets the JViewerPanel that contains the specified component, or null if
     * there is none.
     *
     * @pre component != null
     */
    private static JViewerPanel getJViewerPanelContaining( Component component )
    {
        // Starts from the parent, so a JViewerPanel passed in is never itself returned.
        Container parent = component.getParent();
        while ( parent != null && !( parent instanceof JViewerPanel ) ) {
            parent = parent.getParent();
        }

        JViewerPanel retVal = null;
        if ( parent != null )
            retVal = ( JViewerPanel )parent;
        return retVal;
    }

    /**
     * 
     * @param camera
     *             The camera number to select.
     * @return
     *             The camera selection prefix for a telemetry command.
     */
    private String getCamera( int camera )
    {
        String cameraString;
        switch ( getTelemetryType() ) {
            case SQL:
                // SQL form left-pads the camera number with zeros to four digits, so camera 7
                // gives *8010007; longer numbers are not shortened. The traditional form has no
                // padding: 7 gives *27.
                cameraString = "*801" + String.format( "%4s", camera ).replace( ' ', '0' );
                break;
            case TRADITIONAL:
            default:
                cameraString = "*" + "2" + camera;
        }
        return cameraString;
    }

    /**
     * Builds a telemetry command for the specified camera and targeting
     * coordinates.
     *
     * @post result != null
     */
    private String buildCommand( int camera, int cxPercent, int cyPercent, int zoomFactor )
    {
        StringBuilder result = new StringBuilder();
        switch ( getTelemetryType() ) {
            case SQL:
                // SQL commands are framed by the characters with codes 2 and 3 and use the padded
                // camera prefix: camera 7, centre (50,40) and zoom 50 give the code-2 character,
                // *8010007*825040*830050, then the code-3 character.
                result.append( ( char )2 + getCamera( camera ) );                
                result.append("*82");
                result.append( formatter.format( cxPercent ) );
                result.append( formatter.format( cyPercent ) );

                if ( zoomFactor > 0 ) {
                    result.append("*8300");
                    result.append( formatter.format( zoomFactor ) );
                }
                result.append( ( char )3 );
                break;
            case TRADITIONAL:
            default:
                // Traditional form uses the two-digit camera, so the same values give
                // *207*825040*830050; in both forms a zoom of 0 leaves out the *8300 part.
                result.append( "*2" );
                result.append( formatter.format( camera ) );
                result.append( "*82" );
                result.append( formatter.format( cxPercent ) );
                result.append( formatter.format( cyPercent ) );
                if ( zoomFactor > 0 ) {
                    result.append( "*8300" );
                    result.append( formatter.format( zoomFactor ) );
                }
        }
        return result.toString();
    }

    private static Point getTopLeft( Point p1, Point p2 )
    {
        Point topLeft = new Point();
        // Component-wise minimum and maximum, so a drag from (300,180) to (100,60) gives the same
        // box as one from (100,60) to (300,180).
        topLeft.x = ( p1.x < p2.x ) ? p1.x : p2.x;
        topLeft.y = ( p1.y < p2.y ) ? p1.y : p2.y;
        return topLeft;
    }

    private static Point getBottomRight( Point p1, Point p2 )
    {
        Point bottomRight = new Point();
        bottomRight.x = ( p1.x < p2.x ) ? p2.x : p1.x;
        bottomRight.y = ( p1.y < p2.y ) ? p2.y : p1.y;
        return bottomRight;
    }

    private DragBox getDragBox()
    {
        // Created once and reused for every gesture; mousePressed adds it to the layered pane and
        // mouseReleased removes it.
        if ( this._dragBox == null ) {
            this._dragBox = new DragBox();
        }
        return this._dragBox;
    }

    private boolean isTriggerEvent( MouseEvent e )
    {
        // All must hold: telemetry allowed in multiway layouts or a single-position layout, LIVE
        // state, the renderer as source, button 1 in the modifiers, the point inside the renderer,
        // and the containing panel at scale factor 100.
        return ( jViewer.getTelemetryEnabledInMultiway() || jViewer.getLayoutPlugin().getMaxPosition() == 1 )
                && this.jViewer.getState().equals( State.LIVE )
                && e.getComponent() instanceof VolatileImageRenderer
                && ( e.getModifiers() & InputEvent.BUTTON1_MASK ) != 0
                && e.getComponent().contains( e.getPoint() )
                && getJViewerPanelContaining( e.getComponent() ).getScaleFactor() == 100;
    }

    private void sendCommand( InetAddress host, String command )
    {
        // Encoded with the platform default charset.
        byte[] data = command.getBytes();

        DatagramPacket packet = new DatagramPacket( data, data.length, host, jViewer.getTelemetryPort() );
        try {
            this.socket.send( packet );
        } catch ( IOException e ) {
            // Failures are logged and not rethrown, so the remaining addresses are still tried.
            Logger.getLogger( getClass() ).error( "", e );
        }
    }

    public void close()
    {
        this.jViewer.removeMouseListener( this );
        this.jViewer.removeMouseMotionListener( this );
        // Stops event delivery and releases the socket; any later send fails and is only logged.
        this.socket.close();
    }

    private static class DragBox extends JComponent
    {
        DragBox()
        {
            // Transparent with a 2-pixel cyan border, so only the outline is drawn over the image.
            this.setOpaque( false );
            this.setBorder( BorderFactory.createLineBorder( Color.CYAN, 2 ) );
        }
    }

    public void setControlSet( ControlSet cs )
    {
        this.cs = cs;
    }

    public final ControlSet getControlSet()
    {
        return this.cs;
    }

    public void setTelemetryControlSupport( TelemetryControlSupport tcs )
    {
        this.tcs = tcs;
    }

    private SiteInfo.SystemConfigMethod getTelemetryType()
    {
        // A one-element array lets the anonymous task set the flag from inside its callback.
        final boolean[] isSQLEnabled = { false };
        // Requires setControlSet to have been called; every command build reaches this method.
        HostData hostData = getControlSet().getViewerControl().getHost().some().getHostData();

        // Detection runs only while the setting is AUTO_DETECT; the result is stored back in the
        // host data, so later calls return it without a request.
        if ( hostData.getTelemetry() == SiteInfo.SystemConfigMethod.AUTO_DETECT ) {
            try {
                HttpTask isSQLEnabledTask = new GetVideoProxyTask( getControlSet().getViewerControl().getProtocol(),getControlSet().getViewerControl().getHost().some(), getControlSet().getViewerControl().getConnectionTimeout(),hostData) {                    
                    @Override
                    public void onSuccessfulConnection( Connection c )
                    {                        
                        try {
                            BufferedReader br = new BufferedReader( new InputStreamReader( c.getInputStream(), "UTF-8" ) );
                            try {
                                String s;
                                // Stops at the first line that trims to "1", which selects SQL.
                                while ( !isSQLEnabled[ 0 ] && ((s = br.readLine()) != null) ) {
                                    if ( s.trim().equals( "1" ) ) {
                                        isSQLEnabled[ 0 ] = true;
                                    }
                                }
                            } finally {
                                try {
                                    br.close();
                                } catch ( IOException ex ) {
                                    Logger.getLogger( getClass() ).error( "", ex );
                                }
                            }
                        } catch ( IOException ex ) {
                            Logger.getLogger( getClass() ).error( "", ex );
                        }
                    }

                };

                getControlSet().getViewerControl().getHttpManager().isSuccessful( Arrays.asList( isSQLEnabledTask ) );
            } catch ( MalformedURLException ex ) {
                Logger.getLogger( getClass() ).error( "", ex );
            } catch ( InterruptedException ex ) {
                Logger.getLogger( getClass() ).error( "", ex );
            }

            // If the request fails or no line reads "1", the flag stays false and TRADITIONAL is
            // stored.
            hostData.setTelemetry( isSQLEnabled[ 0 ] ? SiteInfo.SystemConfigMethod.SQL : SiteInfo.SystemConfigMethod.TRADITIONAL );
        }
        return getControlSet().getViewerControl().getHost().some().getHostData().getTelemetry();
    }
    
    public JViewer getJViewer(){
        return jViewer;
    }
}
