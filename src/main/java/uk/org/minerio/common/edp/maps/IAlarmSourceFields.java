package uk.org.minerio.common.edp.maps;

/**
 * Column names of the alarmSource table, one row per alarm source.
 */
public interface IAlarmSourceFields {
    /**
     * Table name for alarm sources.
     */
    String TABLE_NAME = "alarmSource";

    /** Field - the alarm source Id */
    String ALARM_SOURCE_ID = "alarmSourceId";
    /** Field - the IP address of the alarm source */
    String IP_ADDRESS = "ipAddress";
    /** Field - the port of the alarm source */
    String PORT = "port";
    /** Field - a plain text description of the alarm source */
    String DESCRIPTION = "description";
    /** Field - the arc this alarm source is associated with */
    String ARC_ID = "arcId";
}
