package uk.org.minerio.event;

import java.util.EventListener;

/** Listener that is notified when a connection is made or destroyed.
 */
public interface ConnectionListener extends EventListener {
	/** Process events involving connections.
	 * @param	connectionEvent	the connection event
	 */
	public void processConnectionEvent(ConnectionEvent connectionEvent);
}
