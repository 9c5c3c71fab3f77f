/*
 * Answers an events query from an HTTP client on its own thread, writing matching events as CSV
 * lines or as javascript that fills an event_array, optionally wrapped in an HTML page. run parses
 * the '&'-separated query string into fields, writes the header for the chosen format, then picks
 * one source: a text search over comments stored with video images in the master index, or a query
 * on the event database built from the parsed masks and time. When a source yields nothing, or
 * there is no database, one no-match record is sent so the client receives at least one entry.
 * parseCGI must run before sendHTTPHeader because the format decides the content type.
 */
package uk.org.minerio.replayserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import uk.org.minerio.eventdb.EventDatabase;
import uk.org.minerio.eventdb.Query;
import uk.org.minerio.eventdb.QueryParameters;
import uk.org.minerio.io.file.EventDatabaseFile;
import uk.org.minerio.io.file.FileCorruptException;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.io.file.VideoData;
import uk.org.minerio.util.Strings;

/**
 * Build a list of events that are in the date range for the selected cameras.
 */
class EventsCGI extends Thread {

    /**
     * Query parameter prefixes, matched case-insensitively in parseCGI; a token must be longer
     * than its prefix, so an empty value such as "TIME=" is ignored.
     */
    private static final String TIME       = "TIME=";
    private static final String RANGE      = "RANGE=";
    private static final String FORMAT     = "FORMAT=";
    private static final String LISTLENGTH = "LISTLENGTH=";         // Maximum length of list
    private static final String CAMMASK    = "CAMMASK=";            // 64-bit Hex number
    private static final String VMDMASK    = "VMDMASK=";            // 64-bit Hex number
    private static final String GPSMASK    = "GPSMASK=";            // 32-bit Hex number
    private static final String SYSMASK    = "SYSMASK=";            // 32-bit Hex number
    private static final String TEXT       = "TEXT="; 

    /**
     * FORMAT values are compared after upper-casing; anything other than CSV is written as
     * javascript event lines, and only HTML adds the page wrapper.
     */
    private static final String CSV = "CSV";
    private static final String HTML = "HTML";
    private static final String JAVASCRIPT = "JS";

    private static final String HTML_HEAD = "<html><head><script language=\"Javascript\">\r\n";
    private static final String HTML_FOOT = "</script></head><body onLoad=" +
                                            "\"parent.control.ProcessEvents();\">&nbsp;" +
                                            "</body></html>";
    private static final String EOL = "\r\n";
    /**
     * Written in the ondisk field depending on whether isVideoOnDiskFor finds the event time
     * inside the indexed data range.
     */
    private static final String EXISTS = "exists";
    private static final String OVERWRITTEN = "overwritten";

    private String cgi = null;

    private final DataOutputStream out;

    private EventDatabase events = null;
    private MasterIndexFile index = null;
    /**
     * Milliseconds; -1 means no TIME was given. finishTime starts unbounded and only limits the
     * text search.
     */
    private long startTime = -1;
    private long finishTime = Long.MAX_VALUE;
    /**
     * Seconds, passed straight to the query builder.
     */
    private int range = 0;
    private String format = JAVASCRIPT;
    /**
     * Maximum result count, non-negative after parsing; the sign of LISTLENGTH goes into
     * searchDirection instead.
     */
    private int listlength = 100;

    private long cammask = 0;
    private long vmdmask = 0;
    private int gpsmask = 0;
    private int sysmask = 0;
    
    private String searchText = null;

    private final Socket client;

    /**
     * Stays null unless a non-zero LISTLENGTH was parsed, in which case run sets no direction on
     * the builder.
     */
    private QueryParameters.SearchDirection searchDirection;

    public EventsCGI(String cgi, Socket socket, EventDatabase events, MasterIndexFile index) throws IOException
    {
        this.cgi = cgi;
        client = socket;
        // The output stream is opened here, so a closed socket fails in the constructor before the
        // thread starts.
        out = new DataOutputStream(socket.getOutputStream());
        this.events = events;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            parseCGI();
            sendHTTPHeader();
            // count is the 1-based number of the next entry; after n entries it is n+1, and the
            // footer receives n.
            int count = 1;
            // Text search takes precedence: when TEXT is given, the event database and the VMD,
            // GPS and system masks are not used.
            if(searchText != null){
                EventDatabaseFile textEvents = findTextEvents();
                EventDatabaseFile.Record currentEvent = textEvents.getFirst();
                if (currentEvent != null) {
                    while (currentEvent != null) {
                        // Records from EventDatabaseFile hold milliseconds, so times and durations
                        // are divided by 1000 to match the seconds returned by the database query
                        // below.
                        returnEventToClient(count++, currentEvent.getCamera(), currentEvent.getAlarm(), currentEvent.getTimestamp() / 1000,
                                            currentEvent.getUTCOffset() / 1000,
                                            currentEvent.getFilename(), currentEvent.getPreAlarmDuration() / 1000,
                                            currentEvent.getDuration() / 1000,
                                            currentEvent.getDatabaseIndex(), currentEvent.getArchiveTimestamp() / 1000);
                        currentEvent = textEvents.getNext(currentEvent);
                    }
                } else {
                    // The no-match record keeps the output non-empty; its fields come from
                    // EventDatabaseFile and are sent like any other event.
                    EventDatabaseFile.Record currentEvent2 = EventDatabaseFile.getNoMatchingRecordsRecord();
                    returnEventToClient(count++, currentEvent2.getCamera(), currentEvent2.getAlarm(), currentEvent2.getTimestamp() / 1000,
                                        currentEvent2.getUTCOffset() / 1000,
                                            currentEvent2.getFilename(), currentEvent2.getPreAlarmDuration() / 1000,
                                            currentEvent2.getDuration() / 1000,
                                            currentEvent2.getDatabaseIndex(), currentEvent2.getArchiveTimestamp() / 1000);
                }
            }
            else if (null != events) {
                
                QueryParameters.Builder builder = new QueryParameters.Builder();
                builder.setCameraBitmask(cammask);
                builder.setGPSBitmask(gpsmask);
                // Milliseconds back to seconds; an absent TIME (-1) becomes 0 by integer division.
                builder.setJulianStartTimeInSeconds((int)(startTime / 1000));
                builder.setMaximumNumberOfResults(listlength);
                builder.setRangeInSeconds(range);
                // A start time at or before zero, including the default -1, always searches
                // forwards; otherwise the direction from the sign of LISTLENGTH is used.
                if (searchDirection != null) {
                    builder.setSearchDirection(
                            startTime <= 0 ?
                                QueryParameters.SearchDirection.FORWARDS :
                                searchDirection
                    );
                }
                builder.setSystemBitmask(sysmask);
                builder.setVMDBitmask(vmdmask);
                Query query = events.createQuery(builder.build());
                List<EventDatabase.Record> results = query.execute();
            
                if (results.size() > 0) {
                    for (EventDatabase.Record result : results) {
                        // Database results already carry seconds, so they are passed without
                        // division; the id and camera number are narrowed to int.
                        returnEventToClient(
                                count++, (int) result.getCameraNumber(), result.getTitle(), result.getJulianTimeInSeconds(),
                                result.getUTCOffsetInSeconds(), result.getFileName(),
                                result.getPreAlarmDurationInSeconds(), result.getDurationInSeconds(),
                                (int) result.getId(), result.getArchiveTimestampInJulianSeconds());
                    }
                } else {
                    EventDatabaseFile.Record event = EventDatabaseFile.getNoMatchingRecordsRecord();
                    returnEventToClient(count++, event.getCamera(), event.getAlarm(), event.getTimestamp() / 1000,
                                            event.getUTCOffset() / 1000,
                                            event.getFilename(), event.getPreAlarmDuration() / 1000,
                                            event.getDuration() / 1000,
                                            event.getDatabaseIndex(), event.getArchiveTimestamp() / 1000);
                }
            } else {
                // With no event database the client still gets the single no-match record.
                EventDatabaseFile.Record event = EventDatabaseFile.getNoMatchingRecordsRecord();
                returnEventToClient(count++, event.getCamera(), event.getAlarm(), event.getTimestamp() / 1000,
                                        event.getUTCOffset() / 1000,
                                        event.getFilename(), event.getPreAlarmDuration() / 1000,
                                        event.getDuration() / 1000,
                                        event.getDatabaseIndex(), event.getArchiveTimestamp() / 1000);
            }
            // count - 1 is the number of entries written, which the javascript footer stores as
            // the array length.
            sendHTTPFooter(count - 1);
        } catch (IOException ex) {
            // Only IOException and FileCorruptException are logged here; the finally block closes
            // the socket in every case, including after sendHTTPFooter has already closed it.
            Logger.getLogger(this.getClass()).error("", ex);
        } catch (FileCorruptException e) {
            Logger.getLogger(this.getClass()).error("", e);
        } finally {
            try {
                client.close();
            } catch (IOException ex) {
                Logger.getLogger(this.getClass()).error("", ex);
            }
        }
    }
    
   /**
    * Builds an in-memory event list of comment lines containing searchText, walking video entries
    * for the camera mask from startTime in index order. The walk stops at the end of the index, at
    * the first entry at or after finishTime, or once count passes listlength; count grows per
    * matched line, not per image, so one image can add several events.
    */
   private EventDatabaseFile findTextEvents() throws FileCorruptException, IOException{
       EventDatabaseFile events = new EventDatabaseFile();
       MasterIndexFile.Record currentRecord = index.get(PartitionFile.DATATYPE_VIDEO, cammask, startTime);
       MasterIndexFile.Record previousRecord = null;
       int count = 0;
       while(currentRecord != null && currentRecord.getTimestamp() < finishTime && count <= listlength){
           String[] newMatches = findNewMatches(previousRecord, currentRecord, searchText);
           for(String newMatch : newMatches){
               // A match looks like "12: door open": the part before the first colon is parsed as
               // the line number and the part after it becomes the event text, here " door open".
               // A first part that is not a number throws NumberFormatException.
               String[] lineParts = newMatch.trim().split(":");
               int lineNo = Integer.parseInt(lineParts[0].trim()); 
               events.addTextEvent(currentRecord.getTimestamp(), currentRecord.getChannel(), lineParts[1], lineNo);
               count ++;
           }
           // previousRecord holds a clone of the entry just examined, so the next findNewMatches
           // call can compare the following image's text against this one.
           previousRecord = (MasterIndexFile.Record)currentRecord.clone();
           currentRecord = index.getNext(PartitionFile.DATATYPE_VIDEO, cammask, currentRecord, false);
       }
       return events;
   }
       
   /**
    * Returns the comment lines of the current image that contain searchTerm, skipping lines
    * already present in the previous image so text carried over from image to image is not
    * reported again.
    */
   private String[] findNewMatches(MasterIndexFile.Record previous,
                                   MasterIndexFile.Record current,
                                   String searchTerm)
         throws FileCorruptException, IOException
   {
      // Return an empty array rather than null when nothing matches.
      ArrayList<String> matches = new ArrayList<String>();;
      // The cast to VideoData matches the video-only lookups made in findTextEvents.
      VideoData currentData = (VideoData)index.getEntryData(current);
      // The first image is examined when it carries a comment. Later images are examined only
      // when they carry new text and a comment.
      if ((previous == null || currentData.isNewTextPresent()) && currentData.getComment().isSome())
      {
         // Only lines after those already seen in the previous image are new: find where the
         // previous image's last line number appears in the current image and take the lines after it.
         String[] currentTextLines = 
               currentData.getComment().some().getTextInImage();
         int startOfNewText = 0;
         if (previous != null && currentData.isNewTextPresent ())
         {
            VideoData previousData =  (VideoData)index.getEntryData(previous);
            String[] previousTextLines = previousData.getComment().isSome() ?
                  previousData.getComment().some().getTextInImage() : null;
            if (previousTextLines != null)
            {
               // find the last line number from the previous event
               String lastLineFromPrevious = previousTextLines[previousTextLines.length-1];
               // Line numbers are compared as the trimmed text before the first colon, not as
               // numbers.
               String lastLineNumberFromPrevious = lastLineFromPrevious.split(":")[0].trim();
               // Scanning from the end finds the latest line with that number. Example: previous
               // lines "3: a", "4: b" and current "3: a", "4: b", "5: c" match at index 1, so
               // startOfNewText is 2 and only "5: c" is searched. If the number is not found,
               // startOfNewText stays 0 and every current line is searched.
               for (int i = currentTextLines.length-1; i >= 0; i--)
               {
                  String lineNumber = currentTextLines[i].split(":")[0].trim();
                  if (lineNumber.equals(lastLineNumberFromPrevious))
                  {
                     startOfNewText = i + 1;
                     break;
                  }
               }
            }
         }
         // currentTextLines is null when the frame has no text.
         if (currentTextLines != null)
         {
            for (int i = startOfNewText; i < currentTextLines.length; i++)
            {
               // contains is a case-sensitive substring test against the search text exactly as it
               // appeared in the query string.
               if (currentTextLines[i].contains(searchTerm))
               {
                  matches.add(currentTextLines[i]);
               }
            }
         }
      }
      return matches.toArray(new String[matches.size()]);
   }
   
    /**
     * True only when the camera lies in 1 to the number of system cameras and the time, in
     * milliseconds, lies within the index's first and last data times, both ends included; camera
     * 0 is never on disk.
     */
    private boolean isVideoOnDiskFor(long time, int camera)
    {
      boolean onDisk = ( (camera > 0) && (camera <= index.getNumberOfSystemCameras()) );
      onDisk = (onDisk && (time >= index.getFirstDataTime()) && (time <= index.getLastDataTime()));
      return onDisk;
    }

    /**
     * Writes the status line and headers, then for HTML and JS the javascript prelude that every
     * event line is placed into.
     */
    private void sendHTTPHeader() throws IOException {
        out.writeBytes("HTTP/1.0 200 Document follows");
        out.writeBytes(EOL);
        out.writeBytes("Server: ADH-Web");
        out.writeBytes(EOL);
        out.writeBytes("Content-type: ");
        // The content type is text/html only for HTML; CSV, JS and any other format are sent as
        // text/plain.
        if (format.equals(HTML)) {
            out.writeBytes("text/html");
            out.writeBytes(EOL);
            out.writeBytes(EOL);
            out.writeBytes(HTML_HEAD);
        }
        else {
            out.writeBytes("text/plain");
            out.writeBytes(EOL);
            out.writeBytes(EOL);
        }
        if (format.equals(HTML) || format.equals(JAVASCRIPT)) {
            // events = new event_array() appears before the function is declared; javascript
            // hoists function declarations, so the call works. The text ends inside the open body
            // of event_array, which the event lines and the footer complete.
            out.writeBytes("events = new event_array()\n");
            out.writeBytes("function event(cam, alm, julian, offset, file,"
                          + " ondisk, index, ");
            out.writeBytes("duration, pre_alarm, archive )" + '\n' + "{" + '\n');
            out.writeBytes(" this.cam = cam;" + '\n' + " this.alm = alm;" + '\n');
            out.writeBytes(" this.julian = julian;" + '\n'
                          + " this.offset = offset;"
                          + '\n');
            out.writeBytes(" this.file = file;" + '\n' + " this.ondisk = ondisk;"
                          + '\n');
            out.writeBytes(" this.index = index;" + '\n'
                          + " this.duration = duration;"
                          + '\n');
            out.writeBytes(" this.pre_alarm = pre_alarm;" + '\n'
                          + " this.archive = archive;"
                          + '\n');
            out.writeBytes(" return this;" + '\n' + "}" + '\n');
            out.writeBytes("function event_array()" + '\n' + "{" + '\n');
            out.writeBytes(" this.length = 0;" + '\n');
        }
    }

    /**
     * Writes one event as a CSV line or as a " this[count] = new event(...)" assignment inside the
     * event_array body, following the argument order of the javascript event constructor written
     * by sendHTTPHeader. Times and durations arrive in seconds.
     */
    private void returnEventToClient(int count,
                                     int camera,
                                     String alarm,
                                     long timestamp,
                                     long utcOffset,
                                     String filename,
                                     long preAlarmDuration,
                                     long duration,
                                     int databaseIndex,
                                     long archiveTimestamp) throws IOException {

        // The reported duration includes the pre-alarm time: 5 s pre-alarm and 20 s duration give
        // 25.
        long realDuration = preAlarmDuration + duration;

        // isVideoOnDiskFor works in milliseconds, hence the multiplication.
        boolean onDisk = isVideoOnDiskFor(timestamp * 1000, camera);

        // CSV values follow the same order as the javascript arguments, separated by a comma and a
        // space.
        if (format.equals(CSV)) {
            out.writeBytes(String.valueOf(count));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(camera));
            out.writeBytes(", ");
            out.writeBytes(alarm);
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(timestamp));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(utcOffset));
            out.writeBytes(", ");
            out.writeBytes(filename);
            out.writeBytes(", ");
            if (onDisk) {
               out.writeBytes(EXISTS);
            } else {
                out.writeBytes(OVERWRITTEN);
            }
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(databaseIndex));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(realDuration));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(preAlarmDuration));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(archiveTimestamp));
            out.writeBytes(EOL);
        }
        else {
            out.writeBytes(" this[");
            out.writeBytes(String.valueOf(count));
            out.writeBytes("] = new event(");
            out.writeBytes(String.valueOf(camera));
            out.writeBytes(", \"");
            // Strings go through escapeJavascriptString because they are placed inside
            // double-quoted literals.
            out.writeBytes(escapeJavascriptString(alarm));
            out.writeBytes("\", ");
            out.writeBytes(String.valueOf(timestamp));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(utcOffset));
            out.writeBytes(", \"");
            out.writeBytes(escapeJavascriptString(filename));
            out.writeBytes("\", \"");
            if (onDisk) {
                out.writeBytes(EXISTS);
            } else {
                out.writeBytes(OVERWRITTEN);
            }
            out.writeBytes("\", ");
            out.writeBytes(String.valueOf(databaseIndex));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(realDuration));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(preAlarmDuration));
            out.writeBytes(", ");
            out.writeBytes(String.valueOf(archiveTimestamp));
            out.writeBytes(")");
            out.writeBytes(EOL);
        }
    }

    /**
     * Escapes text for use inside a double-quoted javascript string literal.
     * Returns null unchanged.
     */
    private static String escapeJavascriptString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                case '<': sb.append("\\u003C"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sets the event_array length, for example " this.length = 3" after three entries, and closes
     * the function opened in sendHTTPHeader, then adds the HTML closing markup whose onLoad calls
     * parent.control.ProcessEvents. The stream and socket are closed here.
     */
    private void sendHTTPFooter(int count) throws IOException {
        if (format.equals(JAVASCRIPT) || format.equals(HTML)) {
            out.writeBytes(" this.length = " + count + '\n');
            out.writeBytes(" return this" + '\n' + "}" + '\n' + '\n');
        }
        if (format.equals(HTML)) {
            out.writeBytes(HTML_FOOT);
        }
        out.flush();
        out.close();
        client.close();
    }

    /**
     * Reads each '&'-separated token and sets the matching field; unknown tokens are ignored and a
     * repeated parameter overwrites the earlier value. Values are not URL-decoded here, and a
     * malformed number throws NumberFormatException out of run.
     */
    private void parseCGI() {
        StringTokenizer t = new StringTokenizer(cgi, "&");
        finishTime = Long.MAX_VALUE;

        while (t.hasMoreTokens()) {
            String s = t.nextToken();

            // parameter names are matched case-insensitively
            if ((s.length() > TIME.length()) &&
                Strings.equalsIgnoreCase(s.substring(0, TIME.length()), TIME)){
                // TIME is given in seconds and stored in milliseconds: TIME=1000 gives 1000000.
                startTime = Long.parseLong(s.substring(TIME.length()))*1000;
            } else if ((s.length() > RANGE.length()) &&
                       Strings.equalsIgnoreCase(s.substring(0, RANGE.length()), RANGE)) {
                range = Integer.parseInt(s.substring(RANGE.length()));
                // finishTime uses whatever startTime holds at this point, so TIME must come before
                // RANGE: TIME=1000&RANGE=60 gives 1060000, while RANGE given first measures the
                // window from -1.
                finishTime = startTime + range * 1000L;
            } else if ((s.length() > FORMAT.length()) &&
                       Strings.equalsIgnoreCase(s.substring(0, FORMAT.length()), FORMAT)) {
                format = s.substring(FORMAT.length()).toUpperCase();
            }
            else if ((s.length() > LISTLENGTH.length()) &&
                   Strings.equalsIgnoreCase(s.substring(0, LISTLENGTH.length()), LISTLENGTH)
                 )
          {
            listlength = Integer.parseInt(s.substring(LISTLENGTH.length()));
            if (listlength < 0)
            {
                // The sign chooses the direction and the magnitude the result count:
                // LISTLENGTH=-20 searches backwards for up to 20 events; 0 leaves the direction as
                // it was and sets the count to 0.
                searchDirection = QueryParameters.SearchDirection.BACKWARDS;
            } else if (listlength > 0)
            {
                searchDirection = QueryParameters.SearchDirection.FORWARDS;
            }
            listlength = Math.abs(listlength);
          }

          else if ((s.length() > CAMMASK.length()) &&
                   Strings.equalsIgnoreCase(s.substring(0, CAMMASK.length()), CAMMASK)
                  )
          {
            // The masks are hex without a prefix. The camera mask is read as unsigned, so a value
            // with the top bit set, such as "8000000000000000", is accepted.
            cammask = new BigInteger(s.substring(CAMMASK.length()), 16).longValue();
          }

          else if ((s.length() > VMDMASK.length()) &&
                   Strings.equalsIgnoreCase(s.substring(0, VMDMASK.length()), VMDMASK)
                  )
          {
            // BigInteger.longValue keeps the low 64 bits, so hex longer than 16 digits loses its
            // high digits.
            vmdmask = new BigInteger(s.substring(VMDMASK.length()), 16).longValue();
          }

          else if ((s.length() > GPSMASK.length()) &&
                   Strings.equalsIgnoreCase(s.substring(0, GPSMASK.length()), GPSMASK)
                  )
          {
            // Integer.parseInt in base 16 accepts at most 7FFFFFFF; a mask with the top bit set,
            // or a non-hex digit, throws NumberFormatException.
            gpsmask = Integer.parseInt(s.substring(GPSMASK.length()), 16);
          }

          else if ((s.length() > SYSMASK.length()) &&
                   Strings.equalsIgnoreCase(s.substring(0, SYSMASK.length()), SYSMASK)
                  )
          {
            sysmask = Integer.parseInt(s.substring(SYSMASK.length()), 16);
          } else if(
                      (s.length() > TEXT.length()) &&
                 Strings.equalsIgnoreCase(s.substring(0, TEXT.length()), TEXT))
          {
            // The rest of the token is taken as is, so the search text cannot contain '&'.
            searchText = s.substring(TEXT.length());
          }
        }
    }
}
