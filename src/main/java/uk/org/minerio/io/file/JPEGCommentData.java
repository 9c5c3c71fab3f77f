/*
 * Holds the text of a JPEG comment segment and reads labelled fields out of it. The text comes
 * either straight from createFromString or from walking the marker segments of JFIF bytes until
 * the comment marker appears. The single-value getters return the rest of the line after a tag,
 * and getAllCommentFieldsStartingWith gathers every occurrence. getOptionalFields returns the
 * lines that the standard tags do not claim, and getJulianTimeAsLong turns the date and time
 * fields into UTC epoch milliseconds. After construction, only appendVideoLogRecTime changes the
 * buffer.
 */
package uk.org.minerio.io.file;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class JPEGCommentData {

    public static final int SOC_MARKER = 0xfffe;
    private static final int SOS_MARKER = 0xffda;
    private static final String UTF8 = "UTF-8";
    private static final String NEWLINE_CHAR = "\n";

    private static final String FIELD_TAG_SITE_ID = "Site-Id: ";
    private static final String FIELD_TAG_NAME = "Name: ";
    private static final String FIELD_TAG_DATE = "Date: ";
    private static final String FIELD_TAG_TIME = "Time: ";
    private static final String FIELD_TAG_MSECS = "MSec: ";
    private static final String FIELD_TAG_UTC_OFFSET = "UTCoffset: ";

    protected static final String VERSION = "Version: ";
    protected static final String NUMBER = "Number: ";
    protected static final String ALARM_TEXT = "Alarm-text: ";
    protected static final String TEXT = "Text: ";
    protected static final String LOCALE = "Locale: ";
    protected static final String VMD = "Vmdzone:";

    protected static final String VIDEO_LOG_REC_TIME = "VideoLogRecTime: ";

    /**
     * One newline-separated block, where each field is a tag such as "Name: " followed by its
     * value up to the next newline.
     */
    private StringBuffer comment = new StringBuffer();

    private JPEGCommentData() {
    }

    public static JPEGCommentData createFromString(String string) {
        JPEGCommentData retJPEGCommentData = new JPEGCommentData();
        retJPEGCommentData.comment.append(string);
        return retJPEGCommentData;
    }

    public byte[] getCommentAsBytes() {

        return comment.toString().getBytes(Charset.forName(UTF8));
    }

    @Nullable
    public static JPEGCommentData extractFromJFIFData(byte[] JFIF) {
        return extractFromJFIFData(JFIF, 0, JFIF.length);
    }

    /**
     * Returns null when the start-of-scan marker is reached with no comment, or when the bytes run
     * out or a read fails, which is logged.
     */
    @Nullable
    public static JPEGCommentData extractFromJFIFData(byte[] JFIF, int offset, int length) {
        JPEGCommentData commentData = new JPEGCommentData();
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(JFIF, offset, length));
        try {
            int marker = input.readUnsignedShort();
            // Zero for the start marker, which carries no length, so the first pass skips nothing.
            int sectionLength = 0;
            do {
                // Only the first comment segment is read, and its payload is decoded as UTF-8.
                if (marker == SOC_MARKER) {
                    byte[] commentBytes = new byte[sectionLength];
                    input.readFully(commentBytes);
                    commentData.comment.append(new String(commentBytes, UTF8));
                    return commentData;
                }
                input.skipBytes(sectionLength);
                marker = input.readUnsignedShort();
                // The stored length counts its own two bytes, so a segment stored as 18 leaves 16
                // payload bytes to read or skip.
                sectionLength = input.readUnsignedShort() - 2;
            } while (marker != SOS_MARKER);
        } catch (IOException ex) {
            Logger.getLogger(JPEGCommentData.class).error("", ex);
        }
        return null;
    }

    public String getSystemName() {
        return getCommentFieldStartingWith(FIELD_TAG_SITE_ID);
    }

    public String getChannelName() {
        return getCommentFieldStartingWith(FIELD_TAG_NAME);
    }

    public String getChannelNumber() {
        return getCommentFieldStartingWith(NUMBER);
    }

    public String getDate() {
        return getCommentFieldStartingWith(FIELD_TAG_DATE);
    }

    public String getTime() {
        return getCommentFieldStartingWith(FIELD_TAG_TIME);
    }

    /**
     * Defaults to "0" so that getJulianTimeAsLong still has a millisecond part to parse when the
     * field is absent.
     */
    public String getMilliseconds() {
        String milliseconds = getCommentFieldStartingWith(FIELD_TAG_MSECS);
        if (milliseconds == null) {
            milliseconds = "0";
        }
        return milliseconds;
    }

    public String getOffsetFromUTCInMins() {
        return getCommentFieldStartingWith(FIELD_TAG_UTC_OFFSET);
    }

    public String getLocale() {
        return getCommentFieldStartingWith(LOCALE);
    }

    public String getAlarmText() {
        return getCommentFieldStartingWith(ALARM_TEXT);
    }

    /**
     * The text is trimmed first so the new field starts on exactly one fresh line; for example,
     * "Name: A\n" with time 42 becomes "Name: A\nVideoLogRecTime: 42\n".
     */
    public void appendVideoLogRecTime(long time) {
        String s = comment.toString();
        s = s.trim();

        s = s + NEWLINE_CHAR + VIDEO_LOG_REC_TIME + time + NEWLINE_CHAR;
        comment = new StringBuffer(s);
    }

    @Nullable
    public String getCommentFieldStartingWith(String fieldTag) {
        // The tag matches anywhere in the text, not only at a line start, and only its first
        // occurrence counts; a value on a last line with no newline runs to the end of the text.
        int start = comment.indexOf(fieldTag);
        if (start < 0) return null;
        start += fieldTag.length();

        int end = comment.indexOf(NEWLINE_CHAR, start);
        if (end < 0) return comment.substring(start).trim();

        return comment.substring(start, end).trim();
    }

    /**
     * Builds a string such as "05/03/12 14:07:09 250" and parses it as UTC. A missing date or time
     * is appended as "null", which fails the parse, and the method then logs and returns 0.
     */
    public long getJulianTimeAsLong() {
        StringBuffer dateTimeString = new StringBuffer();
        dateTimeString.append(getCommentFieldStartingWith(FIELD_TAG_DATE));
        dateTimeString.append(" ");
        dateTimeString.append(getTime());
        dateTimeString.append(" ");
        dateTimeString.append(getMilliseconds());

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss SSS");

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        long retLong;
        try {
            retLong = dateFormat.parse(dateTimeString.toString()).getTime();
        } catch (ParseException ex) {
            Logger.getLogger(getClass()).error("", ex);
            retLong = 0l;
        }
        return retLong;
    }

    public String[] getTextInImage() {
        return getAllCommentFieldsStartingWith(TEXT);
    }

    /**
     * Returns null only when the tag never occurs; otherwise it returns the trimmed values in text
     * order, and the array may be empty.
     */
    @Nullable
    public String[] getAllCommentFieldsStartingWith(String fieldTag) {
        List<String> strings = new ArrayList<String>();
        int end, start;

        if (comment.indexOf(fieldTag) < 0) {
            return null;
        }
        int offset = 0;
        while ((start = comment.indexOf(fieldTag, offset)) >= 0) {
            start += fieldTag.length();
            end = comment.indexOf(NEWLINE_CHAR, start);
            // A last field with no closing newline ends the scan here, since no further tag can
            // follow it.
            if (end < 0 && comment.length() > start) {
                strings.add(comment.substring(start).trim());
                return strings.toArray(new String[strings.size()]);
            }
            // When the tag sits directly before a newline or at the very end, end is not past
            // start; setting offset to start still moves the search forward, so the loop ends.
            if (end > start) {
                strings.add(comment.substring(start, end).trim());
                offset = end;
            } else {
                // empty field: skip past it
                offset = start;
            }
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Site-Id, Text, Vmdzone and VideoLogRecTime lines are not in the stripped set, so they stay
     * in the result.
     */
    public String getOptionalFields() {
        return stripKnownFieldsFrom(comment.toString());
    }

    private static String stripKnownFieldsFrom(String comment) {
        BufferedReader br = new BufferedReader(new StringReader(comment));
        StringBuffer result = new StringBuffer();
        try {
            String commentLine;
            while ((commentLine = br.readLine()) != null) {
                // Tags are tested as line prefixes here, unlike the getters, which match anywhere
                // in the text.
                if ((!commentLine.startsWith(VERSION)) &&
                        (!commentLine.startsWith(NUMBER)) && (!commentLine.startsWith(FIELD_TAG_NAME)) &&
                        (!commentLine.startsWith(FIELD_TAG_DATE)) && (!commentLine.startsWith(FIELD_TAG_TIME)) &&
                        (!commentLine.startsWith(FIELD_TAG_MSECS)) && (!commentLine.startsWith(LOCALE)) &&
                        (!commentLine.startsWith(FIELD_TAG_UTC_OFFSET)) && (!commentLine.startsWith(ALARM_TEXT))) {

                    // Every kept line gets a newline, so the result ends with one even if the
                    // input did not; an IOException returns the lines gathered so far.
                    result.append(commentLine);
                    result.append(NEWLINE_CHAR);
                }
            }
            br.close();
        } catch (IOException ex) {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioEx) {
                }
            }
        }
        return result.toString();
    }
}
