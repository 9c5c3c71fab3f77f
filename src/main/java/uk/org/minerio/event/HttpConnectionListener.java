package uk.org.minerio.event;

/**
 * HttpConnectionListener is the listener interface for receiving
 * HttpConnectionEvents.
 * 
 */
public interface HttpConnectionListener {
  /**
   * Invoked when a state change occurs in an http connection
   */
  public void processHttpConnectionEvent(HttpConnectionEvent hce);
}
