package uk.org.minerio.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The time returned from an EDP system is a Julian time (number of milliseconds since 1st January 1970 00:00:00) and
 * this class makes it easier to convert to and from time/date formats to this format.
 */
public class JulianDateConvertor {

	/**
	 * Basic DateFormat object to display the date in an textual format using the the default Locale.
	 */
	private static DateFormat localDateTimeFormatter =
		DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

	/**
	 * Generates and formats a generic date and time.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat(
		"dd/MM/yyyy");
	private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
	private static TimeZone UTC = TimeZone.getTimeZone("UTC");

	static {
		// All formatters use UTC, matching the UTC calendar used when parsing.
		dateFormatter.setTimeZone(UTC);
		timeFormatter.setTimeZone(UTC);
		localDateTimeFormatter.setTimeZone(UTC);
	}

	/**
	 * Takes a read string from a parameter in an EDP system and converts the data
	 * into a JUlian compatible object.
	 *
	 * @param dateString Date in the form dd/mm/yyyy
	 * @param timeString Time in the format hh:mm:ss
	 * @param milliTime  Millisecond offset in the time that the time/date was generated.
	 * @return the equivalent Julian time in milliseconds.
	 */
	public static long convertFromStrings(String dateString,
		String timeString, String milliTime) {

		// Example: 25/12/2009, 10:30:00 and 500 become 25:12:2009:10:30:00:500.
		StringBuffer sb = new StringBuffer(dateString.replace('/', ':'));
		sb.append(":").append(timeString).append(":").append(milliTime);
		return convertFromString(sb.toString());
	}

	/**
	 * Returns the Julian time that is represented by the date parameter.
	 * @param time The date in the format dd:mm:yy:hh:mm:ss:ssss
	 * @return the equivalent Julian time.
	 */
	public static long convertFromString(String time) {

		Calendar calendar = GregorianCalendar.getInstance(UTC);

		StringTokenizer tokens = new StringTokenizer(time, ":");

		int year = 0;

		// Fields are read in the order day, month, year, hour, minute, second, millisecond. A
		// missing one throws NoSuchElementException.
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tokens.nextToken()));
		calendar.set(Calendar.MONTH, Integer.parseInt(tokens.nextToken()) - 1);
		// 2 digit years are shifted into 1970-2069
		year = Integer.parseInt(tokens.nextToken());
		// Example: 09 gives 2009 and 85 gives 1985. Four-digit years pass through unchanged.
		if (year < 70) {
			year += 2000;
		} else if (year <= 99) {
			year += 1900;
		}

		calendar.set(Calendar.YEAR, year);

		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.nextToken()));
		calendar.set(Calendar.MINUTE, Integer.parseInt(tokens.nextToken()));
		calendar.set(Calendar.SECOND, Integer.parseInt(tokens.nextToken()));
		// The calendar is lenient, so a milliseconds value over 999 rolls into the seconds.
		calendar.set(Calendar.MILLISECOND, Integer.parseInt(tokens.nextToken()));

		return calendar.getTimeInMillis();
	}

	/**
	 * Returns the julian time in millis as a formatted string.
	 *
	 *
	 * @param julianTimeInMillis Millisecond time to convert.
	 * @return Date and time formatted using the localised format for date/time
	 */
	public static String getLocalizedUTCString(long julianTimeInMillis) {
		// The format follows the default locale, but the clock shown is UTC.
		return localDateTimeFormatter.format(new Date(julianTimeInMillis));
	}

}
