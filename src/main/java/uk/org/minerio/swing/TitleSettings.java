package uk.org.minerio.swing;

import fj.data.Option;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

import uk.org.minerio.control.Property;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.event.CommentEvent;

/** Utility class for the title and status bar display settings */
public final class TitleSettings
{
    /** horizontal position of the JLabel, centred by default */
    private int titleAlignment = 33;

    /** position of the JLabel - top or bottom. */
    private int titlePosition = 16;

    /** Title string does include camera name by default. */
    private boolean titlesIncludeCameraName = true;

    /** Title string does include camera number by default. */
    private boolean titlesIncludeCameraNumber = true;

    /** Title string does include date by default. */
    private boolean titlesIncludeDate = true;

    /** Title string does include system name by default. */
    private boolean titlesIncludeSystemName = true;

    /** Title string does include time by default. */
    private boolean titlesIncludeTime = true;

    /**
     * Title string does not show times in pause mode with millisecond
     * resolution by default.
     */
    private boolean titlesShowMillisInPause;

    /** Title string times not use 24 hr format by default. */
    private boolean titlesUse24HourFormat;

    /** Title displays time zone by default */
    private boolean hideTimezone;

    /** Title string times use local time by default. */
    private boolean titlesUseUTCTime;

    /** Titles are displayed by default. */
    private boolean titlesVisible = true;

    /** Switches the title times between 12 and 24 hour format */
    static final Property<Boolean> use24HourFormat = new Property<>("titlesUse24HrFormat", Boolean.class);
    /** Changes the titles position to left, center or right */
    static final Property<Integer> titleAlignmentProperty = new Property<>("titleAlignment", Integer.class);
    /** Changes the titles position to top or bottom */
    static final Property<Integer> titlePositionProperty = new Property<>("titlePosition", Integer.class);

    /** Sets the title visibility. */
    static final Property<Boolean> titlesVisibleProperty = new Property<>("titlesVisible", Boolean.class);
    /**
     * Only alignment, position, visibility, millisecond and 24-hour changes fire a property. The
     * include and time-zone setters change fields silently, and their effect appears at the next
     * createTitleString call.
     */
    static final Property<Boolean> showMillisInPause = new Property<>("titlesShowMillisInPause", Boolean.class);

    //---------------------------------------------------------------------------
    // Formatters

    private DateFormat _localDateFormat;

    /**
     * Used as the time zone of the parser and as the prefix of custom offset IDs such as
     * "GMT+05:30".
     */
    private static final String GMT =  "GMT";

    private final PropertyFirer firer;

    /** Construct an title settings object for a view instance
     * @param firer a PropertyFirer instance that is to be used to send notification of changes to the settings objects */
    public TitleSettings(final PropertyFirer firer)
    {
        super();
        this.firer = firer;
    }

    /** @return the horizontal alignment of the title */
    public final int getTitleAlignment()
    {
        return titleAlignment;
    }

    /** @return position of the title, top or bottom */
    public final int getTitlePosition()
    {
        return titlePosition;
    }

    /** @return true if titles are visible (on) */
    public final boolean isTitlesAreVisible()
    {
        return titlesVisible;
    }

    /**
     * @return the titlesIncludeCameraName
     */
    public final boolean isTitlesIncludeCameraName()
    {
        return titlesIncludeCameraName;
    }

    /**
     * @return the titlesIncludeCameraNumber
     */
    public final boolean isTitlesIncludeCameraNumber()
    {
        return titlesIncludeCameraNumber;
    }

    /**
     * @return the titlesIncludeDate
     */
    public final boolean isTitlesIncludeDate()
    {
        return titlesIncludeDate;
    }

    /**
     * @return the titlesIncludeSystemName
     */
    public final boolean isTitlesIncludeSystemName()
    {
        return titlesIncludeSystemName;
    }

    /**
     * @return the titlesIncludeTime
     */
    public final boolean isTitlesIncludeTime()
    {
        return titlesIncludeTime;
    }

    /** @return the titlesUse24HourFormat */
    public final boolean isTitlesShowMillisInPause()
    {
        return titlesShowMillisInPause;
    }

    public final boolean isTitlesUse24HourFormat()
    {
        return titlesUse24HourFormat;
    }

    /** @return the titlesUseGMTOffset */
    public final boolean isTitlesUseGMTOffset()
    {
        // The GMT-offset flag is stored inverted as titlesUseUTCTime, so the default false means
        // the event's own offset is used.
        return !titlesUseUTCTime;
    }

    /** Set the title alignment ( left, centre or right)
     * @param newAlignment alignment of the title */
    public final void setTitleAlignment(final int newAlignment)
    {
        // The old value is captured before assignment so listeners receive both. changed is called
        // whether or not the values differ.
        final int oldAlignment = titleAlignment;
        titleAlignment = newAlignment;
        titleAlignmentProperty.changed(firer, oldAlignment, newAlignment);
    }

    /** Set the position of the title
     * @param newPosition position of the title */
    public final void setTitlePosition(final int newPosition)
    {
        final int oldPosition = titlePosition;
        titlePosition = newPosition;
        titlePositionProperty.changed(firer, oldPosition, newPosition);
    }

    /**
     * Change the title visibility
     *
     * @param newVisible
     */
    public final void setTitlesAreVisible(final boolean newVisible)
    {
        final boolean oldVisible = titlesVisible;
        titlesVisible = newVisible;

        titlesVisibleProperty.changed(firer, oldVisible, newVisible);
    }

    /**
     * @param visible the titlesIncludeCameraName to set
     */
    public final void setTitlesIncludeCameraName(final boolean visible)
    {
        // No property is fired here, unlike the alignment, position and visibility setters.
        this.titlesIncludeCameraName = visible;
    }

    /**
     * @param visible the titlesIncludeCameraNumber to set
     */
    public final void setTitlesIncludeCameraNumber(final boolean visible)
    {
        this.titlesIncludeCameraNumber = visible;
    }

    /**
     * @param visible the titlesIncludeDate to set
     */
    public final void setTitlesIncludeDate(final boolean visible)
    {
        this.titlesIncludeDate = visible;
    }

    /**
     * @param visible the titlesIncludeSystemName to set
     */
    public final void setTitlesIncludeSystemName(final boolean visible)
    {
        this.titlesIncludeSystemName = visible;
    }

    /**
     * @param visible the titlesIncludeTime to set
     */
    public final void setTitlesIncludeTime(final boolean visible)
    {
        this.titlesIncludeTime = visible;
    }

    //---------------------------------------------------------------------
    // Methods to change display modes

    /** Set the title to show milli second resolution time while paused.
     * 
     * @param newShowMillis Set to true to display milliseconds, false to not
     *            display */
    public final void setTitlesShowMillisInPause(final boolean newShowMillis)
    {
        final boolean oldShowMillis = titlesShowMillisInPause;
        titlesShowMillisInPause = newShowMillis;
        showMillisInPause.changed(firer, oldShowMillis, newShowMillis);
    }

    /**
     * @param newTimeFormat
     */
    public final void setTitlesUse24HourFormat(final boolean newTimeFormat)
    {
        final boolean oldTimeFormat = titlesUse24HourFormat;
        titlesUse24HourFormat = newTimeFormat;
        use24HourFormat.changed(firer, oldTimeFormat, newTimeFormat);
    }

    /**
     * @param hideTimezone the hideTimezone to set
     */
    public final void setHideTimezone(final boolean hideTimezone)
    {
        this.hideTimezone = hideTimezone;
    }

    /**
     * @return the hideTimezone
     */
    public final boolean isHideTimezone() {
        return hideTimezone;
    }

    /**
     * @param useGMTOffset
     *            the titlesUseGMTOffset to set
     */
    public final void setTitlesUseGMTOffset(final boolean useGMTOffset)
    {
        // Stored inverted. See isTitlesUseGMTOffset.
        this.titlesUseUTCTime = ! useGMTOffset;
    }

    //---------------------------------------------------------------------------
    // Title and status bar text creation

    /**
     * This method implements the "display options" properties, such as whether
     * to show certain elements of the title bar, what format the data should be
     * shown in, etc.
     * @param viewer the viewer the title is shown in
     *
     * @param commentEvent
     *            the comment event that generated the information to be shown in
     *            the title bar ... which is normally the most recent comment
     *            event
     *
     * @return A formatted string based on the current display options, which
     *         can be rendered in the title bar.
     */
    public String createTitleString(final JViewer viewer, final CommentEvent commentEvent)
    {
        // With no comment event there is no title text to build.
        String retString = null;

        if (commentEvent != null)
        {
            Option<Date> imageTimestamp = Option.none();
            final StringBuilder stringBuilder = new StringBuilder();

            // The timestamp is parsed only when it is shown, because parsing also resets the time
            // zone of every display formatter.
            if (this.titlesIncludeDate || this.titlesIncludeTime)
            {
                // Must run before anything is appended. getDateAndTime uses the builder as scratch
                // space and empties it before returning.
                imageTimestamp = Option.some(getDateAndTime(stringBuilder, commentEvent));
            }

            // Title bar information
            appendSystemName(stringBuilder, commentEvent);
            // The append order is system name, camera number, camera name, date, time, alarm. Each
            // step adds a separator only if text already precedes it.
            appendCameraNumber(stringBuilder, commentEvent);
            appendCameraName(stringBuilder, commentEvent);
            // The Option iterates zero or one time, so date and time are appended only when a
            // timestamp was parsed.
            for (final Date date : imageTimestamp)
            {
                appendDate(stringBuilder, date);
                appendTime(viewer, stringBuilder, date, commentEvent.getLocale());
            }
            appendAlarmText(stringBuilder, commentEvent);

            retString = stringBuilder.toString();
            stringBuilder.setLength(0);
        }
        // -1 means no font size. Otherwise the title is wrapped in HTML so the JLabel renders it
        // at that size, e.g. 3 gives "<html><font size=\"3\">...</font></html>".
        if (retString != null && viewer.getTitleBarFontSize() != -1)
        {
            retString = "<html>" + "<font size=\"" + viewer.getTitleBarFontSize()
                    + "\">" + retString + "</font>"
                    + "</html>";
        }

        return retString;
    }

    /**
     * Builds "date time millis" from the event, matching the parser pattern "dd/MM/yyyy HH:mm:ss
     * SSS". A missing millisecond field becomes 0, and an unparsable string is rethrown unchecked.
     * The text is read as GMT.
     */
    @SuppressWarnings("deprecation")
    @NotNull
    private Date getDateAndTime(final StringBuilder stringBuilder,
            final CommentEvent commentEvent)
    {
        Date retDate;
        stringBuilder.append(commentEvent.getData("Date: "));
        stringBuilder.append(' ');
        stringBuilder.append(commentEvent.getTime());
        stringBuilder.append(' ');
        if (commentEvent.getMillisecs() != null)
        {
            stringBuilder.append(commentEvent.getMillisecs());
        }
        else
        {
            stringBuilder.append(0);
        }

        try
        {
            retDate = getDateTimeParser().parse(stringBuilder.toString());
        }
        catch (final ParseException ex)
        {
            throw new RuntimeException(ex);
        }
        finally
        {
            // The builder is emptied even when parsing fails, so no scratch text reaches the
            // title.
            stringBuilder.setLength(0);
        }

        // In offset mode, an event without a usable offset yields no zone. The formatters then
        // keep whatever zone they last had, or the JVM default if they have never been set.
        for (final TimeZone timeZone :
            this.isTitlesUseGMTOffset()
                    ? getTimeZone(stringBuilder, commentEvent)
                    : Option.some(TimeZone.getTimeZone(GMT)))
        {
            getLocalDateFormat().setTimeZone(timeZone);
            getTwelveHourTimeFormat().setTimeZone(timeZone);
            getTwelveHourTimeFormatWithMillis().setTimeZone(timeZone);
            getTwentyFourHourTimeFormat().setTimeZone(timeZone);
            getTwentyFourHourTimeFormatWithMillis().setTimeZone(timeZone);
        }
        return retDate;
    }

    /**
     * Converts the event's offset in minutes into a custom "GMT±hh:mm" ID. For example, 330 gives
     * "GMT+05:30", -90 gives "GMT-01:30" and 0 gives "GMT". A null or non-numeric offset gives
     * none.
     */
    private Option<TimeZone> getTimeZone(final StringBuilder stringBuilder,
            final CommentEvent commentEvent)
    {
        final String utcOffset = commentEvent.getUTCOffset();
        if (utcOffset == null)
        {
            return Option.none();
        }

        final int offsetInMins;
        try {
            offsetInMins = Integer.parseInt(utcOffset);
        }
        catch (final NumberFormatException ignored) {
            return Option.none();
        }

        // Create a GMT offset for the timezone.
        stringBuilder.append(GMT);    // Basis of all timezones
        // A zero offset leaves the plain "GMT" ID.
        if (offsetInMins != 0) {
            if (offsetInMins > 0) {
                stringBuilder.append('+');
            }
            // Integer division truncates toward zero, so the sign comes from the hours part: -90
            // gives -1 hour, formatted "-01". The minutes use the absolute remainder, 30.
            stringBuilder.append(getTimeZoneIDFormat().format(offsetInMins / MINS_PER_HOUR));
            stringBuilder.append(':');
            stringBuilder.append(getTimeZoneIDFormat().format(Math.abs(offsetInMins % MINS_PER_HOUR)));
        }

        // TimeZone.getTimeZone returns GMT for an ID it cannot parse.
        final TimeZone retTimeZone = TimeZone.getTimeZone(stringBuilder.toString());
        stringBuilder.setLength(0);

        return Option.some(retTimeZone);
    }

    /**
     * @param stringBuilder
     * @param commentEvent
     */
    private void appendSystemName(final StringBuilder stringBuilder,
            final CommentEvent commentEvent)
    {
        if (this.titlesIncludeSystemName)
        {
            stringBuilder.append(commentEvent.getSiteId());
        }
    }

    /**
     * @param viewer the viewer the title is shown in
     * @param stringBuilder
     * @param time
     * @param locale
     */
    @SuppressWarnings("deprecation")
    private void appendTime(final JViewer viewer, final StringBuilder stringBuilder, final Date time, final String locale)
    {
        // The time is formatted with the zone set in getDateAndTime, not the JVM default.
        if (this.titlesIncludeTime)
        {
            if (stringBuilder.length() > 0)
            {
                stringBuilder.append(' ');
            }

            if (titlesUse24HourFormat)
            {
                // The millisecond formats are used only while the viewer is paused and the
                // show-millis option is on.
                if (this.titlesShowMillisInPause && viewer.getState().equals(State.PAUSED))
                {
                    stringBuilder.append(getTwentyFourHourTimeFormatWithMillis().format(time));
                }
                else
                {
                    stringBuilder.append(getTwentyFourHourTimeFormat().format(time));
                }
            }
            else
            {
                if (viewer.getTitleSettings().titlesShowMillisInPause && viewer.getState().equals(State.PAUSED))
                {
                    stringBuilder.append(getTwelveHourTimeFormatWithMillis().format(time));
                }
                else
                {
                    stringBuilder.append(getTwelveHourTimeFormat().format(time));
                }

            }

            // The zone label is the event's locale string in offset mode, otherwise the literal
            // "GMT".
            if (!viewer.getTitleSettings().hideTimezone)
            {
                stringBuilder.append(' ');
                if (viewer.getTitleSettings().isTitlesUseGMTOffset())
                {
                    //get local time zone for timestamp
                    stringBuilder.append(locale);
                }
                else
                {
                    stringBuilder.append(GMT);
                }
            }
        }
    }

    /**
     * @param stringBuilder
     * @param event
     */
    private static void appendAlarmText(final StringBuilder stringBuilder,
            final CommentEvent event)
    {
        // Alarm text is appended last, after any date and time.
        if (event.getAlarmText() != null)
        {
            if (stringBuilder.length() > 0)
            {
                stringBuilder.append(' ');
            }
            stringBuilder.append(event.getAlarmText());
        }
    }

    /**
     * @param stringBuilder
     * @param commentEvent
     */
    private void appendCameraName(final StringBuilder stringBuilder,
            final CommentEvent commentEvent)
    {
        if (this.titlesIncludeCameraName)
        {
            // The camera name is joined to the number with a colon and no space, e.g. "3:Door".
            if (this.titlesIncludeCameraNumber)
            {
                stringBuilder.append(':');
            }
            else if (stringBuilder.length() > 0)
            {
                stringBuilder.append(" ");
            }
            stringBuilder.append(commentEvent.getName());
        }
    }

    /**
     * @param stringBuilder
     * @param commentEvent
     */
    private void appendCameraNumber(final StringBuilder stringBuilder,
            final CommentEvent commentEvent)
    {
        if (this.titlesIncludeCameraNumber)
        {
            if (stringBuilder.length() > 0)
            {
                stringBuilder.append(" ");
            }
            stringBuilder.append(commentEvent.getNumber());
        }
    }

    /**
     * @param stringBuilder
     */
    private void appendDate(final StringBuilder stringBuilder, @NotNull final Date date)
    {
        if (this.titlesIncludeDate)
        {
            if (stringBuilder.length() > 0)
            {
                stringBuilder.append(" ");
            }
            stringBuilder.append(getLocalDateFormat().format(date));
        }
    }

    // ---------------------------------------------------------------------------
    // Formatters

    private DateFormat _dateTimeParser;

    private static final int MINS_PER_HOUR = 60;

    /**
     * The formatters are cached per instance. SimpleDateFormat is not thread-safe, so each
     * TitleSettings must be used from one thread at a time.
     */
    private DateFormat getDateTimeParser()
    {
        if (this._dateTimeParser == null)
        {
            this._dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");
            // The parser stays fixed at GMT, while the display formatters are re-zoned on every
            // parse.
            this._dateTimeParser.setTimeZone(TimeZone.getTimeZone(GMT));
        }
        return this._dateTimeParser;
    }

    private DateFormat getLocalDateFormat()
    {
        if (_localDateFormat == null)
        {
            // Uses the JVM default locale and default date style.
            _localDateFormat = DateFormat.getDateInstance();
        }
        return _localDateFormat;
    }

    private static final String RESOURCE_12_HOUR_FORMAT = "h:mm:ss a";
    private static final String RESOURCE_12_HOUR_FORMAT_WITH_MILLIS = "h:mm:ss.SSS a";
    private static final String RESOURCE_24_HOUR_FORMAT = "H:mm:ss";
    private static final String RESOURCE_24_HOUR_FORMAT_WITH_MILLIS = "H:mm:ss.SSS";
    /**
     * Pads to two digits: 5 becomes "05" and -1 becomes "-01".
     */
    private static final String TIME_ZONE_ID_FORMAT = "00";

    private DateFormat  _twelveHourTimeFormat;
    private DateFormat _twelveHourTimeFormatWithMillis;
    private DateFormat _twentyFourHourTimeFormat;
    private DateFormat _twentyFourHourTimeFormatWithMillis;
    private DecimalFormat _timeZoneIDFormat;

    private DateFormat getTwelveHourTimeFormat()
    {
        if (_twelveHourTimeFormat == null)
        {
            _twelveHourTimeFormat =
                    new SimpleDateFormat(RESOURCE_12_HOUR_FORMAT);
        }
        return _twelveHourTimeFormat;
    }

    private DateFormat getTwelveHourTimeFormatWithMillis()
    {
        if (_twelveHourTimeFormatWithMillis == null)
        {
            _twelveHourTimeFormatWithMillis =
                    new SimpleDateFormat(RESOURCE_12_HOUR_FORMAT_WITH_MILLIS);
        }
        return _twelveHourTimeFormatWithMillis;
    }

    private DateFormat getTwentyFourHourTimeFormat()
    {
        if (_twentyFourHourTimeFormat == null)
        {
            _twentyFourHourTimeFormat = new SimpleDateFormat(RESOURCE_24_HOUR_FORMAT);
        }
        return _twentyFourHourTimeFormat;
    }

    private DateFormat getTwentyFourHourTimeFormatWithMillis()
    {
        if (_twentyFourHourTimeFormatWithMillis == null)
        {
            _twentyFourHourTimeFormatWithMillis = new SimpleDateFormat(RESOURCE_24_HOUR_FORMAT_WITH_MILLIS);
        }
        return _twentyFourHourTimeFormatWithMillis;
    }

    private DecimalFormat getTimeZoneIDFormat()
    {
        if (_timeZoneIDFormat == null)
        {
            _timeZoneIDFormat = new DecimalFormat(TIME_ZONE_ID_FORMAT);
        }
        return _timeZoneIDFormat;
    }
    //---------------------------------------------------------------------------

    /** Applies the alignment to the JLabel
     *
     * @param titleBar the JLabel for which the alignment is to be applied */
    public void applyTitleAlignment(final JLabel titleBar)
    {
        // 33 maps to centre and 34 to right. Every other value, including unknown ones, maps to
        // left.
        if (titleAlignment == 33)
        {
            titleBar.setHorizontalAlignment(SwingConstants.CENTER);
        }
        else if (titleAlignment == 34)
        {
            titleBar.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        else
        {
            titleBar.setHorizontalAlignment(SwingConstants.LEFT);
        }
    }

}
