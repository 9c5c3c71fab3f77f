package uk.org.minerio.io.file;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory event list kept in ascending timestamp order and searched by time.
 */
public class EventDatabaseFile
{
   /** Event type for any zone, or all zones */
   public static final int EVENT_TYPE_ZONE  = 0x00000001;
   /** Event type for any VMD, or all VMDs */
   public static final int EVENT_TYPE_VMD   = 0x00000002;
   /** Event type for GPS */
   public static final int EVENT_TYPE_GPS   = 0x00000004;
   /** Event type for system events */
   public static final int EVENT_TYPE_SYSTEM= 0x00000008;
   /** Event type for alarm input on any camera, or all cameras */
   public static final int EVENT_TYPE_CAMERA= 0x00000010;
   /** Event type for all events */
   public static final int EVENT_TYPE_ALL   = 0x0000001F;

   private static final long DEFAULT_ALARM_DURATION   = 10000;
   private static final long DEFAULT_ALARM_PRE_ALARM  = 2000;

   /**
    * Must stay sorted by timestamp, because every lookup is a binary search that compares elements
    * against Long keys. Insert only through addTextEvent.
    */
   private final List events = new ArrayList();

   /**
    * Pairs an event with its position in the list. getNext and getPrevious step from that
    * position.
    */
   public static class Record
   {
      private static final String NO_MATCHING_RECORDS = "No matching records";
      private final int indexPos;
      private final DatabaseEvent record;

      private Record(int indexPos, DatabaseEvent record)
      {
         this.indexPos = indexPos;
         this.record = record;
      }

      /**
       * Position -1 means getNext from this record starts at the first event, and getPrevious
       * returns null.
       */
      private Record()
      {
         indexPos = -1;
         record = new DatabaseEvent(EVENT_TYPE_ZONE);
         record.channel = 0;
         record.alarmText = NO_MATCHING_RECORDS;
         record.timestamp = System.currentTimeMillis();
         record.UTCOffset = TimeZone.getDefault().getRawOffset();
         record.filename = "";
         record.preAlarm = 0;
         record.duration = 0;
         record.archiveTimestamp = 0;
      }

      public int getCamera()
      {
         return record.channel;
      }

      public String getAlarm()
      {
         return record.alarmText;
      }

      /** UTC time,  in milliseconds since 1/1/1970 of the event */
      public long getTimestamp()
      {
         return record.timestamp;
      }

      /** UTC offset of the camera that generated the event. */
      public long getUTCOffset()
      {
         return record.UTCOffset;
      }
      public String getFilename()
      {
         return record.filename;
      }

      /**
       * This is the event's own index (the line number from addTextEvent), not its list position.
       */
      public int getDatabaseIndex()
      {
         return record.index;
      }

      public long getDuration()
      {
         return record.duration;
      }

      public long getPreAlarmDuration()
      {
         return record.preAlarm;
      }

      public long getArchiveTimestamp()
      {
         return record.archiveTimestamp;
      }

   }

   /**
    * Returns a record to be used to indicate when no matching records could be found.
    * @return A record to be used to indicate when no matching records could be found
    */
   public static Record getNoMatchingRecordsRecord()
   {
      return new Record();
   }

   /**
    * Gets the first event matching the given criteria whose time is after or equal to the given time
    *
    * @param typeMask Bit mask of the event types to find
    * @param channelMask Bitmask of camera events to include, bit n-1 for camera n
    * @param VMDMask Bitmask of VMDs to include, bit n-1 for camera n
    * @param zoneMask Bitmask of zones to include, bit n-1 for zone n
    * @param time earliest allowed time for this search
    * @return the appropriate record as a Record object. If no records match, null is returned
    */
   public Record get(int typeMask, long channelMask, long VMDMask, int zoneMask, long time)
   {
      // A miss returns -(insertion point)-1, which is turned back into the insertion point. For
      // example, with times [10,20,30], time 25 gives -3 and then 2. When several events share a
      // time, binarySearch does not define which one it finds.
      int pos = Collections.binarySearch(events, Long.valueOf(time));

      if(pos < 0)
      {
         pos = -pos - 1;
      }
      else
      {
         while(pos > 0 && ((DatabaseEvent)events.get(pos - 1)).timestamp == time)
         {
            pos--;
         }
      }
      // Stepped back one because getNextFromPos moves forward before reading. For example, time 20
      // gives 1, then 0, so the scan starts at 20.
      pos--;

      return getNextFromPos(pos, typeMask, channelMask, VMDMask, zoneMask);
   }

   /**
    * Gets the first event whose time is after or equal to the given time
    *
    * @param time earliest allowed time for this search
    * @return the appropriate record as a Record object. If no records match, null is returned
    */
   public Record get(long time)
   {
      // -1 sets every bit, so all types, channels, VMDs and zones pass.
      return get( -1, -1, -1, -1, time);
   }

   /**
    * Get the next event in chronological order that matches the given criteria
    *
    * @param fromRecord Record from which the search should proceed from
    * @param typeMask Bit mask of the event types to find
    * @param channelMask Bitmask of camera events to include, bit n-1 for camera n
    * @param VMDMask Bitmask of VMDs to include, bit n-1 for camera n
    * @param zoneMask Bitmask of zones to include, bit n-1 for zone n
    * @return the appropriate record as a Record object. If no records match, null is returned
    */
   public Record getNext(Record fromRecord, int typeMask, long channelMask, long VMDMask, int zoneMask)
   {
      // fromRecord must come from this instance, because only its list position is used.
      return getNextFromPos(fromRecord.indexPos, typeMask, channelMask, VMDMask, zoneMask);
   }

   /**
    * Get the next event in chronological order from the given event
    *
    * @param fromRecord Record from which the search should proceed from
    * @return the appropriate record as a Record object. If no records match, null is returned
    */
   public Record getNext(Record fromRecord)
   {
      return getNext(fromRecord, -1,-1,-1,-1);
   }

   /**
    * Get the previous event in chronological order that matches the given criteria
    *
    * @param fromRecord Record from which the search should proceed from
    * @param typeMask Bit mask of the event types to find
    * @param channelMask Bitmask of camera events to include, bit n-1 for camera n
    * @param VMDMask Bitmask of VMDs to include, bit n-1 for camera n
    * @param zoneMask Bitmask of zones to include, bit n-1 for zone n
    * @return the appropriate record as a Record object. If no records match, null is returned
    */
   public Record getPrevious(Record fromRecord, int typeMask, long channelMask, long VMDMask, int zoneMask)
   {
      return getPreviousFromPos(fromRecord.indexPos, typeMask, channelMask, VMDMask, zoneMask);
   }

   @Nullable
   public Record getFirst()
   {
      // Returns null when the list is empty.
      if (events.size() > 0)
      {
         return new Record(0, (EventDatabaseFile.DatabaseEvent) events.get(0));
      }
      return null;
   }

   public void addTextEvent(long time, int channel, String searchText, int lineNo)
   {
      DatabaseEvent event = new DatabaseEvent(lineNo);

      // An exact time match inserts before the event that was found.
      int insertPos = Collections.binarySearch(events, Long.valueOf(time));

      event.timestamp = time;
      event.channel = channel;
      event.alarmText = searchText;
      // Type ALL lets text events pass any type mask that has a bit within 0x1F.
      event.type = EVENT_TYPE_ALL;

      if(insertPos < 0)
      {
         insertPos = 0 - insertPos - 1;
      }

      events.add(insertPos, event);

   }

   /**
    * Scans forward from pos + 1, so pos itself is excluded. An event passes when its type overlaps
    * typeMask and, for each of CAMERA, VMD and ZONE set in typeMask, the bit for its channel or
    * zone is set. For example, camera 3 needs bit 1L << 2 = 4.
    */
   @Nullable
   private Record getNextFromPos(int pos, int typeMask, long channelMask, long VMDMask, int zoneMask)
   {
      DatabaseEvent event;
      boolean maskedOut;

      while((pos+1) < events.size())
      {
         pos++;
         event = (DatabaseEvent)events.get(pos);
         if((event.type & typeMask) != 0)
         {
            maskedOut = false;
            if((typeMask & EVENT_TYPE_CAMERA) != 0)
            {
               // Java uses only the low 6 bits of a long shift. Channel 0 shifts by -1, which
               // tests bit 63, and channel 65 tests bit 0.
               if((channelMask & (1L << (event.channel - 1))) == 0)
               {
                  maskedOut = true;
               }
            }

            if((typeMask & EVENT_TYPE_VMD) != 0)
            {
               if((VMDMask & (1L << (event.channel - 1))) == 0)
               {
                  maskedOut = true;
               }
            }

            if((typeMask & EVENT_TYPE_ZONE) != 0)
            {
               // The int zoneMask is sign-extended to long, so -1 also sets bit 63. Zone 0
               // therefore passes only with a negative mask.
               if((zoneMask & (1L << (event.zone - 1))) == 0)
               {
                  maskedOut = true;
               }
            }

            if( ! maskedOut)
            {
               return new Record(pos, event);
            }
         }
      }

      return null;
   }

   /**
    * Scans backward from pos - 1. Starting from position 0 or -1 returns null.
    */
   @Nullable
   private Record getPreviousFromPos(int pos, int typeMask, long channelMask, long VMDMask, int zoneMask)
   {
      DatabaseEvent event;
      boolean maskedOut;

      while((pos-1) >= 0)
      {
         pos--;
         event = (DatabaseEvent)events.get(pos);
         if((event.type & typeMask) != 0)
         {
            maskedOut = false;
            if((typeMask & EVENT_TYPE_CAMERA) != 0)
            {
               if((channelMask & (1L << (event.channel - 1))) == 0)
               {
                  maskedOut = true;
               }
            }

            if((typeMask & EVENT_TYPE_VMD) != 0)
            {
               if((VMDMask & (1L << (event.channel - 1))) == 0)
               {
                  maskedOut = true;
               }
            }

            if((typeMask & EVENT_TYPE_ZONE) != 0)
            {
               if((zoneMask & (1L << (event.zone - 1))) == 0)
               {
                  maskedOut = true;
               }
            }

            if( ! maskedOut)
            {
               return new Record(pos, event);
            }
         }
      }

      return null;
   }

   /**
    * Compares against either another event or a Long timestamp, which lets the list be searched by
    * bare time values. Any other type throws ClassCastException.
    */
   @SuppressWarnings("SuspiciousMethodCalls")
   private static class DatabaseEvent implements Comparable
   {
      int index;
      long timestamp = 0;
      long UTCOffset = 0;
      int channel    = 0;
      String alarmText = "";
      String filename = "";
      int zone = 0;
      int type = 0;
      long duration = 0;
      long preAlarm = 0;
      long archiveTimestamp = 0;

      DatabaseEvent(int index)
      {
         this.index = index;
      }

      /**
       * Reads one 92-byte record: three ints, 32 text bytes, 24 name bytes, then six ints, all
       * big-endian. Seconds are converted to milliseconds in long arithmetic, so 2,000,000,000 s
       * does not overflow.
       */
      void readFrom(RandomAccessFile f) throws IOException
      {
         timestamp = f.readInt()*1000L;
         UTCOffset = f.readInt()*1000L;
         channel    = f.readInt();
         byte [] alarmTextBytes = new byte[32];
         f.readFully(alarmTextBytes);
         // Decoded with the platform default charset. trim also strips NUL padding, since it
         // removes every char up to U+0020.
         alarmText = (new String(alarmTextBytes)).trim();
         byte [] filenameBytes = new byte[24];
         f.readFully(filenameBytes);
         filename = (new String(filenameBytes)).trim();
         zone = f.readInt();
         type = f.readInt();
         duration = f.readInt()*1000L;
         preAlarm = f.readInt()*1000L;
         // skip an unused field
         f.readInt();
         archiveTimestamp = f.readInt()*1000L;
      }

      public int compareTo(Object object)
      {
         long searchTimestamp;

         if(object instanceof DatabaseEvent)
         {
            DatabaseEvent otherRecord = (DatabaseEvent)object;

            searchTimestamp = otherRecord.timestamp;
         }
         else if(object instanceof Long)
         {
            Long l = (Long)object;

            searchTimestamp = l.longValue();
         }
         else
         {
            throw new ClassCastException();
         }


         // Compared directly rather than subtracted, so a large gap between timestamps cannot
         // overflow the int result.
         if(timestamp > searchTimestamp)
         {
            return 1;
         }
         else if(timestamp < searchTimestamp)
         {
            return -1;
         }
         else
         {
            return 0;
         }
      }
   }
}
