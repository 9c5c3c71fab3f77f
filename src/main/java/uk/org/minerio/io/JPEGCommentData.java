package uk.org.minerio.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.jetbrains.annotations.Nullable;

/**
 * Utility class used to extract information from comment data placed in the application data
 * portion of a JPEG (JFIF) stream.
 * <p/>
 * Example comment data commonly found in JPEG frames:
 * <p/>
 * &lt;CMNT Site-Id: Example Name: Camera 1 Date: 05/01/2007 Time: 20:14:38
 * MSec: 0200 Version: 8.21:4.3 Number: 037147 UTCoffset: +60 Locale: Example
 * Alarm-text: Video Loss Active-alarms: .
 * /CMNT&gt;
 * <p/>
 * <SUP>NB: + = ASCII 43</SUP>
 * <p/>
 * The comment is always assumed to be terminated by a newline character, so multiple lines of
 * text comments can easily be processed. Individual instances of this class are thread safe.
 */

public class JPEGCommentData {

    /**
     * The JPEG comment marker, matched as an unsigned 16-bit value.
     */
    private static final int SOC_MARKER = 0xFFFE;

    /**
     * Start of scan marker; past it comes entropy-coded data with no further segments.
     */
    private static final int SOS_MARKER = 0xFFDA;

    private static final String UTF8 = "UTF-8";

    protected static final String VERSION = "Version: ";

    protected static final String NUMBER = "Number: ";

    protected static final String ALARM_TEXT = "Alarm-text: ";

    protected static final String ACTIVE_ALARMS = "Active-alarms: ";

    protected static final String TEXT = "Text: ";

    protected static final String LOCALE = "Locale: ";

    protected static final String ANGLE = "Angle: ";

    protected static final String LATTITUDE = "Lat: ";

    protected static final String LONGITUDE = "Long: ";

    protected static final String COURSE = "Course: ";

    protected static final String SPEED = "Speed: ";

    protected static final String VMD = "Vmdzone:";

    protected static final String ACCELERATION_OLD = "Accel : ";

    protected static final String ACCELERATION = "Accel: ";

    private static final String NEWLINE_CHAR = "\n";

    private static final String FIELD_TAG_SITE_ID = "Site-Id: ";

    private static final String FIELD_TAG_NAME = "Name: ";

    private static final String FIELD_TAG_DATE = "Date: ";

    private static final String FIELD_TAG_TIME = "Time: ";

    private static final String FIELD_TAG_MSECS = "MSec: ";

    private static final String FIELD_TAG_UTC_OFFSET = "UTCoffset: ";

    /**
     * The comment field extracted from the JFIF data.
     */
    private final StringBuffer comment = new StringBuffer();

    /**
     * Instances come only from the factory methods, so the comment buffer is always filled once at
     * creation.
     */
    private JPEGCommentData() {

    }

    /**
     * Factory method used to construct and initialise a {@link JPEGCommentData} instance using a given <TT>String</TT>.
     * 
     * @param string
     *            comment data for which this {@link JPEGCommentData} instance will be initialised with
     * @return a valid, fully initialised {@link JPEGCommentData} instance
     */
    public static JPEGCommentData createFromString(String string) {
        JPEGCommentData data = new JPEGCommentData();
        data.comment.append(string);
        return data;
    }

    /**
     * Extract and assemble the comment string contained in the (optional) comment
     * section of a JFIF stream.
     * 
     * @param JFIF
     *            a JFIF stream
     * @return the instance of the class that can be used to access the JFIF comment string
     */
    public static JPEGCommentData extractFromJFIFData(byte[] JFIF) {
        return extractFromJFIFData(JFIF, 0, JFIF.length);
    }

    /**
     * Extract the comment string from a region of a JFIF stream.
     * 
     * @param JFIF
     *            a JFIF stream
     * @param offset
     *            the start of the JFIF data within the array
     * @param length
     *            the number of bytes of JFIF data
     * @return valid instance of the {@link JPEGCommentData} class if comment found, <TT>null</TT>
     *         otherwise
     */
    @Nullable
    public static JPEGCommentData extractFromJFIFData(byte[] JFIF, int offset, int length) {
        // Assumes the data begins with a two-byte marker, normally start of image, which carries
        // no length.
        JPEGCommentData commentData = new JPEGCommentData();
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(JFIF, offset, length));
        try {
            int marker = input.readUnsignedShort() & 0xFFFF;
            int sectionLength = 0;
            // The first pass skips nothing because the opening marker has no length field.
            do {
                if (marker == SOC_MARKER) {
                    // Reads exactly the segment length already reduced by its two length bytes.
                    byte[] commentBytes = new byte[sectionLength];
                    input.readFully(commentBytes);
                    commentData.comment.append(new String(commentBytes, UTF8));
                    return commentData;
                }
                input.skipBytes(sectionLength);

                // Each segment is a two-byte marker followed by a two-byte big-endian length that
                // counts itself; a length of 10 leaves 8 bytes of content.
                marker = input.readUnsignedShort() & 0xFFFF;
                sectionLength = input.readUnsignedShort() - 2;
                if (sectionLength < 0) { // a section length includes its own two length bytes
                    return null;
                }

                if (marker == SOS_MARKER) { // the comment must precede the scan data
                    // No comment section present in frame
                    // JPEG file structure as follows (with the interesting bit
                    // marked *) and is more fully described in the JFIF specification:
                    // Start Of Image (SOI), length 2
                    // APP0 (JFIF) block, identifying marker, length variable
                    //*SOC block, length variable
                    // APP1 (Exif block), identifying marker, length variable
                    // APP13 (Photoshop block), identifying marker, length variable
                    // DQT block, quantisation tables, length variable
                    // SOF0 block, frame header, length 7
                    // DHT block, Huffman tables, length variable
                    // SOS block, scan header, etc, length 10
                    // frame data payload, length variable
                    // EOS block, end of stream, length 2
                    break;
                }

            } while (true);

            return null;

        } catch (IOException ex) {
            // Truncated data returns null just like a frame with no comment.
            return null;
        }

    }

    /**
     * @return the system name, or <TT>null</TT> if it cannot be found
     */
    public String getSystemName() {
        return getCommentFieldStartingWith(FIELD_TAG_SITE_ID);
    }

    /**
     * @return the channel name, or <TT>null</TT> if it cannot be found
     */
    public String getChannelName() {
        return getCommentFieldStartingWith(FIELD_TAG_NAME);
    }

    /**
     * @return the system date, or <TT>null</TT> if it cannot be found
     */
    public String getDate() {
        return getCommentFieldStartingWith(FIELD_TAG_DATE);
    }

    /**
     * @return the system time, or <TT>null</TT> if it cannot be found
     */
    public String getTime() {
        return getCommentFieldStartingWith(FIELD_TAG_TIME);
    }

    /**
     * @return the number of milliseconds, or <TT>null</TT> if it cannot be found
     */
    public String getMilliseconds() {
        return getCommentFieldStartingWith(FIELD_TAG_MSECS);
    }

    /**
     * @return the UTC offset in minutes, or <TT>null</TT> if it cannot be found
     */
    public String getOffsetFromUTCInMins() {
        return getCommentFieldStartingWith(FIELD_TAG_UTC_OFFSET);
    }

    /**
     * Searches for the field denoted by the given field tag.
     * 
     * @param fieldTag
     *            the type of field to search for in the comment string
     * @return the factor denoted by the given field tag within the comment string, or
     *         <TT>null</TT> if it cannot be found
     */
    @Nullable
    public String getCommentFieldStartingWith(String fieldTag) {
        // Finds only the first occurrence; a tag that also appears inside another field's text can
        // match the wrong place.
        int start = comment.indexOf(fieldTag);
        if (start < 0) {
            return null;
        }
        start += fieldTag.length();
        // A value runs to the next newline, or to the end of the comment on the last line.
        int end = comment.indexOf(NEWLINE_CHAR, start);
        if (end < 0) {
            return comment.substring(start).trim();
        }
        return comment.substring(start, end).trim();
    }

    /**
     * Searches for all occurences of fields denoted by the given field tag.
     * 
     * @param fieldTag
     *            the type of field to search for in the comment string
     * @return the factor denoted by the given field tag within the comment string, or
     *         <TT>null</TT> if it cannot be found
     */
    @Nullable
    public String[] getAllCommentFieldsStartingWith(String fieldTag) {
        // Returns null, not an empty array, when the tag never appears.
        int start = comment.indexOf(fieldTag);
        if (start < 0) {
            return null;
        }
        Vector strings = new Vector();
        while (start >= 0) {
            start += fieldTag.length();
            int end = comment.indexOf(NEWLINE_CHAR, start);
            if (end < 0) {
                strings.addElement(comment.substring(start).trim());
                return (String[]) strings.toArray(new String[strings.size()]);
            }
            strings.addElement(comment.substring(start, end).trim());
            // Searching from the newline prevents the same occurrence from being found again.
            start = comment.indexOf(fieldTag, end);
        }
        return (String[]) strings.toArray(new String[strings.size()]);
    }
}
