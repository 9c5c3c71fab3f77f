package uk.org.minerio.common.edp.maps;

/**
 * Column names of the alarmAction table, one row per action taken on an alarm session.
 */
public interface IAlarmActionFields {
    /**
     * Table name used when building queries against this table.
     */
    String TABLE_NAME = "alarmAction";

    /** Field - the alarm action id */
    String ALARM_ACTION_ID = "alarmActionId";
    /** Field - the action id */
    String ACTION_ID = "actionId";
    /** Field - the alarm Session id */
    String ALARM_SESSION_ID = "alarmSessionId";
    /** Field - the user session id */
    String USER_SESSION_ID = "userSessionId";
    /** Field - the time of the action */
    String TIME = "time";
    /** Field - the alarm id associated with the action */
    String ALARM_ID = "alarmId";
    /** Field - the note id associated with the action */
    String NOTE_ID = "noteId";
    /** Field - the reason id associated with the action */
    String REASON_ID = "reasonId";
}
