package uk.org.minerio.control;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Representation of a line of event database search results.
 * 
 * @see uk.org.minerio.control.EventDBControl
 */

public class EventDBEvent implements Serializable {
    
    private int camera = 0;
    private String alarm = null;
    private int julianStart = 0;
    private int offset = 0;
    private boolean exists = false; 
    /**
     * Derived from julianStart in the constructor. The offset is applied only when formatting.
     */
    private GregorianCalendar gregorianStart = null;
    private final long duration;
    /**
     * Constructor.
     * 
     * @param newCamera the camera triggered this alarm.
     * @param newAlarm  the alarm string.
     * @param newStart  the start time of this alarm, in julian format.
     * @param newOffset the offset value associated with this alarm.
     * @param newExists whether the video was archived.
     * @param duration  the duration of this alarm.
     */
    public EventDBEvent(
            int newCamera, String newAlarm, int newStart, int newOffset, boolean newExists, long duration) {
        camera = newCamera;
        alarm = newAlarm;
        julianStart = newStart;
        offset = newOffset;
        exists = newExists;
        this.duration = duration;
        
        // Set to 1-Jan-1970.
        gregorianStart = new GregorianCalendar(1970, 0, 1, 0, 0, 0);
        // The start is 1-Jan-1970 00:00 plus julianStart seconds, e.g. 86400 gives 2-Jan-1970
        // 00:00 UTC.
        gregorianStart.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        gregorianStart.add(Calendar.SECOND, julianStart);
        // That leaves us with 1-Jan-1970 offset by our julianStart amount.
    }

    /**
     * Gets the camera number claiming this alarm.
     * 
     * @return the camera number claiming this alarm.
     */
    public int getCamera() {
        return camera;
    }

    /**
     * Gets the alarm string.
     * 
     * @return the alarm string.
     */
    public String getAlarm() {
        return alarm;
    }

    /**
     * Gets the alarm's start time, in julian format.
     * 
     * @return the alarm's start time, in julian format.
     */
    public int getJulianStartTime() {
        return julianStart;
    }

    /**
     * Get the alarm's start time, in gregorian calendar format.
     * 
     * @param localized is there a extra offset that should be added or not.
     * 
     * @return the alarm's start time, in gregorian calendar format.
     */
    public String getGregorianStartTime(boolean localized) {
      // Formatted in UTC with the default locale's date-time style, whatever the JVM's default
      // zone.
      DateFormat dateFormatter = DateFormat.getDateTimeInstance();

      TimeZone UTC = TimeZone.getTimeZone("UTC");
      
      dateFormatter.setTimeZone(UTC);
      
      if (localized)
      {
          // Works on a clone so the stored start is never shifted. For example, an offset of 3600
          // shows a time one hour later than the unlocalized one.
          GregorianCalendar tempTime = (GregorianCalendar)gregorianStart.clone();
          tempTime.setTimeZone(UTC);
          tempTime.add(Calendar.SECOND, this.offset);
          return dateFormatter.format(tempTime.getTime());
      }
      else
      {
          return  dateFormatter.format(gregorianStart.getTime());
      }
    }

    /**
     * Gets the offset attached to this alarm.
     * 
     * @return the offset attached to this alarm.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Whether video was archived for this alarm.
     * 
     * @return <i>true</i> if the alarm has associated imagery.
     */
    public boolean isVideoAvailable() {
        return exists;
    }

    /**
     * Returns a string representation of this alarm's gregorian timestamp and it identifying string.
     * 
     * @return a string representation of this alarm's gregorian timestamp and it identifying string.
     */
    public String toString() {
        // Uses the offset-adjusted time.
        return getGregorianStartTime(true) + ": " + alarm;
    }

    public long getDuration()
    {
        return this.duration;
    }
}
