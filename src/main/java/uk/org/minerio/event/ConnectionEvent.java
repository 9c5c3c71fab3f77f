package uk.org.minerio.event;

import uk.org.minerio.awt.ViewerConnection;

/** An events class to send messages about viewer connections
 */
public final class ConnectionEvent {

	// Static flags to tell listeners what has happened
	public static final int CONNECTION_ADDED = 0;
	public static final int CONNECTION_REMOVED = 1;
	public static final int ALL_CONNECTIONS_REMOVED = 2;
	/**
	 * eventType is fixed at construction and not checked against the three constants; connection
	 * stays null until setViewerConnection is called.
	 */
	private final int				eventType;
	private ViewerConnection		connection;

	/** Constructor
	 * @param 	eventType	one of the event type flags
	 */
	public ConnectionEvent(int eventType) {
		this.eventType	= eventType;
	}

	/** get the event type
	 * @return the event type
	 */
	public int getEventType() {
		return eventType;
	}

	/** get the most recently added connection
	 * @return the connection
	 */
	public ViewerConnection getViewerConnection() {
		return connection;
	}
	/** set the most recently added connection
	 */
	public void setViewerConnection(ViewerConnection vc) {
		// Replaces any earlier connection; null is accepted.
		this.connection = vc;
	}
}
