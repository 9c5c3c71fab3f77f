/*
 * Connection listener that clears its viewer's CGI command generator on every connection event
 * whose type is not 0.
 */
package uk.org.minerio.swing;

import uk.org.minerio.event.ConnectionEvent;
import uk.org.minerio.event.ConnectionListener;

final class JViewerConnectionHandler implements ConnectionListener {

	private final JViewer jViewer;

	public JViewerConnectionHandler(JViewer jViewer) {
		super();
		this.jViewer = jViewer;
	}

	public void processConnectionEvent(ConnectionEvent ev) {
		final int eventType = ev.getEventType();
		if(eventType != 0) {
			jViewer.setCgiCommandGenerator(null);
		}
	}
}
