package uk.org.minerio.common.edp.maps;

/**
 * Column names of the alarmTrigger table, which matches an event key and value.
 */
public interface IAlarmTriggerFields {
    String TABLE_NAME = "alarmTrigger";

    /** Field - the id of the alarm trigger */
    String ALARM_TRIGGER_ID = "alarmTriggerId";
    /** Field - the description of the alarm trigger */
    String DESCRIPTION = "description";
    /** Field - the event key to search for */
    String EVENT_KEY = "eventKey";
    /** Field - the event value to search for */
    String EVENT_VALUE = "eventValue";
    /** Field - the sort order */
    String ORDER = "order";
}
