package uk.org.minerio.control;

import fj.data.Either;
import fj.data.Option;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.EventListenerList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.annotations.DeleteAfter;
import uk.org.minerio.annotations.ReplacedBy;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.event.ConnectionEvent;
import uk.org.minerio.event.ConnectionListener;
import uk.org.minerio.swing.NoConnection;

/**
 * Positions above zero live in connections and fire ConnectionEvents. Position zero is a separate
 * slot: it is not counted, not iterated, and fires no events.
 */
public final class ConnectionList implements Iterable<ViewerConnection>
{
	/**
	 * Counts only the non-zero connections.
	 */
	private static final int MAX_CONNECTIONS = 64;

	@NotNull
	public CopyOnWriteArrayList<ViewerConnection> connections = new CopyOnWriteArrayList<ViewerConnection>();

	/**
 	 * original list if we are using spot mode
	 */
	private CopyOnWriteArrayList<ViewerConnection> _originalConnections;

	@NotNull
	private Option<ViewerConnection> positionZero = Option.none();
	
	/**
	 * In the case of position zero, the internal data structure
	 * is somewhat more complicated than one might expect.
	 * Consequently the quickest means of determining if the
	 * newly added position zero connection is also the last is
	 * to use this boolean. This is true only in the case that
	 * the positionZero connection is the last added.
	 */
	private boolean positionZeroIsLastConnection;
	
	/**
     * Adds a listener for ConnectionEvents.
     *
     * @param h The handler to be added
     */
    public void addConnectionListener(ConnectionListener h)
    {
    	getListenerList().add(ConnectionListener.class, h);
	}

    /**
     * Removes a listener for ConnectionEvents.
     *
     * @param h The handler to be removed
     */
    public void removeConnectionListener(ConnectionListener h)
    {
    	getListenerList().remove(ConnectionListener.class, h);
    }

	private EventListenerList _listenerList;

	/**
	 * Created on first use.
	 */
	private EventListenerList getListenerList()
	{
		if (_listenerList == null)
		{
		    _listenerList = new EventListenerList();
		}

		return _listenerList;
	}


	/**
     * Adds a new connection to the 'list'. If position 0 is included then the connection is added directly and no ConnectionEvent is fired, otherwise, prior to adding the new
     * ViewerConnection, all those ViewerConnections whose position property matches that of the new connection are removed and updated. Once added, a ConnectionEvent is fired
     * through ConnectionList.fireConnectionEvent.
     *
     * @param imageSource The image source of the new connection
     * @param position The position of the new connection
     * @return Either the new ViewerConnection, or NoConnection.TOO_MANY_CONNECTIONS if the list is already full.
     */
	public Either<NoConnection, ViewerConnection> addConnection(ImageSource imageSource, final int position)
    {
		ViewerConnection newConnection = ViewerConnection.createConnection(imageSource, position);
    	// The position is checked only after the connection has been created.
    	if (newConnection.getPosition() < 0)
            throw new IllegalArgumentException("newConnection.getPosition() (" + newConnection.getPosition() + ") < 0");
    	// Checked before any replacement, so when 64 connections exist even replacing an existing
    	// position is refused, position zero included.
    	if (this.connections.size() ==  MAX_CONNECTIONS)
            return Either.left(NoConnection.TOO_MANY_CONNECTIONS);

		// Position zero replaces the previous one silently and fires no event.
		if (newConnection.getPosition() == 0)
		{
			this.positionZero = Option.some(newConnection);
			this.positionZeroIsLastConnection = true;
			return Either.right(this.positionZero.some());
		}
		else
		{
			// Removing the old connection for all of the non-zero positions.
			this.positionZeroIsLastConnection = false;
			// Connections already at this position are removed first, each firing event type 1, so
			// at most one connection holds a position when the add fires type 0.
			for (ViewerConnection conn : this.getConnectionAtPosition(newConnection.getPosition()))
				this.removeConnection(conn);
			this.connections.add(newConnection);
			// Informing all the listeners that there has been a connection event.
			ConnectionEvent ce = new ConnectionEvent(0);
			ce.setViewerConnection(newConnection);
			this.fireConnectionEvent(ce);
			return Either.right(newConnection);
		}
    }

	/**
	 * Close all connections for the given host, and notify HostData that the host was disconnected.
	 */
	public synchronized void removeAllConnectionsTo(final Host host)
	{
		// HostData is told the host disconnected even when it has no connections here.
		HostData.hostDisconnected(host);

        ViewerConnection[] connects = this.getConnections(host);
        
        if ((connects != null) && (connects.length > 0))
        {
            for (ViewerConnection vc : connects)
            {
                this.removeConnection(vc);
            }
        }
    }

	/**
	 * Close all connections for child connections to the specified host
	 * 
	 * @param host	A Host instance that defines the connection for which child connections should be disconnected. A child connection is any ViewerConnection requesting the same host
	 *            and channel/cameraNumber.
	 * @param channel
	 *            The value that is the channel number for which child connections should be disconnected.
	 */
	@SuppressWarnings("boxing")
	public synchronized void removeAllConnectionsTo(final Host host, final int channel)
	{
	    ViewerConnection[] connects = this.getConnections(host, channel);
	    
	    if ((connects != null) && (connects.length > 0))
	    {
	        for (ViewerConnection vc : connects)
	        {
	            this.removeConnection(vc);
	        }
	    }
	}

	/**
	 * Updates all the listeners, ConnectionEvents are updates which are being broadcast to the application, for interested parties. Normally the software component that has
	 * changed its state or data for a connection will fire a ConnectionEvent, identifying the connection it has worked on.
	 * 
	 * @param ce ConnectionEvent which is fired to report the state change.
	 */
	void fireConnectionEvent(ConnectionEvent ce)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = this.getListenerList().getListenerList();
		 
		// The listener array holds (class, listener) pairs, so a step of 2 is needed; walking
		// backwards notifies the last-added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) 
		{
			if (listeners[i] == ConnectionListener.class) 
			{
				((ConnectionListener) listeners[i + 1]).processConnectionEvent(ce);
	    	}
	    }
	}

	/**
	 * Returns all the ViewerConnections in the list.
	 */
	@NotNull
	public ViewerConnection[] getConnections() 
	{
		ViewerConnection[] returnArray = new ViewerConnection[this.size()];
		return this.connections.toArray(returnArray);
	}

    /**
     * This takes a <code>Host</code> and returns an array <code>ViewerConnection</code>
     * all of which are connections to that host.
     */
	public ViewerConnection[] getConnections(Host host)
	{
        Vector<ViewerConnection> conns = new Vector<ViewerConnection>();
        for (ViewerConnection conn : this.connections)
		{
            if (host.equals(conn.getHost()))
                conns.addElement(conn);
        }
        ViewerConnection[] returnArray = new ViewerConnection[conns.size()];
        conns.copyInto(returnArray);
        return returnArray;
    }

    @SuppressWarnings("boxing")
	public ViewerConnection[] getConnections(Host host, int camera)
    {
        Vector<ViewerConnection> conns = new Vector<ViewerConnection>();
        for (ViewerConnection conn : this.connections)
		{
            // Matches hosts with fromSame, whereas getConnections(Host) uses equals.
            if (host.fromSame(conn.getHost()) && (conn.getCamera() == camera))
                conns.addElement(conn);
        }
        ViewerConnection[] returnArray = new ViewerConnection[conns.size()];
        conns.copyInto(returnArray);
        return returnArray;
    }

	/**
	 *
	 * @param pos	the position of the connection to return
	 * @return	the connection in position pos, or none if there is not one. In the case that pos == 0, the position zero connection is returned.
	 */
	@NotNull
	@SuppressWarnings("boxing") // ASSERT return != null
	public Option<ViewerConnection> getConnectionAtPosition(int pos)
	{
		// Position zero comes from its own slot, never from the list.
		if (pos == 0)
			return this.positionZero;
		
		CopyOnWriteArrayList<ViewerConnection> vector = this.connections;
		for (ViewerConnection conn : vector)
		{	
			// Returns the first match; addConnection keeps at most one connection per position.
			if (pos == conn.getPosition())
			{
				return Option.some(conn);
			}
		}
		return Option.none();
	}

	/**
	 * Finds the last connection added to the list.
	 * 
	 * @return The last connection in the list, which is a ViewerConnection.
	 */
	public Option<ViewerConnection> getLastConnectionIfExists()
	{
		// Set by adding a position-zero connection and cleared by any non-zero add.
		if (this.positionZeroIsLastConnection)
			return this.positionZero;
		else
		{
			// Copy to avoid side-effects
			CopyOnWriteArrayList<ViewerConnection> connections = new CopyOnWriteArrayList<ViewerConnection>(this.connections);
			// An empty list falls back to positionZero, which may itself be none.
			return connections.isEmpty() ? this.positionZero : Option.some(connections.get(connections.size() - 1));
		}
	}

	@Deprecated
	@Nullable
	@ReplacedBy("getLastConnectionIfExists")
	@DeleteAfter("2013-05-04")
	public ViewerConnection getLastConnection()
	{
		return this.getLastConnectionIfExists().orSome((ViewerConnection)null);
	}

	/**
	 * Removes a connection from the list. Unless the connection is at position 0, a ConnectionEvent is fired and broadcast to the application.
	 * 
	 * @param c The connection to be removed from the list.
	 */
	public void removeConnection(ViewerConnection c)
	{
		if (c != null)
		{
			// Any connection with position 0 clears the slot, whether or not it is the one stored
			// there.
			if (c.getPosition() == 0)
			{
				this.positionZero = Option.none();
				this.positionZeroIsLastConnection = false;
			}
			else
			{
				// The event is fired even when c was not in the list.
				this.connections.remove(c);
				
				// Fire off the event
				ConnectionEvent ce = new ConnectionEvent(1);
				this.fireConnectionEvent(ce);
			}
		}
	}

	/**
	 * Removes all connections, including the one at position 0.
	 */
	public void removeAll()
	{
		this.positionZero = Option.none();
		this.positionZeroIsLastConnection = false;
        // Position zero is cleared silently; an event fires only if non-zero connections were
        // present.
        if (!this.connections.isEmpty())
		{
            this.connections.clear();
			
			// Fire off the event
			ConnectionEvent ce = new ConnectionEvent(2);
			this.fireConnectionEvent(ce);        
		}
    }

	/**
	 * Reports the number of ViewerConnection's in the list.
	 * 
	 * @return Returns the existing number of ViewerConnection objects in the list as a integer measure.
	 */
	public int size()
	{
		return this.connections.size();
	}

    //-- Spot mode support ------------------------------------------------------------------------------------------------------------------------------------

	public void setSpotMode(final boolean spotMode)
	{
		// Spot mode starts from an empty list and keeps the normal one aside. Calls must
		// alternate: a second true replaces the saved list with the current spot list.
		if (spotMode)
		{
			this._originalConnections = this.connections;
			this.connections = new CopyOnWriteArrayList<ViewerConnection>();
		}
		else
		{
			// Leaving spot mode without having entered it throws.
			if (this._originalConnections == null)
				throw new IllegalStateException("_originalConnections is null");
			this.connections = this._originalConnections;
			this._originalConnections = null;
		}
	}

	@Override
	public Iterator<ViewerConnection> iterator()
	{
		// The iterator works on a snapshot of the list and never includes position zero.
		return this.connections.iterator();
	}
}
