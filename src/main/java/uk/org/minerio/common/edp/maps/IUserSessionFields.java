/*
 * Names the user session table and its columns, along with two map ids and a heartbeat delay of 10
 * * 1000 ms, which is 10 seconds.
 */
package uk.org.minerio.common.edp.maps;

public interface IUserSessionFields {
	/**
	 * Map ids for login and logout, kept apart from the table's column names.
	 */
	String LOGIN_MAP_ID = "loginMap";
	String LOGOUT_MAP_ID = "logoutMap";

	String TABLE_NAME = "userSession";

	String USER_SESSION_ID = "userSessionId";
	String USER_ID = "userId";
	String ALARM_SOURCE_ID = "alarmSourceId";
	String LOGIN_TIME = "loginTime";
	String LAST_HEARTBEAT_TIME = "lastHeartbeatTime";
	String LAST_USER_INTERACTION = "lastUserInteraction";
	String LOGOUT_TIME = "logoutTime";

	/** Time delay (in milliseconds) on the user heartbeat */
	int SESSION_HEARTBEAT_TIME_DELAY = 10 * 1000;
}
