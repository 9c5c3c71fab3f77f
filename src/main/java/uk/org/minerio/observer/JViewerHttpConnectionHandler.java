/*
 * Logs each HTTP connection event from the viewer through log4j, choosing a message prefix and a
 * log level from the event type and then appending the connection URL. Only additional-info events
 * also add their extra text, on a new indented line.
 */
package uk.org.minerio.observer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.event.HttpConnectionEvent;
import uk.org.minerio.event.HttpConnectionListener;

/**
 * Logs the HTTP connection events of the viewer.
 */
final class JViewerHttpConnectionHandler implements HttpConnectionListener
{
    private MineRioObserVer mineRioObserVer;
    
    public JViewerHttpConnectionHandler(MineRioObserVer mineRioObserVer)
    {
        this.mineRioObserVer = mineRioObserVer;
    }
    @Override
    public void processHttpConnectionEvent(final HttpConnectionEvent ev)
    {
    	StringBuilder sb = new StringBuilder();
    	Level level;
    	// Every case sets both a prefix and a level, and the default case covers unknown types at
    	// WARN, so level is always assigned before use. For example, CONNECTION_LOST produces
    	// "HTTP Connection Lost: " followed by the URL, logged at WARN.
    	switch (ev.getType())
        {
            case HttpConnectionEvent.CONNECTION_FAILED:
            	sb.append("HTTP Connection Failed: ");
            	level = Level.ERROR;
            	break;
            case HttpConnectionEvent.CONNECTION_SUCCEEDED:
            	sb.append("HTTP Connection Successful: ");
            	level = Level.DEBUG;
            	break;
            case HttpConnectionEvent.CONNECTION_LOST:
            	sb.append("HTTP Connection Lost: ");
            	level = Level.WARN;
            	break;
            case HttpConnectionEvent.CONNECTION_RESTORED:
            	sb.append("HTTP Connection Restored: ");
            	level = Level.WARN;
            	break;
            case HttpConnectionEvent.CONNECTION_ATTEMPT:
            	sb.append("Making HTTP Connection: ");
            	level = Level.INFO;
            	break;
            case HttpConnectionEvent.CONNECTION_ENDED:
            	sb.append("HTTP Connection Ended: ");
            	level = Level.INFO;
            	break;
            case HttpConnectionEvent.ADDITIONAL_INFO_AVAILABLE:
            	sb.append("Additional Information Available For HTTP Connection: ");
            	level = Level.INFO;
            	break;
            case HttpConnectionEvent.CONNECTION_CANCELLED:
            	sb.append("User Cancelled HTTP Connection: ");
            	level = Level.WARN;
            	break;
            case HttpConnectionEvent.CONNECTION_NOT_AUTHORIZED:
            	sb.append("HTTP Authentication Failed: ");
            	level = Level.INFO;
            	break;
            default:
            	sb.append("Unrecognized HTTP Event For HTTP Connection: ");
            	level = Level.WARN;
        }
    	// ev.getURL() must be non-null, because it is dereferenced for every event type.
    	sb.append(ev.getURL().toExternalForm());
        if (ev.getType() == HttpConnectionEvent.ADDITIONAL_INFO_AVAILABLE) // additional info for this type
        {
        	sb.append("\n\t");
        	sb.append(ev.getAdditionalInfo());
        }
        // The logger is keyed by this class, so the DEBUG-level success messages appear only when
        // that logger enables DEBUG.
        Logger.getLogger(getClass()).log(level, sb.toString());
    }

}
