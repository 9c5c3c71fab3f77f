package uk.org.minerio.event;

import fj.F;
import fj.data.Option;

import java.awt.AWTEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.Host;
import uk.org.minerio.util.JulianDateConverter;

/**
 * An AWT event carrying the text of a JPEG comment segment, with accessors that read "Tag: value"
 * lines from it. Comment and host are fixed at construction, which keeps the cached line split
 * valid.
 */
public class CommentEvent extends AWTEvent implements Serializable {

	/** Indicates a Comment Event. */
	public static final int			COMMENT_EVENT = 12000;

	/** Comment data section delimiter */
	public static final String		TAG_SITE_ID = "Site-Id: ";
	public static final String		TAG_NUMBER = "Number: ";
	public static final String		TAG_NAME = "Name: ";
	public static final String		TAG_ALARM_TEXT = "Alarm-text: ";
	public static final String		TAG_DATE = "Date: ";
	public static final String		TAG_DRAW = "Draw:";
	public static final String		TAG_TEXT = "Text: ";
	public static final String		TAG_TIME = "Time: ";
	public static final String		TAG_MSECS = "MSec: ";
	public static final String		TAG_LOCALE = "Locale: ";
	public static final String		TAG_OFFSET = "UTCoffset: ";
	public static final String		TAG_LATTITUDE = "Lat: ";
	public static final String		TAG_LONGITUDE = "Long: ";
	public static final String		TAG_COURSE = "Course: ";
	public static final String		TAG_SPEED = "Speed: ";
	/**
	 * Vmdzone: and Draw: have no trailing space; values are trimmed, so either spacing in the
	 * comment reads the same.
	 */
	public static final String		TAG_VMD = "Vmdzone:";
	/**
	 * Has a space before the colon; getAcceleration tries this form only when the Accel: form is
	 * absent.
	 */
	public static final String		TAG_ACCELERATION_OLD = "Accel : ";
	public static final String		TAG_ACCELERATION = "Accel: ";
	public static final String		TAG_VEHICLE_DATA = "VEHICLE_DATA: ";
	public static final String		TAG_TACHO = "TACHO: ";
	public static final String		TAG_GPS_TIME = "GPSTime: ";
	public static final String		TAG_COMMENTS = "Comments: ";
	public static final String		TAG_VIDEO_LOG_REC_TIME = "VideoLogRecTime: ";
	public static final String		TAG_ALIAS = "Alias: ";
	/**
	 * Distinct single bits, so the sums built in hasVehicleData equal bitwise ORs and can be
	 * tested with a mask.
	 */
	public static final int VEHICLE_DATA_ACCELERATOR = 0x01;
	public static final int VEHICLE_DATA_BRAKE = 0x02;
	public static final int VEHICLE_DATA_PANIC = 0x04;
	public static final int VEHICLE_DATA_HAZARD = 0x08;
	public static final int VEHICLE_DATA_LEFT = 0x10;
	public static final int VEHICLE_DATA_RIGHT = 0x20;
	public static final int VEHICLE_DATA_LIGHTS = 0x40;
	public static final int VEHICLE_DATA_SOUNDS = 0x80;
	public static final String VEHICLE_DATA_TAG_ACCELERATOR = "ACCELERATOR";
	public static final String VEHICLE_DATA_TAG_BRAKE = "BRAKE";
	public static final String VEHICLE_DATA_TAG_PANIC = "PANIC";
	public static final String VEHICLE_DATA_TAG_HAZARD = "HAZARD";
	public static final String VEHICLE_DATA_TAG_LEFT = "LEFT";
	public static final String VEHICLE_DATA_TAG_RIGHT = "RIGHT";
	/**
	 * The LIGHTS and SOUNDS flags are set by the words BEACON and SIREN, not by their constant
	 * names.
	 */
	public static final String VEHICLE_DATA_TAG_LIGHTS = "BEACON";
	public static final String VEHICLE_DATA_TAG_SOUNDS = "SIREN";

	protected static final String	NEWLINE = "\n";
	private static final String		TEXT_HINT = "Texthint";
	private static final Logger log = Logger.getLogger(CommentEvent.class);
	private static final DateFormat ukFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
	private static final DateFormat localFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	private Host host;
	private String comment;
	/**
	 * Filled by getData from comment split on newlines and never reset; this holds only because
	 * comment is never reassigned after construction.
	 */
	private String[] commentLines;
	/* Flags showing which vehicle data tags were set.
	 * -1 means the vehicle data has not been parsed into flags (yet).
	 */
	public int vehicleDataValues = -1;

	/**
	 * Function form of getComment, for mapping over fj collections and Options of events.
	 */
	public static final F<CommentEvent, String> getComment = new F<CommentEvent, String>() {
		@Override
		public String f(CommentEvent commentEvent) {
			return commentEvent.getComment();
		}

	};

	/**	Extract comment from a jpegData array
	 * @param	calledBy	the object generating the event
	 * @param	data		the binary jpeg data to parse
	 * @param	host		the host that sent the data
	 * @return 	new CommentEvent, or none if no comment found
	 */
	@NotNull
	public static Option<CommentEvent> extractCommentFromJPEGData(Object calledBy, byte[] data, Host host) {
		String commentData = extractCommentFromJPEGData(data);
		if (commentData != null) {
			return Option.some(new CommentEvent(calledBy, commentData, host));
		} else {
			return Option.none();
		}
	}

	/**	Extract comment from a jpegData array
	 * @param	data		the binary jpeg data to parse
	 * @return 	the comment text or null if no comment found
	 */
	public static String extractCommentFromJPEGData(byte[] data) {
		String comment = null;
		// Starts at the second byte of the marker after the two-byte start-of-image. Each segment
		// is FF xx, then a big-endian length that counts its own two bytes, so the payload starts
		// at i + 3 and the next marker's second byte is at i + length + 2.
		int i = 3;
		while (comment == null && (i + 2 < data.length)) {
			// get the next chunk
			int len1 = data[i + 1];
			int len2 = data[i + 2];
			// Java bytes are signed; adding 256 maps e.g. -1 back to 255. Bytes 0x01, 0x2C give
			// length 300, a 298-byte payload.
			if (len1 < 0) {
				len1 += 256;
			}
			if (len2 < 0) {
				len2 += 256;
			}
			int length = (len1 << 8) + len2;

			// Comment mark?
			if (data[i - 1] == (byte) 0xFF && data[i] == (byte) 0xFE) {
				int offset = i + 3;
				length -= 2;
				// Clamp to the bytes actually present so a truncated segment is read up to the end
				// of the array.
				if (length > data.length - offset) {
					length = data.length - offset;
				}
				try {
					InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(data, offset, length), "UTF-8");
					// A length field under 2 leaves a negative count; that yields no comment and
					// the scan continues.
					if (length < 0) {
						comment = null;
					} else {
						// Sized in bytes; multi-byte UTF-8 sequences decode to fewer chars,
						// leaving trailing NULs that the constructor strips.
						char[] UTF = new char[length];
						reader.read(UTF, 0, length);
						comment = new String(UTF);
					}
				} catch (IOException ex) {
					// use default encoding
					comment = new String(data, offset, length);
				}
				if (comment != null) {
					// Only text with at least one "Tag: value" pair counts; other comment segments
					// are skipped and later ones are still searched.
					if (!comment.contains(": ")) {
						comment = null;
					}
				}
				// Undo the earlier subtraction so the step below lands on the next marker.
				length = length + 2;
			} else if (data[i - 1] == (byte) 0xFF && data[i] == (byte) 0xDA) {
				// start of scan: no comment follows
				comment = null;
				// Puts i past the end so the loop exits; image data after start-of-scan is never
				// searched for markers.
				i = data.length;
			}
			i += length + 2;
		}
		return comment;
	}

	/** Constructor. Creates an awt.AWTEvent holding the comment.
	 * @param	source			Source of the event.
	 * @param	comment			The comment string itself.
	 * @param	host			The host to which this event relates
	 */
	public CommentEvent(Object source, String comment, @NotNull Host host) {
		// AWTEvent ids above RESERVED_ID_MAX (1999) are free for application events, so
		// COMMENT_EVENT does not collide with AWT's own ids.
		super(source, COMMENT_EVENT);
		// Requires a non-null comment. "\000" is the NUL character, such as the padding left by
		// extractCommentFromJPEGData.
		this.comment = comment.replaceAll("\000", "");
		this.host = host;
	}

	// Data extraction methods
	/** Extract the comment marked with the Comments tag
	 * @return comment as a string
	 */
	public String getComments () {
		return getData(TAG_COMMENTS);
	}

	/** Host that comment came from
	 * @return host
	 */
	@NotNull
	public Host getHost() {
		return host;
	}

	/** get the comment string
	 * @return comment string
	 */
	public String getComment() {
		return comment;
	}

	/** extract the comment marked with the Alarm-text tag
	 * @return comment or null
	 */
	public String getAlarmText () {
		return getData(TAG_ALARM_TEXT);
	}

	/** extract the course tag
	 * @return course
	 */
	public String getCourse() {
		return getData(TAG_COURSE);
	}

	/** extract the alias tag
	 * @return alias
	 */
	public String getAlias() {
		return getData(TAG_ALIAS);
	}

	/** extract the camera date from the comment in the local short date format
	 * @return the date when the image was taken, or the raw date if it cannot be parsed
	 */
	public String getDate() {
		// Reads the date in UK short form (day before month) and reformats it in the default
		// locale's short form; unparseable text is returned unchanged.
		String rawDate = getData(TAG_DATE);
		if (rawDate == null) {
			return null;
		}
		try {
			Date date = ukFormat.parse(rawDate);
			return localFormat.format(date);
		} catch (ParseException ex) {
			log.debug(ex.getMessage());
			return rawDate;
		}
	}

	/** extract the camera date as a julian date
	 * @return the julian date in seconds when the image was taken
	 */
	public Option<Integer> getJulianTimeAsInt() {
		final String date = getData(TAG_DATE);
		if (date == null) {
			return Option.none();
		} else {
			// Milliseconds are passed as "0" and the converter's value is divided by 1000 then
			// narrowed to int; e.g. 1,234,567,890,123 becomes 1,234,567,890.
			return JulianDateConverter.convertFromStrings(date, getTime(), "0").map(new F<Long, Integer>() {

				@Override
				public Integer f(Long aLong) {
					return (int) (aLong / 1000);
				}
			});
		}
	}

	/** extract the camera date as a julian date
	 * @return the julian date when the image was taken
	 */
	public Option<Long> getJulianTimeAsLong() {
		return JulianDateConverter.convertFromStrings(getData(TAG_DATE), getTime(), getMillisecs());
	}

	/** extract the lattitude tag
	 * @return lattitude
	 */
	public String getLattitude() {
		String retStr = getData(TAG_LATTITUDE);
		// Absent latitude and longitude come back as "", not null.
		if (retStr == null) {
			retStr = "";
		};
		return retStr;
	}

	/** extract the locale of the information
	 * @return the string identifying the locale of the string.
	 */
	public String getLocale() {
		return getData(TAG_LOCALE);
	}

	/** extract the Longitude tag
	 * @return Longitude
	 */
	public String getLongitude() {
		String retStr = getData(TAG_LONGITUDE);
		if (retStr == null) {
			retStr = "";
		};
		return retStr;
	}

	/** extract the millisecond field for the time
	 * @return the number of milliseconds at which the image was taken
	 */
	public String getMillisecs() {
		String retStr = getData( TAG_MSECS);
		// Defaults to "0" so getJulianTimeAsLong always has a millisecond string.
		if (retStr == null) {
			retStr = "0";
		};
		return retStr;
	}

	/** extract the Name tag
	 * @return Name
	 */
	public String getName() {
		return getData(TAG_NAME);
	}

	/** extract the Number tag
	 * @return Number string
	 */
	public String getNumber() {
		String retStr = getData(TAG_NUMBER);
		if (retStr == null) {
			retStr = "0";
		};
		return retStr;
	}

	/** extract the Site-Id tag
	 * @return Site-Id
	 */
	public String getSiteId() {
		String siteID = getData(TAG_SITE_ID);
		return siteID != null ? siteID : "";
	}

	/** extract the Speed tag
	 * @return Speed
	 */
	public String getSpeed() {
		return getData(TAG_SPEED);
	}

	/** extract the camera time from the comment
	 * @return the time when the image was taken
	 */
	public String getTime() {
		return getData(TAG_TIME);
	}

	/** extract the camera UTCoffset when the image was taken
	 * @return the UTC offset, or "0" if not present
	 */
	public String getUTCOffset() {
		String data = getData(TAG_OFFSET);
		return data == null ? "0" : data;
	}

	/** extract the VMD Zone lines
	 * @return VMD zone lines
	 */
	public String[] getVMDZones() {
		return getMultiLineData(TAG_VMD);
	}

	/** extract the Text lines
	 * @return Image text lines or null
	 */
	public String[] getTextInImage() {
		return getMultiLineData(TAG_TEXT);
	}

	/** extract the tags in lines like: Draw:
	 * @return Draw details lines or null
	 */
	public String[] getPrimitiveDrawingString() {
		return getMultiLineData(TAG_DRAW);
	}

	/** extract the Acceleration tag
	 * @return Acceleration
	 */
	public String getAcceleration() {
		// checks for "Accel: " first, then falls back to "Accel : "
		String data = getData(TAG_ACCELERATION);
		if (data == null) {
			data = getData(TAG_ACCELERATION_OLD);
		}
		return data;
	}

	/** extract the Tacho tag
	 * @return Tacho string or null
	 */
	public String getTacho() {
		return getData(TAG_TACHO);
	}

	/** extract the GPS Time for the image
	 * @return the time when the image was taken
	 */
	public String getGPSTime() {
		return getData(TAG_GPS_TIME);
	}

	/** extract the Video Log Rec Time tag
	 * @return Video Log Rec Time
	 */
	public long getVideoLogRecTime() {
		long retLong = 0;
		String time = getData(TAG_VIDEO_LOG_REC_TIME);
		if (time != null) {
			try {
				// Absent and non-numeric values both give 0, indistinguishable from a real zero.
				retLong = Long.parseLong(time);
			} catch (NumberFormatException e) {
			}
		}
		return retLong;
	}

	/** search for the VEHICLE_DATA tag in the comments.
	 * @return boolean true if the vehicle data is applicable to the event
	 */
	public boolean hasVehicleData() {
		boolean retBool = false;
		// Parses the VEHICLE_DATA tag into the vehicleDataValues flags on first use.
		if (vehicleDataValues == -1){
			// If the tag is absent or empty the flags stay -1, false is returned, and the next
			// call looks again.
			String vdTag = getData(TAG_VEHICLE_DATA);
			if (vdTag != null && vdTag.length() > 0) {
				vehicleDataValues = 0;
				// Plain substring tests: a word anywhere in the tag value sets its bit, and each
				// bit is added at most once.
				if (vdTag.contains(VEHICLE_DATA_TAG_ACCELERATOR)) {
					vehicleDataValues = vehicleDataValues+VEHICLE_DATA_ACCELERATOR;
				}

				if (vdTag.contains(VEHICLE_DATA_TAG_BRAKE)) {
					vehicleDataValues = vehicleDataValues+ VEHICLE_DATA_BRAKE;
				}

				if (vdTag.contains(VEHICLE_DATA_TAG_HAZARD)) {
					vehicleDataValues= vehicleDataValues + VEHICLE_DATA_HAZARD;
				}

				if (vdTag.contains(VEHICLE_DATA_TAG_LEFT)) {
					vehicleDataValues = vehicleDataValues+ VEHICLE_DATA_LEFT;
				}

				if (vdTag.contains(VEHICLE_DATA_TAG_PANIC)) {
					vehicleDataValues = vehicleDataValues+ VEHICLE_DATA_PANIC;
				}

				if (vdTag.contains(VEHICLE_DATA_TAG_RIGHT)) {
					vehicleDataValues = vehicleDataValues+ VEHICLE_DATA_RIGHT;
				}

				if (vdTag.contains(VEHICLE_DATA_TAG_LIGHTS)) {
					/* lights are stored as BEACON */
					vehicleDataValues = vehicleDataValues+ VEHICLE_DATA_LIGHTS;
				}

				if (vdTag.contains(VEHICLE_DATA_TAG_SOUNDS)) {
					/* sounds are stored as SIREN */
					vehicleDataValues = vehicleDataValues+ VEHICLE_DATA_SOUNDS;
				}
				retBool =true;
			};
		}else{
			// Any value other than -1 counts as parsed, including one assigned directly to the
			// public field.
			retBool = true;
		}
		return retBool;
	}

	/** Looks in the vehicle data flags to see if the given tags are set.
	 * @param tag  the tag to check for. Can be multiple tags like VEHICLE_DATA_ACCELERATOR + VEHICLE_DATA_BRAKE + VEHICLE_DATA_RIGHT
	 * @return true if all the given tag bits are set in vehicleDataValues
	 */
	public boolean hasVehicleDataTag(int tag){
		boolean retBool = false;
		// Every bit of tag must be set. While vehicleDataValues is still -1 (all bits set) this is
		// true for any tag, and tag 0 is always true.
		retBool = (vehicleDataValues & tag) == tag;

		return retBool;
	}
	// Utility methods for extracting tags from the comment

	/** Extract the value of the first line starting with the tag
	 * @param tag string format "tag: "
	 * @return comment string or null
	 */
	@Nullable
	public String getData(String tag) {
		if (tag == null) {
			return null;
		};

		// If the comment is null this would result in a NullPointerException.
		if (comment == null) {
			return null;
		};

		if (commentLines == null) {
			commentLines = comment.split("\n");
		};

		String retString = null;
		for (String s: commentLines) {
			// Matches only at the start of a line and returns the first such line; trim also drops
			// a trailing \r from CRLF comments.
			if (s.startsWith(tag)) {
				retString = s.substring(tag.length()).trim();
				break;
			}
		}
		return retString;
	}

	/** Get the line number of the last Text line
	 * @return the number before the first ':' of the last Text line, or -1
	 */
	public int getLastLineNumber() {
		int retInt = -1;

		if (comment != null) {
			try {
				String[] lines;
				lines = this.getMultiLineData(TAG_TEXT);
				if (lines != null) {
					// Parses the part before the first colon of the last Text line, e.g. a line
					// "Text: 3: Gate" gives 3; a non-numeric prefix gives -1.
					retInt = Integer.parseInt(lines[lines.length - 1].split(":")[0].trim());
				}
			} catch (NumberFormatException ex) {
			}
		}

		return retInt;
	}

	/** Checks to see if the new text hint comments is present in the comment.
	 * @return boolean to say if the new text hint comment is present in comment
	 */
	public boolean isNewTextHintPresent() {
		boolean retBool = false;

		if (comment != null) {
			// Case-sensitive substring test anywhere in the comment, not only at a line start.
			retBool = comment.contains(TEXT_HINT);
		}

		return retBool;
	}


	/** Get all lines for a tag, without the tag
	 * @param tag string format "tag: "
	 * @return comment array or null
	 */
	@Nullable
	public String[] getMultiLineData(String tag) {
		return getMultiLineData(tag, false);
	}

	/** Get data with multiline support: returns every line containing the tag
	 * @param	tag string format "tag: "
	 * @param	returnTags true if the returned string should be prepended with the tag
	 * @return	comment array or null
	 */
	@Nullable
	public String[] getMultiLineData(String tag, boolean returnTags) {
		Vector<String> data = new Vector<String>();

		int spos, epos;
		if (tag == null) {
			return null;
		};
		if (comment == null) {
			return null;
		};

		// Unlike getData, this finds the tag anywhere in the text, not only at a line start.
		spos = comment.indexOf(tag);
		while (spos != -1) {
			// With returnTags the substring keeps the tag itself.
			if (!returnTags) {
				spos += tag.length();
			};
			epos = comment.indexOf(NEWLINE, spos);
			if (epos == -1) {
				epos = comment.length();
			}
			data.addElement(comment.substring(spos, epos).trim());
			// Searching resumes at the line end, so a second occurrence on the same line is not
			// returned separately.
			spos = comment.indexOf(tag, epos);
		};
		String[] returnData = null;
		// No matches yields null rather than an empty array.
		if (data.size() > 0) {
			returnData = new String[data.size()];
			data.copyInto(returnData);
		};
		return returnData;
	}

	/** extract the Radar tag
	 * @return Radar
	 */
	public Option<String> getRadar() {
		// An absent tag gives none rather than null.
		return Option.fromNull(getData("RADAR: "));
	}
}
