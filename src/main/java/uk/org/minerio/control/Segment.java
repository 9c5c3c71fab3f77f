package uk.org.minerio.control;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.swing.Protocol;

/**
* Segment node
* Describes the parameters of a decoder segment held in an XML element
* and can get/set values for those parameters.
*/

public final class Segment extends DefaultMutableTreeNode 
implements IDecoderNode, Transferable, MouseMotionListener
{
    public static final String MINERIO_DEVICE_SEGMENT_NODE = "segment";

    //--------------------------------------------------------------------------
    // Segment Element Names
    //--------------------------------------------------------------------------

    /** The segment id */
    public static final String SEGMENT_ID         = "id";
    public static final String SEGMENT_NAME       = "name";
    public static final String SEGMENT_ADDRESS    = "address";
    public static final String SEGMENT_CHANNEL    = "channel";
    public static final String SEGMENT_PROXY_MODE = "proxyMode";
    public static final String SEGMENT_PROXY_PRIORITY  = "proxyPriority";
    public static final String SEGMENT_PROXY_RETRY     = "proxyRetry";
    public static final String SEGMENT_LOCKED          = "locked";
    public static final String SEGMENT_SEQUENCE_MASK  = "sequenceMask";
    public static final String SEGMENT_DWELL_TIME     = "dwellTime";

    /** Persistent proxy mode value */
    public static final String SEGMENT_PROXY_MODE_PERSISTENT = "persistent";
    /** Transient proxy mode value */
    public static final String SEGMENT_PROXY_MODE_TRANSIENT  = "transient";

    /** The XML element backing this segment */
    private final Element _element;

    /** Two different icons for the node (locked or unlocked) */
    private Icon _unlockedIcon, _lockedIcon;

    /**
     * Defaults apply only when the backing element has no child of that name; rebuildNode then
     * adds them to the element.
     */
    private Element _segmentId       = new Element(SEGMENT_ID).setText("0");
    private Element _friendlyName    = new Element(SEGMENT_NAME).setText("");
    private Element _address         = new Element(SEGMENT_ADDRESS).setText("127.0.0.1");
    private Element _channel         = new Element(SEGMENT_CHANNEL).setText("0");
    /**
     * "false" is neither "persistent" nor "transient", so getProxyMode reports false until
     * setProxyMode writes one of those.
     */
    private Element _proxyMode       = new Element(SEGMENT_PROXY_MODE).setText("false");
    private Element _proxyPriority   = new Element(SEGMENT_PROXY_PRIORITY).setText("1");
    private Element _proxyRetry      = new Element(SEGMENT_PROXY_RETRY).setText("0");
    private Element _locked          = new Element(SEGMENT_LOCKED).setText("false");
    private Element _sequenceMask    = new Element(SEGMENT_SEQUENCE_MASK).setText("0");
    private Element _dwellTime       = new Element(SEGMENT_DWELL_TIME).setText("0");
    private String _toolTipText;

    private MouseEvent firstMouseEvent;

    public Segment( Element element )
    {
        _element    = element;
        rebuildNode();
    }

    /** Returns the element to be used for this property. If the node has a
    *   child of the same name, that child is returned; otherwise the given
    *   element is added to the node and returned.
    *
    *   @param e Default element for the property
    */
    private Element getElement(Element e)
    {
        // A default attached here becomes a child of _element, so a later rebuildNode finds and
        // keeps it.
        Element retElement = e;
        if (e != null)
        {
            String name = e.getName();
            Element newElement = _element.getChild(name);
            if (newElement != null)
            {
                retElement = newElement;
            }
            else
            {
                // element does not exist yet so add it to the node
                _element.addContent(e);
            }
        }

        return retElement;
    }

    /** Binds each property to the matching child of _element,
     *  adding any that are missing.
     */
    public void rebuildNode()
    {
        // After this every field is a child of _element, so the setters write straight into the
        // XML.
        _address = getElement(_address);
        _channel = getElement(_channel);
        _segmentId = getElement(_segmentId);
        _proxyMode = getElement(_proxyMode);
        _proxyPriority = getElement(_proxyPriority);
        _proxyRetry = getElement(_proxyRetry);        
        _friendlyName = getElement(_friendlyName);
        _sequenceMask = getElement(_sequenceMask);
        _dwellTime = getElement(_dwellTime);
        _locked = getElement(_locked);        
    }

    /**
     * Record the location of the icon and return the icon for use in the
     * render.
     */
    public Icon getIcon()
    {
        // Both icons are loaded together on the first call, so checking _lockedIcon alone is
        // enough.
        if ( _lockedIcon == null )
        {
            _lockedIcon = new ImageIcon( Segment.class
                .getResource( "segment_node_locked_bw.png" ) );
            _unlockedIcon = new ImageIcon( Segment.class
                .getResource( "segment_node_bw.png" ) );
        }
        Icon retIcon = _lockedIcon;
        if (!isLocked())
        {
            retIcon = _unlockedIcon;
        }
        
        return retIcon;
    }

    private String _nodeText;
    /** The string to view in the render */
    public String getText()
    {
        if ( _nodeText == null )
        {
            // Cached; setSegmentId clears it so the text is rebuilt.
            _nodeText = "Segment " + getSegmentId();
        }
        return _nodeText;
    }

    /**
     * Displays the persistence of this segment node, and other data.
     */
    public String getToolTipText()
    {
        String mode;

        // Built once and reused until a setter resets _toolTipText to null.
        if (_toolTipText == null)
        {
            _toolTipText = "<html>Address: <b>" + getAddress() + "</b><br>";
            _toolTipText += "Name   : <b>"  + getFriendlyName() + "</b><br>";
            _toolTipText += "Channel: <b>" + getChannel() + "</b><br>";
            _toolTipText += "Segment: <b>" + getSegmentId() + "</b><br>";
            _toolTipText += "<hr>";
            // Shows the raw stored text, e.g. "false", rather than the boolean from getProxyMode.
            mode = _proxyMode.getTextTrim();
            _toolTipText += "Proxy Mode: <b>" + mode + "</b><br>";
            _toolTipText += "Proxy Priority: <b>" + getProxyPriority() + "</b><br>";
            _toolTipText += "Proxy Retry: <b>" + getProxyRetry() + "</b>";
            _toolTipText += "</html>";
        }

        return _toolTipText;
    }

    /**
     * No transfer data is provided for this segment.
     */
    @Nullable
    public Object getTransferData( DataFlavor flavor )
    {
        return null;
    }

    @Nullable
    public DataFlavor[] getTransferDataFlavors()
    {
        return null;
    }

    /**
     * To be used to test that this transfer data can work
     */
    public boolean isDataFlavorSupported( DataFlavor flavor )
    {
        Logger.getLogger( getClass() ).info( "Got drop request: " + flavor );
        // Every flavor is accepted, though getTransferData always returns null.
        return true;
    }

    /** return the decoder address */
    public String getAddress()
    {
        return _address.getTextTrim();
    }

    /** set the decoder address */
    public void setAddress(String address)
    {
        _address.setText(address);
    }

    /** set the host address plus protocol */ 
    public void setAddress(Host address, Protocol protocol)
    {
        // The protocol is kept only in this field and is not written to the element. It starts as
        // HTTP.
        _address.setText(Hosts.toString.f(address));
        this.protocol = protocol;
        _toolTipText = null;
    }

    /** Return this segment's server access protocol */
    public Protocol getProtocol()
    {
        return protocol;
    }

    /** return the user defined segment name */
    public String getFriendlyName()
    {
        return _friendlyName.getTextTrim();
    }

    /**  Set the user defined segment name */
    public void setFriendlyName(String name)
    {
        _friendlyName.setText(name);
        _toolTipText = null;
    }

    /** return the decoder segment id */
    public int getSegmentId()
    {
        // Throws NumberFormatException on non-numeric text, unlike getChannel, which falls back.
        return Integer.parseInt(_segmentId.getTextTrim());
    }

    /** set the decoder segment id */
    public void setSegmentId(Integer id)
    {
        // String.valueOf turns a null id into the text "null", which getSegmentId cannot parse.
        _segmentId.setText ( String.valueOf(id));
        _nodeText = null;
    }

    /** return the camera channel, or 1 if it cannot be parsed */
    public int getChannel()
    {
        try
        {
            return Integer.parseInt(_channel.getTextTrim());
        }
        catch(NumberFormatException e)
        {
            Logger.getLogger(getClass()).error("",e);
            // Unparseable text is logged and read as channel 1.
            return 1;
        }
    }

    /** set the camera channel */
    public void setChannel(Integer channel)
    {
        // A null channel throws NullPointerException here.
        _channel.setText(channel.toString());
        _toolTipText = null;
    }

    private Protocol protocol = Protocol.HTTP;
    private ISequenceUserInputParser _sequenceInputParser;

    public void mousePressed( MouseEvent e )
    {
        // The press is remembered so the drag gesture can measure distance from it.
        if (e.getSource() == null)
        {
            return;
        }
        firstMouseEvent = e;
        e.consume();
    }

    public void mouseDragged( MouseEvent e )
    {
        if ( firstMouseEvent != null )
        {
            e.consume();

            // Holding control copies, otherwise the node is moved.
            int ctrlMask = MouseEvent.CTRL_DOWN_MASK;
            // CTRL held copies the node; otherwise the drag moves it.
            int action = ( e.getModifiersEx() & ctrlMask ) == ctrlMask ? TransferHandler.COPY
                : TransferHandler.MOVE;

            //The user has moved the mouse far enough to initiate a drag gesture.
            int dx = Math.abs( e.getX() - firstMouseEvent.getX() );
            int dy = Math.abs( e.getY() - firstMouseEvent.getY() );
            //Arbitrarily define a 5-pixel shift as the official beginning of a drag.
            if ( dx > 5 || dy > 5 )
            {
                // The event source must be a JComponent with a transfer handler installed.
                JComponent c = (JComponent)e.getSource();
                TransferHandler handler = c.getTransferHandler();
                handler.exportAsDrag( c, firstMouseEvent, action );
                // Cleared so one press starts at most one drag.
                firstMouseEvent = null;
            }
        }
    }

    public void mouseMoved( MouseEvent e )
    {
    }

    /**
    * Gets the mode constant in use for this segment node
    * @return True if the segment is in persistent mode, false otherwise or on failure
    */
    public boolean getProxyMode()
    {
        boolean retBool = false;
        String mode;

        if (_proxyMode != null)
        {
            mode = _proxyMode.getTextTrim();

            // Only the exact text "persistent" counts. "transient", "false" or anything else reads
            // as false.
            if ( SEGMENT_PROXY_MODE_PERSISTENT.equals(mode) )
            {
                retBool = true;
            }
        }
        
        return retBool;
    }
    
    /**
    * Sets the mode constant for this segment node
    * @param persistentMode True if for persistent mode, false for transient or other
    */
    public void setProxyMode(Boolean persistentMode)
    {
        // A null argument throws NullPointerException when it is unboxed.
        if (persistentMode)
        {
            _proxyMode.setText(SEGMENT_PROXY_MODE_PERSISTENT);
        }
        else
        {
            _proxyMode.setText(SEGMENT_PROXY_MODE_TRANSIENT);
        }
    }

    /** Gets the proxy priority from the segment node.
    *   Will return 0 on failure.
    */
    public Integer getProxyPriority()
    {
        return getInt( _proxyPriority );
    }

    /*Gets the proxy retry from the segment node.
    *   Will return 0 on failure.
    */
    public Integer getProxyRetry()
    {
        return getInt( _proxyRetry );
    }

    /** Set the proxy retry number */
    public void setProxyRetry( Integer retry )
    {
        _proxyRetry.setText( retry.toString());
    }

    private static void setInt( Element e, Integer value )
    {
        // A null value leaves the existing text unchanged.
        if ( e == null || value == null )
        {
            return;
        }
        e.setText( value.toString() );
    }

    private static Integer getInt( Element e )
    {
        // Returns 0 when the element is null or its text is not an integer; the parse failure is
        // logged.
        Integer retInt = 0;
        if ( e != null )
        {
            try
            {
                retInt = new Integer( e.getTextTrim() );
            }
            catch ( NumberFormatException e1 )
            {
                Logger.getLogger( Segment.class ).error( "", e1 );
            }
        }

        return retInt;
    }

    private static Boolean getBool( Element e )
    {
        Boolean retBool = false;
        if ( e != null )
        {
            try
            {
                // Boolean.valueOf(String) is true only for "true", ignoring case. Any other text,
                // including empty, reads as false.
                retBool = Boolean.valueOf( e.getTextTrim() );
            }
            catch ( NumberFormatException e1 )
            {
                Logger.getLogger( Segment.class ).error( "", e1 );
            }
        }

        return retBool;
    }

    public boolean isLocked()
    {
        return getBool( _locked );
    }

    public boolean supportsLocking()
    {
        return true;
    }

    public void setLocked( Boolean b )
    {
        _locked.setText( b.toString() );
    }

    public int getDwellTime()
    {
        return getInt(_dwellTime);
    }

    public void setDwellTime( Integer dwellTime )
    {
        setInt( _dwellTime, dwellTime );
    }

    public ISequenceUserInputParser getSequenceInputParser()
    {
        if ( _sequenceInputParser == null )
        {
            // Created on first use and kept for the life of this segment.
            _sequenceInputParser = new DefaultSequenceInputParser();
        }
        return _sequenceInputParser;
    }

    public String getSequenceMask()
    {
        return _sequenceMask.getTextTrim();
    }

    public void setSequenceMask( String sequenceMask )
    {
        _sequenceMask.setText( sequenceMask );
    }
}
