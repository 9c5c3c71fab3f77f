/*
 * Names the tables, column names and setting keys used for stored settings: the edpInfo table with
 * its key and value columns, the servletActions table, and keys such as the database version,
 * server port, cache config locations and heartbeat time.
 */
package uk.org.minerio.common.edp.maps;

public interface IEdpInfoFields {
	public final static String TABLE_NAME = "edpInfo";
	public final static String DB_KEY = "key";
	public final static String DB_VALUE = "value";
	// Servlet Action Table
	public final static String SERVLET_ACTIONS_TABLE_NAME = "servletActions";
	public final static String SERVLET_ACTION_ID = "servletActionId";
	public final static String SERVLET_ACTION_COMMAND = "servletActionCommand";
	// Keys
	public final static String DB_VERISON = "dbVersion";
	public final static String DEFAULT_SERVER_PORT = "defaultServerPort";
	public final static String DB_CACHE_CONF_LOCATION = "cacheXmlHttpConfLocation";
	public final static String LOCAL_DB_CACHE_CONF_LOCATION = "localCacheXmlConfLocation";
	public final static String HTTP_SERVER_ADDRESS = "httpServerAddress";
	public final static String HTTP_SERVER_PORT = "httpServerPort";
	public final static String MANAGEMENT_HEARTBEAT = "heartbeatTime";
}
