package uk.org.minerio.common.edp.maps;

/**
 * Fields that make up the alarm table.
 */
public interface IAlarmFields {
    /**
     * Table name of the alarm table; the constants below are its column names.
     */
    String TABLE_NAME = "alarm";

    /** Field - alarm ID */
    String ALARM_ID = "alarmId";
    /** Field - the id of the alarm trigger */
    String ALARM_TRIGGER_ID = "alarmTriggerId";
    /** Field - reference to the alarm source */
    String ALARM_SOURCE_ID = "alarmSourceId";
    /** Field - reference to the alarm session */
    String ALARM_SESSION_ID = "alarmSessionId";
    /** Field - time the alarm was raised */
    String TIME_RAISED = "timeRaised";
    /** Field - time the alarm was accepted */
    String RESPONSE_TIME = "responseTime";
    /** Field - the response images of the alarm */
    String RESPONSE_IMAGES = "responseImages";
    /**
     * Field - the arrival time of the alarm, kept alongside the raised and response times.
     */
    String ARRIVAL_TIME = "arrivalTime";
    /** Field - the channel number associated with this alarm */
    String CHANNEL_NUMBER = "channelNumber";
    /** Field - the preset number the alarm input came from */
    String ACTIVATING_PRESET = "activatingPreset";
    /** Field - the detector number the alarm input came from */
    String DETECTOR_NUMBER = "detectorNumber";
    /** Field - the ‘priority level’ associated with this alarm */
    String PRIORITY_ID = "priorityId";
    /** Field - the agent/user raising this alarm */
    String RAISED_BY = "raisedBy";
    /** Field - the raw alarm string sent by the alarm caller */
    String RAW = "raw";

    /**
     * Field - the name of the mapping function that is used when the event is
     * raised
     */
    String ALARM_MAP_ID = "alarmMap";
    /** Field - the arc the alarm should be handled by */
    String ARC_ID = "arcId";
    /** Field - the id of the success text string */
    String SUCCESS_ID = "successId";
    /** Field - the id of the failed text string */
    String FAILED_ID = "failedId";
    /** Field - the number of successes of this alarm */
    String SUCCESS_COUNT = "successCount";
    /** Field - the number of failures this alarm suffered */
    String FAILED_COUNT = "failedCount";
}
