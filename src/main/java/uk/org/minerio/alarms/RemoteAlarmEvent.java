package uk.org.minerio.alarms;

import java.util.StringTokenizer;

/**
 * A container for the data received from an ActiveX AlarmConnect instance.
 * It has the same data structure as its parent class, but on creation it
 * determines that its data represents a remote alarm event.
 */
public class RemoteAlarmEvent extends RemoteEvent
{
    private static final String ON = " on ";
    private long recIndex;
    private long alarmTime;
    private int activatingChannel;
    private int[] responseImages;

    /**
     * Construct instance from a RemoteEvent
     * @param ev RemoteEvent - base class reference of an event.
     */
    public RemoteAlarmEvent(RemoteEvent ev)throws IllegalArgumentException
    {
        // After the base fields are copied, any event whose type is not TYPE_ALARM is rejected. A
        // null argument leaves the type at TYPE_UNKNOWN, so it is rejected too.
        super(ev);

        if (ev.getType() != TYPE_ALARM)
        {
            throw new IllegalArgumentException("Passed argument is not a " +
                getClass().getName());
        }
    }
    
    /**
     * Get the {@link RemoteEvent.SYSTEM_STATUS} value.
     * @return {@link RemoteEvent.SYSTEM_STATUS} value.
     */
    public String getSystemStatus()
    {
        return getValue(SYSTEM_STATUS);
    }

    /**
     * Get the {@link RemoteEvent.ACTIVATING_CHANNEL} value.
     * @return {@link RemoteEvent.ACTIVATING_CHANNEL} value.
     */
    public String getActivatingChannel()
    {
        return getValue(ACTIVATING_CHANNEL);
    }

    /**
     * Get the {@link RemoteEvent.ACTIVATING_CHANNEL} value as an int.
     * @return {@link RemoteEvent.ACTIVATING_CHANNEL} as int value.
     */
    public int getActivatingChannelAsInt()
    {
        // The parsed channel is cached, but 0 also means "not parsed yet", so a channel of 0 is
        // parsed again on every call. A non-numeric or absent value makes parseInt throw
        // NumberFormatException.
        if (this.activatingChannel == 0)
        {
            this.activatingChannel = Integer.parseInt(getActivatingChannel());
        }

        return this.activatingChannel;
    }

    /**
     * Get the {@link RemoteEvent.ACTIVATING_DETECTOR} value.
     * @return {@link RemoteEvent.ACTIVATING_DETECTOR} value.
     */
    public String getActivatingDetector()
    {
        return getValue(ACTIVATING_DETECTOR);
    }

    /**
     * Get the {@link RemoteEvent.RESPONSE_IMAGES} value.
     * @return {@link RemoteEvent.RESPONSE_IMAGES} value.
     */
    public String getResponseImages()
    {
        return getValue(RESPONSE_IMAGES);
    }

    /**
     * Get the {@link RemoteEvent.RESPONSE_IMAGES} value as an int array.
     * @return {@link RemoteEvent.RESPONSE_IMAGES} as int array value.
     */
    public int[] getResponseImagesAsIntArray()
    {
        // The array is parsed once and the same array instance is returned afterwards, so callers
        // share it. For example, "1, 3,5" gives {1, 3, 5} and an empty value gives a zero-length
        // array.
        if (this.responseImages == null)
        {
            StringTokenizer tokens = new StringTokenizer(getResponseImages(), ",");
            this.responseImages = new int[tokens.countTokens()];
            for (int t = 0; t < this.responseImages.length; t++)
            {
                this.responseImages[t] = Integer.parseInt(tokens.nextToken().trim());
            }
        }

        return this.responseImages;
    }

    /**
     * Get the {@link RemoteEvent.RESPONSE_AREA} value.
     * @return {@link RemoteEvent.RESPONSE_AREA} value.
     */
    public String getResponseArea()
    {
        return getValue(RESPONSE_AREA);
    }

    /**
     * Get the {@link RemoteEvent.RESPONSE_LEVEL} value.
     * @return {@link RemoteEvent.RESPONSE_LEVEL} value.
     */
    public String getResponseLevel()
    {
        return getValue(RESPONSE_LEVEL);
    }

    /**
     * Get the {@link RemoteEvent.REC_INDEX} value.
     * @return {@link RemoteEvent.REC_INDEX} value.
     */
    public String getRecIndex()
    {
        return getValue(REC_INDEX);
    }

    /**
     * Get the {@link RemoteEvent.ALARM_TIME} value.
     * @return {@link RemoteEvent.ALARM_TIME} value.
     */
    public String getAlarmTime()
    {
        return getValue(ALARM_TIME);
    }
}
