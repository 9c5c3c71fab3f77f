package uk.org.minerio.observer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.util.SpeedUnits;

/**
 * Writes GPS positions from comments to loc.dat for DMMap and to a Google Earth KML file, each
 * written at most once a second.
 */
public final class DMMapCommentListener implements CommentListener {
    
    // The DMMap output is only written when DMMap.exe exists in the working directory
    private static final boolean DMMAP_PRESENT = new File("DMMap.exe").exists();

    private static final String[] COMPASS_LATITUDE = { "N", "S" };

    private static final String[] COMPASS_LONGITUDE = { "E", "W" };

    private static final int NUM_LATLONG_SECTIONS = 3;

    private static final int UPDATE_EXPIRY_SECONDS = 1;

    private static final String ISO8601_TZ = "Z";

    // Common separators used in the DMMap .dat file
    private static final String COMMA = ",";
    private static final String SPACE = " ";
    private static final String TIME_SEPARATOR = ":";

    // Present Working Directory
    private static final File PWD = new File(".");

    // Observer <temporary> KML filename
    private static final String OBSERVER_GPS_TEMP_FILE = "Observer-temp";

    private static final String OBSERVER_GPS_FILENAME = "Observer.kml";

    // Google Earth network link filename extension
    private static final String GOOGLE_KML_EXTENSION = ".kml";

    // Decimal formatting
    private static final String DEC_PATTERN = "#0.0";

    // Date formating
    private final DateFormat dateFormatUK = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
    private final DateFormat dateFormatUS = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

    private File linkLocation;
    private File linkFile;
    private String siteId;
    private String latitude;
    private String longitude;
    private String altitude;
    private String speed;
    private String geSpeedUnitsId;
    private double sign;

    /**
     * Define a few permitted speed units permitted in GE
     */
    private static enum GoogleEarthSpeedUnits {
        KNOTS { String getLabel() { return SpeedUnits.KNOTS_SPEED_STRING; }},
        KPH   { String getLabel() { return SpeedUnits.KILOMETRE_SPEED_STRING; }},
        MPH   { String getLabel() { return SpeedUnits.MILES_SPEED_STRING; }};

        abstract String getLabel();
    }
    
    private Logger _log;
    private Map<String, GoogleEarthSpeedUnits> geSpeedMap;

    /**
     * Public interface to the comment processors
     * @param comment the comment to process
     */
    public void processCommentEvent(CommentEvent comment) {
        processMicrosoftCommentEvent(comment);
        processGoogleCommentEvent(comment);
    }

    /**
     * Set the location of the link Kml file
     * @param path the path for the directory in which to store the file
     */
    public void setGELinkLocation(File path) {
        // Fall back to the working directory if the path doesn't exist
        linkLocation = path.exists() ? path : PWD;
        // setGELinkLocation must be called before the first comment, as processGoogleCommentEvent
        // reads linkFile.
        linkFile = new File(linkLocation, OBSERVER_GPS_FILENAME);
    }

    /**
     * Set the speed units id for Google Earth
     * @param unitsId the speed units label
     */
    public void setGESpeedUnitsId(String unitsId) {
        geSpeedUnitsId = unitsId;
    }

    /**
     * Process a comment event for feeding DMMap old file format
     * @param comment the comment
     */
    private void processMicrosoftCommentEvent(CommentEvent comment) {
        if (DMMAP_PRESENT) {
            // Comments without a latitude carry no position and are skipped by both writers.
            if (!comment.getLattitude().isEmpty()) {
                File locationFile = new File("loc.dat");
                // Keeps file writes to at most about one per second while comments arrive faster.
                if (!locationFile.exists() || fileOlderThanOneSecond(locationFile)) {
                    StringBuilder sb;
                    try {
                        sb = new StringBuilder();
                        // The comment date is parsed as UK short format and written out as US
                        // short format for DMMap.
                        Date date = dateFormatUK.parse(comment.getData("Date: "));
                        PrintStream output = new PrintStream(new FileOutputStream(locationFile));
                        sb.append(comment.getLattitude());
                        sb.append(COMMA);
                        sb.append(comment.getLongitude());
                        sb.append(COMMA);
                        sb.append(dateFormatUS.format(date));
                        sb.append(SPACE);
                        sb.append(comment.getTime());
                        sb.append(COMMA);
                        sb.append(comment.getUTCOffset());
                        sb.append(COMMA);
                        sb.append(comment.getSpeed());
                        output.println(sb.toString());
                        output.close();
                    } catch(ParseException ex) {
                        getLog().error("DMMapCommentListener unable to parse date", ex);
                    } catch (FileNotFoundException ex) {
                        getLog().error("DMMapCommentListener unable to create \"loc.dat\" file", ex);
                    }
                }
            }
        }
    }

    /**
     * Process the comment event filling the Google Earth networklink file with the current cameras location
     * @param comment the comment
     */
    private void processGoogleCommentEvent(CommentEvent comment) {
        if(!comment.getLattitude().isEmpty()) {
            // A missing file has a lastModified of 0, so it always counts as old and gets written.
            if(fileOlderThanOneSecond(linkFile)) {
                siteId = comment.getSiteId();
                latitude = comment.getLattitude();
                longitude = comment.getLongitude();
                // Altitude is always written as 0, matching the placemark described as attached to
                // the ground.
                altitude = "0";
                speed = comment.getSpeed();

                updatePosition();
            }
        }
    }

    /**
     * Return the latitude expressed as a signed decimal value
     * @return latitude in decimal format
     */
    private String getLatitude() {
        return Double.toString(processLatitude(latitude));
    }

    /**
     * Return the longitude expressed as a signed decimal value
     * @return the decimal format longitude
     */
    private String getLongitude() {
        return Double.toString(processLongitude(longitude));
    }

    /**
     * Update the Google Earth position
     */
    private void updatePosition() {
        try {
            // Write a temporary file in the kml file location directory, then
            // replace the existing file with it.
            File tmpLinkFile = File.createTempFile(OBSERVER_GPS_TEMP_FILE, GOOGLE_KML_EXTENSION, linkLocation);
            marshallKMLFile(tmpLinkFile);

            if (linkFile.exists()) {
                linkFile.delete();
            }

            boolean saved = tmpLinkFile.renameTo(linkFile);
            if (!saved) {
                getLog().error("DMMapCommentListener unable to create " + linkFile + " file");
            }
        } catch (IOException ex) {
            getLog().error("DMMapCommentListener unable to create " + linkFile + " file", ex);
        }
    }

    /**
     * Generate the Google Earth networklink file.
     * @param file the path of the file to create
     */
    private void marshallKMLFile(File file) {
        PrintWriter writer = null;
        try {
            String now = getDateTime();
            String nowUTC = now + ISO8601_TZ;

            // Now we write out the KML file, implementing the Google Earth NetworkLink specification
            writer = new PrintWriter(new FileWriter(file));
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<kml xmlns=\"http://earth.google.com/kml/2.1\">");
            writer.println("\t<NetworkLinkControl>");
            writer.println("\t\t<minRefreshPeriod>" + UPDATE_EXPIRY_SECONDS + "</minRefreshPeriod>");
            writer.println("\t</NetworkLinkControl>");
            writer.println("\t<Placemark id=\"observer\">");
            // processSpeed treats the comment speed as knots and converts it to the chosen units.
            writer.println("\t\t<name>" + siteId + ": speed = " + processSpeed(speed) + "</name>");
            writer.println("\t\t<description>Attached to the ground.</description>");
            writer.println("\t\t<Point>");
            // KML orders coordinates as longitude, latitude, altitude.
            writer.println("\t\t\t<coordinates>" + getLongitude() + ',' + getLatitude() + ',' + altitude + "</coordinates>");
            writer.println("\t\t</Point>");
            writer.println("\t</Placemark>");
            writer.println("\t<TimeStamp>");
            // The time is local but given a Z suffix, which marks it as UTC.
            writer.println("\t\t<when>" + nowUTC + "</when>");
            writer.println("\t</TimeStamp>");
            writer.println("</kml>");
        } catch (IOException ex) {
            getLog().error("DMMapCommentListener unable to create " + linkFile + " file", ex);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Calculate the decimal format value of the latitude or longitude
     * @param lat the latitude or longitude from the Observer comment
     * @param pos the compass ordinates
     * @return the signed double value
     */
    private double processLatLong(String lat, String[] pos) {
        double result = 0.0D;

        // Expects degrees:minutes:seconds followed by a compass letter, for example 51:30:36N
        // gives 51 + (30 + 36/60)/60 = 51.51.
        String el[] = lat.split(TIME_SEPARATOR);

        // Any other number of sections gives 0.0, which places the point at the equator or prime
        // meridian.
        if (el != null && el.length == NUM_LATLONG_SECTIONS) {
            try {
                double deg = Double.parseDouble(el[0]);
                double min = Double.parseDouble(el[1]);
                int index = checkCompassPoint(el[2], pos);
                // Seconds are taken from the text before the compass letter.
                double sec = Double.parseDouble(el[2].substring(0, index));
                // sign is an instance field set as a side effect of checkCompassPoint, so it must
                // be called before this line.
                result = sign * (deg + ((min + (sec / 60.0D)) / 60.0D));
            } catch (NumberFormatException ex) {
                getLog().error("DMMapCommentListener latitude/longitude format error", ex);
            } catch (IllegalStateException ex) {
                getLog().error("DMMapCommentListener latitude/longitude format error", ex);
            }
        }

        return result;
    }

    /**
     * Return the index at which the compass point is found
     * @param s The string from which the compass point is to be found
     * @param cp2 Two character array describing the compass ordinates
     * @return the index at which the compass ordinates were found
     */
    private int checkCompassPoint(String s, String[] cp2) {
        int index;
        // Upper and lower case are both accepted; the first ordinate gives +1 and the second gives
        // -1.
        if ((index=s.indexOf(cp2[0]))==-1) {
            if ((index=s.indexOf(cp2[0].toLowerCase(Locale.ENGLISH)))==-1) {
                if ((index=s.indexOf(cp2[1]))!=-1||
                        (index=s.indexOf(cp2[1].toLowerCase(Locale.ENGLISH)))!=-1) {
                    sign=(-1.0D);
                }
            } else {
                sign=1.0D;
            }
        } else {
            sign=1.0D;
        }

        // Index 0 means no seconds digits before the letter, and -1 means no letter at all; both
        // throw IllegalStateException, which the caller logs and treats as a value of 0.0.
        if (index==0) {
            throw new IllegalStateException("A compass ordinate was found at the beginning " +
                    "of the string.  The string was " + s + " and the compass ordinates were " +
                    Arrays.toString(cp2));
        } else if (index<0) {
            throw new IllegalStateException("Could not match anything expected for " + s +
                    " with compass coordinates " + Arrays.toString(cp2));
        }

        return index;
    }

    /**
     * Return the date and time in ISO8601 format in local time. No timezone suffix
     * @return the ISO8601_complete_notz date
     */
    private static String getDateTime() {
        // For example 2000-01-31T13:45:07, with no time zone suffix.
        return String.format("%1$tFT%1$tT", Calendar.getInstance());
    }

    /**
     * Process the latitude string from the comment
     * @param lat the latitude as a string as supplied in the comment
     * @return the latitude as a double value
     */
    private double processLatitude(String lat) {
        return processLatLong(lat, COMPASS_LATITUDE);
    }

    /**
     * Process the longitude string from the comment
     * @param lon the longitude as a string as supplied in the comment
     * @return the longitude as a double value
     */
    private double processLongitude(String lon) {
        return processLatLong(lon, COMPASS_LONGITUDE);
    }

    /**
     * Get the map mapping user selected speed unit values to Google Earth values
     * @return the geSpeedMap mapping the user selected speed units to those defined by Google Earth
     */
    private Map<String, GoogleEarthSpeedUnits> getGESpeedMap() {
        if (geSpeedMap == null) {
            geSpeedMap = new HashMap<String, GoogleEarthSpeedUnits>();
            for (GoogleEarthSpeedUnits geUnit : GoogleEarthSpeedUnits.values()) {
                // The map is keyed by display label, so geSpeedUnitsId must match a SpeedUnits
                // label exactly.
                geSpeedMap.put(geUnit.getLabel(), geUnit);
            }
        }
        return geSpeedMap;
    }

    /**
     * Generate the Google Earth expression of the speed
     * @param s speed
     * @return the Google Earth expression of the speed
     */
    private String processSpeed(String s) {
        // The label set by the user is appended as it is, even when getUnits falls back to knots.
        return getSpeed(getCommentSpeed(s)) + geSpeedUnitsId;
    }

    /**
     * Return the units-of-speed as <code>GoogleEarthSpeedUnits<code>
     * Ensure never return null, this will default to knots.
     * @return the valid units-of-speed
     */
    @NotNull
    private GoogleEarthSpeedUnits getUnits() {
        final GoogleEarthSpeedUnits googleEarthSpeedUnits = getGESpeedMap().get(geSpeedUnitsId);
        if (googleEarthSpeedUnits == null) {
            Logger.getLogger(getClass()).error("Unknown speed unit type " + geSpeedUnitsId + ", defaulting to knots");
            // Prints the stack trace to help find where an unknown unit was set.
            Thread.dumpStack();
        }
        return (googleEarthSpeedUnits == null) ? GoogleEarthSpeedUnits.KNOTS : googleEarthSpeedUnits;
    }

    /**
     * Return the double speed value parsed from the comment
     * @param s the input string
     * @return the double speed
     */
    private static double getCommentSpeed(String s) {
        double result;

        try {
            result = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // Speed text that cannot be parsed is shown as 0.0 instead of failing the write.
            result = 0.0D;
        }

        return result;
    }

    /**
     * Convert the speed based on the user selection
     * @param knots the input speed
     * @return the speed expressed in the user selected units
     */
    private String getSpeed(double knots) {
        // One decimal place, for example 12.345 knots becomes 12.3.
        DecimalFormat df = new DecimalFormat(DEC_PATTERN);
        final String retStr;
        switch (getUnits()) {
            case MPH:
                retStr = df.format(SpeedUnits.knotToMph(knots));
                break;
            case KPH:
                retStr = df.format(SpeedUnits.knotToKph(knots));
                break;
            default:
                retStr = df.format(knots);
                break;
        }
        return retStr;
    }

    /**
     * Return whether the child locationFile is more than one second old
     *
     * @param locationFile the file to check
     * @return Whether the locationFile is more than one second old
     */
    private static boolean fileOlderThanOneSecond(File locationFile) {
        return System.currentTimeMillis() - locationFile.lastModified() > 1000;
    }
    
	private Logger getLog() {
		if (_log == null) {
			_log = Logger.getLogger(DMMapCommentListener.class);
		}
		return _log;
	}
}
