package uk.org.minerio.common.edp.maps;

/**
 * Column names of the alarmSourceParams table, holding key/value pairs per source.
 */
public interface IAlarmSourceParamsFields {
    String TABLE_NAME = "alarmSourceParams";

    /** Field - the alarm source id */
    String ALARM_SOURCE_ID = "alarmSourceId";
    /** Field - the key */
    String KEY = "key";
    /** Field - the value */
    String VALUE = "value";
}
