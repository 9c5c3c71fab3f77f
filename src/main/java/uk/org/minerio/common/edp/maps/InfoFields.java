package uk.org.minerio.common.edp.maps;

/**
 * Interface defining the fields in the info table
 */
public interface InfoFields {
	/** The table name */
	String TABLE_NAME = "edpInfo";
	/** The key field in the table */
	String DB_KEY = "key";
	/** The value field in the table */
	String DB_VALUE = "value";
	/** The key for the db version */
	String DB_VERSION = "dbVersion";
	/**
	 * Key names under which settings are stored in the edpInfo table.
	 */
	String DEFAULT_SERVER_PORT = "defaultServerPort";
	String DB_CACHE_CONF_LOCATION = "cacheXmlHttpConfLocation";
	String LOCAL_DB_CACHE_CONF_LOCATION = "localCacheXmlConfLocation";
	String HTTP_SERVER_ADDRESS = "httpServerAddress";
	String HTTP_SERVER_PORT = "httpServerPort";
	/**
	 * The key text is "heartbeatTime", not the constant's name.
	 */
	String MANAGEMENT_HEARTBEAT = "heartbeatTime";
}
