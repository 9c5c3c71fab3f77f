package uk.org.minerio.eventdb;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.logging.LogFactory;

/**
 * Common interface for both EventDatabaseV1 and EventDatabaseV2 for reading
 * events from the event database
 * 
 */
public abstract class EventDatabase {

  /**
   * An enumeration of the different types of events.
   * 
   */
  public enum EventType {
    /**
     * Unknown type of event
     */
    UNKNOWN,

    /**
     * Alarm Zone event
     */
    ZONE,

    /**
     * Video Motion Detector event
     */
    VMD,

    /**
     * GPS event
     */
    GPS,
    
    /**
     * System event
     */
    SYSTEM
  }

  /**
   * Interface for reading a single event record from the event database
   * 
   */
  public interface Record {

    /**
     * Returns the type of this record
     * 
     * @return The type of event
     */
    public abstract EventType getEventType();

    /**
     * Returns the unique ID for this record
     * 
     * @return The unique ID relative to the Event Database file
     */
    public abstract long getId();

    /**
     * Returns the camera number for this record
     * 
     * @return The camera number
     */
    public abstract long getCameraNumber();

    /**
     * Returns the raw Julian time for this record
     * 
     * @return The time in Julian seconds from the epoch.  The level of precision for the 
     * time will depend on the type of event.
     * 
     */
    public abstract long getJulianTimeInSeconds();

    /**
     * Returns the time when the record was archived for this record
     * 
     * @return The archived time in Julian seconds from the epoch
     */
    public abstract long getArchiveTimestampInJulianSeconds();

    /**
     * Returns the UTC offset for the Julian time for this record
     * 
     * @return The UTC offset in seconds
     */
    public abstract int getUTCOffsetInSeconds();

    /**
     * Returns the title of this record
     * 
     * @return The title of this event record
     * 
     */
    public abstract String getTitle();

    /**
     * Returns the name of the file potentially containing more information.
     * e.g. the video for this event
     * 
     * @return The file name of the extra information file
     */
    public abstract String getFileName();

    /**
     * Returns the duration of the video if it is present
     * 
     * @return The duration in seconds
     */
    public abstract long getDurationInSeconds();

    /**
     * Returns the pre-alarm duration of the video if it is present
     * 
     * @return The pre-alarm duration in seconds
     */
    public abstract long getPreAlarmDurationInSeconds();

    /**
     * Returns whether this event record has video motion data
     * 
     * @return boolean showing whether there is video motion data true if
     *         there is motion data.
     */
    public abstract boolean isVideoAvailable();
  }

  /**
   * Opens the event database file for access to the event records.
   * 
   * 
   * @param filename
   *          Name of the event database file to be opened
   * 
   * @return EventDatabaseV1 or EventDatabaseV2 depending on which version
   *         the database is
   * @throws FileNotFoundException
   *           if the file cannot be opened
   */
  public static EventDatabase open(String filename)
      throws FileNotFoundException {

    // A missing or unopenable file throws FileNotFoundException here, before either format is
    // tried. This method never closes the stream, even when it returns null.
    FileInputStream input = new FileInputStream(filename);
    EventDatabase eventdatabase = null;

    // V1 is tried first, and an IllegalArgumentException is taken to mean the file is not in V1
    // format.
    try {
      eventdatabase = new EventDatabaseV1(input);
    } catch (IllegalArgumentException e) {
      eventdatabase = null;
    } catch (IOException e) {
      // A read failure is only logged. eventdatabase stays null, so V2 is still attempted.
      LogFactory.getLog(EventDatabase.class).error(
          "Unable to read from " + filename, e);
    }

    if (eventdatabase == null) {
      try {
        // V2 receives the same stream object V1 was given; nothing here reopens or repositions it.
        eventdatabase = new EventDatabaseV2(input);
      } catch (IllegalArgumentException e) {
        eventdatabase = null;
      } catch (IOException e) {
        // This is logged the same way, and the method still returns normally.
        LogFactory.getLog(EventDatabase.class).error(
            "Unable to read from " + filename, e);
      }
    }

    // Null when neither format accepted the file or both reads failed, so callers must check
    // before use.
    return eventdatabase;
  }

  /**
   * Creates a Query object for querying the database
   * 
   * @param queryParameters
   *          The parameters with which to select the request events
   * @return The query to read the events
   */
  public abstract Query createQuery(final QueryParameters queryParameters);

  /**
   * Returns the earliest event record or null if the database is empty.
   * 
   * 
   * @return First event record, else null if the database is empty
   */
  public abstract Record getEarliestRecord();

  /**
   * Returns the latest record in the database or null if the database is
   * empty.
   * 
   * @return Latest event record, else null if the database is empty
   */
  public abstract Record getLatestRecord();

  /**
   * Returns the next event record or null if there are no more records.
   * 
   * 
   * @param record
   *          record to start reading events from
   * @return Next on event record which may be null if there are no more
   *         event records
   */
  public abstract Record getRecordAfter(final Record record);

  /**
   * Returns the previous event record or null if there are no more records.
   * 
   * 
   * @param record
   *          record to start reading events from
   * @return Previous event record which may be null if there are no more
   *         event records
   */
  public abstract Record getRecordBefore(final Record record);
}
