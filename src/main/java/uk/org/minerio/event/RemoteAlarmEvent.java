package uk.org.minerio.event;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import uk.org.minerio.control.Host;
import uk.org.minerio.control.Hosts;

/**
 * RemoteAlarmEvent represents the content of an individual alarm.
 * 
 */
public class RemoteAlarmEvent {
  public static final String SITE_ID = "SITE-ID";
  public static final String ARC_ID = "ARC-ID";
  public static final String LOCAL_IP = "LOCAL-IP";
  public static final String RESPONSE_ZONE = "RESPONSE-ZONE";
  public static final String RESPONSE_IMAGES = "RESPONSE-IMAGES";
  public static final String RESPONSE_AREA = "RESPONSE-AREA";
  public static final String ALARM_TIME = "ALARM-TIME";
  public static final String SYSTEM_HALT = "SYSTEM-HALT";
  public static final String SYSTEM_START = "SYSTEM_START";
  public static final String SYSTEM_EXCEPTION = "SYSTEM-EXCEPTION";
  public static final String SYSTEM_ERROR = "SYSTEM-ERROR";
  public static final String OMIT_CAMERA = "OMIT-CAMERA";
  public static final String OMIT_DETECTOR = "OMIT-DETECTOR";

  private String site = null, arcID = null, area = null;
  private Host remoteIP = null;
  private int camera = 0;
  private GregorianCalendar datetime = null;
  private boolean exception = false;
  private final SimpleDateFormat dateFormatter = new SimpleDateFormat(
      "dd/MM/yy HH:mm:ss");
  private boolean closed = false;
  private String[] originalMessage = null;

  /**
   * Creates an RemoteAlarmEvent to represent the incoming data stream from a
   * remote site.
   * 
   */
  public RemoteAlarmEvent(String data) {
    String token = null, temp = null;
    int comma = 0;
    // discard the first character
    data = data.substring(1, data.length());
    originalMessage = data.split("&");
    for (String param : originalMessage) {
      // Each field is split at its first "=", so a value may itself contain "=". Fields without
      // "=" are skipped but stay in originalMessage, and a repeated tag overwrites the earlier
      // value.
      comma = param.indexOf("=");
      if (comma != -1) {
        token = param.substring(comma + 1);
        temp = param.substring(0, comma);
        decode(temp, token);
      }
    }

  }

  /** returns the camera on the remote site that's generating the alarms */
  public int getCamera() {
    return camera;
  }

  /**
   * returns the remote host (i.e Site) giving rise to the alarm
   */
  public Host getHost() {
    return remoteIP;
  }

  /**
   * Returns the original raw message in separate fields. "&" has been
   * stripped.
   * 
   */
  public String[] getOriginalMessage() {
    // This is the internal array, not a copy.
    return originalMessage;
  }

  /**
   * Returns the site where the alarm originated.
   * 
   */
  public String getSiteID() {
    return site;
  }

  /** Returns the ARC's identifier. */
  public String getARCID() {
    return arcID;
  }

  /** Returns the description of the alarm. */
  public String getArea() {
    return area;
  }

  /** Returns the time of the alarm. */
  public String getAlarmTime() {
    // datetime is null unless an ALARM-TIME field was decoded, and then this throws
    // NullPointerException; toString calls it too.
    return dateFormatter.format(datetime.getTime());
  }

  /** Returns the time of the alarm as a Julian date since the epoch. */
  public String getAlarmTimeAsJulian() {
    // Milliseconds are divided by 1000 and truncated, e.g. 1000000000999 ms gives "1000000000".
    return String.valueOf(datetime.getTime().getTime() / 1000);
  }

  /** Closes the current alarm, to set a state that's represented for display. */
  public void close() {
    closed = true;
  }

  /** Returns the closed state of this alarm. */
  public boolean isClosed() {
    return closed;
  }

  /** Returns whether this event is an exception. */
  public boolean isException() {
    return exception;
  }

  /** Returns a textual representation of the object. */
  public String toString() {
    StringBuffer result = new StringBuffer(80);
    if (!closed) {
      // The leading "* " marks an alarm that has not been closed.
      result.append("* ");
    }
    result.append(getAlarmTime() + " : " + arcID + " - " + area);

    return result.toString();
  }

  /**
   * Set the appropriate field based on the tag, and process the value
   * 
   * @param tag
   *          The name of the value
   * @param value
   *          The value of the name/value pair
   */
  private void decode(String tag, String value) {
    // Tags are compared case-insensitively. Unrecognised tags leave the fields untouched but may
    // still set the exception flag below.
    if (tag.toUpperCase().equals(SITE_ID)) {
      site = value;
    } else if (tag.toUpperCase().equals(LOCAL_IP)) {
      remoteIP = Hosts.fromString(value);
    } else if (tag.toUpperCase().equals(ARC_ID)) {
      arcID = value;
    } else if (tag.toUpperCase().equals(RESPONSE_IMAGES)) {
      StringTokenizer st = new StringTokenizer(value, ",");
      // Only the first comma-separated number is kept: "3,4,5" gives camera 3. An empty value
      // throws NoSuchElementException, and a non-number throws NumberFormatException.
      camera = Integer.parseInt(st.nextToken());
    } else if (tag.toUpperCase().equals(RESPONSE_AREA)) {
      area = value;
    } else if (tag.toUpperCase().equals(ALARM_TIME)) {
      datetime = decodeTime(value);
    }
    // Once set, the flag stays true for later fields. Because this is a prefix match, a tag such
    // as SYSTEM-ERROR2 also counts.
    if (!exception) {
      exception = tag.toUpperCase().startsWith(SYSTEM_HALT)
          || tag.toUpperCase().startsWith(SYSTEM_START)
          || tag.toUpperCase().startsWith(SYSTEM_ERROR)
          || tag.toUpperCase().startsWith(SYSTEM_EXCEPTION)
          || tag.toUpperCase().startsWith(OMIT_CAMERA)
          || tag.toUpperCase().startsWith(OMIT_DETECTOR);
    }
  }

  /**
   * Decode the alarm-time field to give a GregorianCalendar of the correct
   * time.
   * 
   * @param time
   *          A string containing time & date (as "hh:mm:ss dd-mm-yyyy")
   * @return The time & date as a GregorianCalendar
   */
  private static GregorianCalendar decodeTime(String time) {
    int day, month, year, hour, minute, second;
    day = month = year = hour = minute = second = 0;
    // Check for the correct length (e.g bad http packet reception).
    if (time.length() == 23) {
      String bittime = null;
      String bitdate = null;
      StringTokenizer st;

      // The time comes from characters 0 to 7 and the date from characters 12 to 21. Characters 8
      // to 11 and 22 are never read.
      bittime = time.substring(0, 8);
      bitdate = time.substring(12, 22);

      st = new StringTokenizer(bittime, ":");
      StringTokenizer sd = new StringTokenizer(bitdate, "-");

      // Check for the correct format of date/time (e.g 12:13:14 30-10-2000).
      if (st.countTokens() == 3 && sd.countTokens() == 3) {
        // Numbers that fail to parse throw NumberFormatException rather than falling back to the
        // current time.
        day = Integer.parseInt(sd.nextToken());
        // GregorianCalendar months are zero-based, so "10" becomes 9.
        month = (Integer.parseInt(sd.nextToken())) - 1;
        year = Integer.parseInt(sd.nextToken());

        hour = Integer.parseInt(st.nextToken());
        minute = Integer.parseInt(st.nextToken());
        second = Integer.parseInt(st.nextToken());

        return new GregorianCalendar(year, month, day, hour, minute,
            second);
      }
    }
    // Default to current time so that remote alarm viewer does not fail.
    return new GregorianCalendar();
  }
}
