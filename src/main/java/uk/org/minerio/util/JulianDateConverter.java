package uk.org.minerio.util;

import fj.data.Option;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * Class to convert Julian time fields into epoch time long and
 * the ability to convert epoch time long to local display string
 *
 */
public class JulianDateConverter {

    /**
     * These shared static formatters are not thread-safe, so concurrent callers must synchronise.
     */
    private static final DateFormat localDateTimeFormatter = SimpleDateFormat.getDateTimeInstance
            (DateFormat.LONG, DateFormat.LONG);

    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");

    /**
     * All formatters and calendars use UTC, so results do not depend on the default time zone.
     */
    private static final TimeZone UTC = new SimpleTimeZone(0, "UTC");

    static {

        dateFormatter.setTimeZone(UTC);
        timeFormatter.setTimeZone(UTC);
        localDateTimeFormatter.setTimeZone(UTC);
    }

    /**
     * Convert Julian time from date, time and milliseconds strings into milliseconds since the epoch
     * @param date date string in dd/MM/yyyy format
     * @param time time string in HH:mm:ss format
     * @param msecs string containing integer number of milliseconds
     * @return holds a long containing the number of milliseconds since the epoch or none if not well formed
     */
    public static Option<Long> convertFromStrings(@NotNull String date, String time, String msecs) {

        // Slashes become colons so that every field splits on ':' or '.'. For example,
        // "25/12/2010", "13:45:30", "250" gives "25:12:2010:13:45:30:250".
        final StringBuffer buffer = new StringBuffer(date.replace('/', ':'));
        buffer.append(":");
        buffer.append(time);
        buffer.append(":");
        buffer.append(msecs);

        return convertFromString(buffer.toString());
    }

    /**
     * Convert Julian time as String to milliseconds since the epoch
     * @param timeString a Julian time String in form dd / MM / yyyy : HH : mm : ss . SSS
     * @return holds a long containing the number of milliseconds since the epoch or none if not well formed
     */
    public static Option<Long> convertFromString(final String timeString) {
        final Calendar calendar = GregorianCalendar.getInstance(UTC);

        final StringTokenizer tokens = new StringTokenizer(timeString, ":./");

        // Bad field text or too few fields give none.
        try {
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tokens.nextToken()));
        // Calendar months are zero-based. The calendar is lenient, so out-of-range values roll
        // over.
        calendar.set(Calendar.MONTH, Integer.parseInt(tokens.nextToken()) - 1);

        int year = Integer.parseInt(tokens.nextToken());
        // Two-digit years pivot at 70: "09" becomes 2009 and "85" becomes 1985. Years of 100 or
        // more are kept as given.
        if(year < 70)
            year += 2000;
        else if(year <= 99)
            year += 1900;

        calendar.set(Calendar.YEAR, year);

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.nextToken()));
            calendar.set(Calendar.MINUTE, Integer.parseInt(tokens.nextToken()));
            calendar.set(Calendar.SECOND, Integer.parseInt(tokens.nextToken()));
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(tokens.nextToken()));

            return Option.some(calendar.getTimeInMillis());

        } catch(final NumberFormatException e) {
            return Option.none();
        } catch(final NoSuchElementException e) {
            return Option.none();
        }

    }

    /**
     * Converts milliseconds since the epoch into a localized date and time string in UTC
     * @param julianTimeInMillis UTC time in milliseconds since the epoch
     * @return string containing the localized date/time
     */
    public static String getLocalizedUTCString(final long julianTimeInMillis) {
        // Formatted in UTC using the default locale's long date and time styles.
        return localDateTimeFormatter.format(new Date(julianTimeInMillis));
    }

}
