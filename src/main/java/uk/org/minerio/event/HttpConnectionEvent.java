package uk.org.minerio.event;

import uk.org.minerio.control.ConnectionFactory;

/**
 * HttpConnectionEvent provides an event for use with HttpConnectionListener.
 * 
 */
public final class HttpConnectionEvent {
  /** Event type for loss of a previously good connection */
  public static final int CONNECTION_LOST = 1;
  /**
   * Event type for where a connection was lost but now there is a good
   * connection
   */
  public static final int CONNECTION_RESTORED = 2;
  /** Event type for a failed connection */
  public static final int CONNECTION_FAILED = 3;
  /** Event type for disconnecting from a site */
  public static final int CONNECTION_CANCELLED = 4;
  /** Event type for starting a connection to a site */
  public static final int CONNECTION_ATTEMPT = 5;
  /** Event type for successful connection to a site */
  public static final int CONNECTION_SUCCEEDED = 6;
  /**
   * Event type for receipt of additional connection-related information
   */
  public static final int ADDITIONAL_INFO_AVAILABLE = 7;
  /** Event type for the end of the connection to a site */
  public static final int CONNECTION_ENDED = 8;
  /** Event type for a connection that was not authorized */
  public static final int CONNECTION_NOT_AUTHORIZED = 9;

  /**
   * Holds one of the type constants above, 1 to 9. Neither constructor checks the range, so other
   * values fall through to toString's default branch.
   */
  private final int type;
  private final ConnectionFactory url;
  /**
   * Set only by the String constructor. Stays null for every event built with an explicit type,
   * including ADDITIONAL_INFO_AVAILABLE.
   */
  private String additionalInfo;

  /**
   * Creates a new HttpConnectionEvent object of the specified type
   * 
   * @param url
   *          URL to which the connection which caused the event is connected
   * @param type
   *          Type of connection event, to be one of the type constants in this
   *          class
   */
  public HttpConnectionEvent(ConnectionFactory url, int type) {
    this.url = url;
    this.type = type;
  }

  /**
   * Creates a new HttpConnectionEvent object of type
   * ADDITIONAL_INFO_AVAILABLE
   */
  public HttpConnectionEvent(ConnectionFactory url, String additionalInfo) {
    this.url = url;
    this.additionalInfo = additionalInfo;
    // The type is fixed here, so this constructor cannot produce any other kind of event.
    type = ADDITIONAL_INFO_AVAILABLE;
  }

  /**
   * Returns the URL to which the connection which caused the event is
   * connected
   */
  public ConnectionFactory getURL() {
    return url;
  }

  /**
   * Returns the type of connection event; type will be one of the constants
   * in this class
   */
  public int getType() {
    return type;
  }

  public String getAdditionalInfo() {
    return this.additionalInfo;
  }

  /** Returns a textual representation of this object */
  @Override
  public String toString() {
    // url.toString() is called in every branch below, so a null url makes this method throw
    // NullPointerException.
    String eventType;

    switch (type) {
    case CONNECTION_LOST:
      eventType = "CONNECTION_LOST";
      break;
    case CONNECTION_RESTORED:
      eventType = "CONNECTION_RESTORED";
      break;
    case CONNECTION_FAILED:
      eventType = "CONNECTION_FAILED";
      break;
    case CONNECTION_CANCELLED:
      eventType = "CONNECTION_CANCELLED";
      break;
    case CONNECTION_ATTEMPT:
      eventType = "CONNECTION_ATTEMPT";
      break;
    case CONNECTION_SUCCEEDED:
      eventType = "CONNECTION_SUCCEEDED";
      break;
    case ADDITIONAL_INFO_AVAILABLE:
      eventType = "ADDITIONAL_INFO_AVAILABLE";
      break;
    case CONNECTION_ENDED:
      eventType = "CONNECTION_ENDED";
      break;
    case CONNECTION_NOT_AUTHORIZED:
      eventType = "CONNECTION_NOT_AUTHORIZED";
      break;
    default:
      // Unrecognised types keep their number, e.g. type 12 prints as "UNKNOWN EVENT received for
      // <url> (12)".
      return String.format("UNKNOWN EVENT received for %s (%d)",
          url.toString(), type);
    }
    // Only this type shows additionalInfo, and a null value prints as "null".
    if (type == ADDITIONAL_INFO_AVAILABLE) {
      return String.format("%s for %s: %s", eventType, url.toString(),
          this.additionalInfo);
    }
    return String.format("%s to %s", eventType, url.toString());
  }
}
