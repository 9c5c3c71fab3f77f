package uk.org.minerio.replayserver;

import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * Class containing class variables and member functions for an
 * Event Database entry.
 *
 */
public class EventDBRecord {

    public static final int EVENT_TYPE_ZONE    = 0x01;
    public static final int EVENT_TYPE_VMD     = 0x02;
    public static final int EVENT_TYPE_GPS     = 0x04;
    public static final int EVENT_TYPE_SYSTEM  = 0x08;
    public static final int EVENT_TYPE_CAMERA  = 0x10;

    public static final int EVENT_STATUS_UNINTIALISED = 0x0;
    public static final int EVENT_STATUS_PENDING      = 0x01;
    public static final int EVENT_STATUS_NEW          = 0x02;
    public static final int EVENT_STATUS_CLOSED       = 0x04;
    public static final int EVENT_STATUS_ARCHIVED     = 0x08;

    int index = 0;
    int time = 0;
    int offset = 0;
    int camera = 0;
    String title = null;
    String filename = null;
    int type = 0;
    int duration = 0;
    int preAlarm = 0;
    int archiveTime = 0;

    /**
     * Reads one fixed-layout record at the file's current position: three ints, a 32-byte title, a
     * 24-byte filename, then six ints, two of them ignored, for 80 bytes in all. On a read error
     * the fields read so far are kept and the rest stay 0 or null.
     */
    public EventDBRecord(RandomAccessFile f, int i)
    {
      int num_bytes;
      byte buffer[];
      try
      {
        index = i;
        time = f.readInt();
        offset = f.readInt();
        camera = f.readInt();
        num_bytes = 32;
        buffer = new byte[num_bytes];
        f.readFully(buffer);
        // Uses the platform default charset and trims the padding, so a title that fills all 32
        // bytes is not cut short.
        title = new String(buffer).trim();
        num_bytes = 24;
        buffer = new byte[num_bytes];
        f.readFully(buffer);
        filename = new String(buffer).trim();
        f.readInt(); // skip unused field
        type = f.readInt();
        duration = f.readInt();
        preAlarm = f.readInt();
        f.readInt(); // skip unused field
        archiveTime = f.readInt();
      }
      catch (Exception ex)
      {
            Logger.getLogger(getClass()).error("",ex);
      }
    }

    /** Creates a record for the given camera, title and julian time. **/
    public EventDBRecord(int camera, String title, int julian)
    {
        this.time = julian;
        this.offset = 0;
        this.camera = camera;
        this.title = title;
        this.filename = "";
    }



    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer(128);
      sb.append(camera);
      sb.append(", "+title);
      sb.append(", "+time);
      sb.append(", "+offset);
      sb.append(", "+filename);
      sb.append(", exists");
      sb.append(", "+index);
      // Reports the total length as the event duration plus the pre-alarm time, e.g. 20 + 5 gives
      // 25.
      sb.append(", "+(duration+preAlarm));
      sb.append(", "+preAlarm);
      sb.append(", "+archiveTime);
      return sb.toString();
    }

    /**
     * Returns a 'new event' constructor in javascript:
     *    new event(13, "Title", 12345678, ...)
     */
    public String toJavascriptEvent()
    {
      StringBuffer sb = new StringBuffer(128);
      sb.append("new event(");
      sb.append(camera);
      // Title and filename are inserted without escaping, so a quote in either one breaks the
      // generated javascript.
      sb.append(", \""+title+"\"");
      sb.append(", "+time);
      sb.append(", "+offset);
      sb.append(", \""+filename+"\"");
      sb.append(", true");
      sb.append(", "+index);
      sb.append(", "+(duration+preAlarm));
      sb.append(", "+preAlarm);
      sb.append(", "+archiveTime+")");
      return sb.toString();
    }

    /**
     * Returns true if this event is a Zone Alarm event
     */
    public boolean isZoneEvent()       { return ((type & EVENT_TYPE_ZONE  ) > 0); }

     /**
     * Returns true if this event is a VMD Alarm event
     */
    public boolean isVMDEvent()        { return ((type & EVENT_TYPE_VMD   ) > 0); }

    /**
     * Returns true if this event is a GPS Alarm event
     */
    public boolean isGPSEvent()        { return ((type & EVENT_TYPE_GPS   ) > 0); }

     /**
     * Returns true if this event is a system Alarm event
     */
    public boolean isSystemEvent()     { return ((type & EVENT_TYPE_SYSTEM) > 0); }

     /**
     * Returns true if this event is a Camera error event
     */
    public boolean isCameraEvent()     { return ((type & EVENT_TYPE_CAMERA) > 0); }

}
