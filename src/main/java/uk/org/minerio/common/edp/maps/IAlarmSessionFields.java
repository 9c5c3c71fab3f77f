package uk.org.minerio.common.edp.maps;

/**
 * Column names of the alarmSession table, which groups alarms under one session.
 */
public interface IAlarmSessionFields {
    String TABLE_NAME = "alarmSession";

    /** Field - the alarm session id */
    String ALARM_SESSION_ID = "alarmSessionId";
    /** Field - the status id of the session */
    String STATUS_ID = "statusId";
    /** Field - the user session id */
    String USER_SESSION_ID = "userSessionId";
    /** Field - the time of when the alarm is raised */
    String TIME_RAISED = "timeRaised";
    /** Field - the time of when the alarm was accepted */
    String RESPONSE_TIME = "responseTime";
    /**
     * Field - the arrival time recorded for the session.
     */
    String ARRIVAL_TIME = "arrivalTime";
    /** Field - the time of when the alarm session was created */
    String CREATE_TIME = "createTime";
    /** Field - the time of when the alarm session was closed */
    String CLOSE_TIME = "closeTime";
    /** Field - the total time the session spent in the system */
    String TOTAL_TIME = "totalTime";
    /** Field - the reason the session was closed */
    String REASON_ID = "reasonId";
    /** Field - the note id of the session */
    String ALARM_NOTE_ID = "alarmNoteId";

    /**
     * Values for the statusId field, held as strings rather than ints.
     */
    String ALARM_SESSION_STATUS_OPEN = "1";
    String ALARM_SESSION_STATUS_CLOSED = "2";

    /**
     * Marker texts that stand in for a session id when none exists or none is cached.
     */
    String NO_ALARM_SESSION = "-=- No Alarm Session -=-";
    String NOT_IN_CACHE = "-=- Not In Cache -=-";
}
