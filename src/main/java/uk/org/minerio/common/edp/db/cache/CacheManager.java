package uk.org.minerio.common.edp.db.cache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jboss.cache.PropertyConfigurator;
import org.jboss.cache.TreeCache;

/**
 * The CacheManager is a class which acts as an interface to a 
 * downloaded cluster. 
 * 
 *
 */
@SuppressWarnings("rawtypes")
public class CacheManager {
	private static final String DEFAULT_CACHE_CONFIGURATION = "/META-INF/replSync-service.xml";

	/**
	 * This method allows us to create a cache on the fly each time the
	 * InputStream refers to a file.
	 * 
	 * @param is
	 * @return A new cache manager, or null if the stream is null
	 * @throws Exception
	 */
    public static CacheManager getCacheManager(InputStream is) throws Exception {
    	// A null stream gives a null manager rather than an exception.
    	CacheManager retCacheManager = null;
		if (is != null) {
			retCacheManager = new CacheManager(is);
		}
		return retCacheManager;
    }

	/**
	 * A convenience method to allow a url pointing towards a file to be used to
	 * configure a cache on the fly.
	 * 
	 * @param strURL
	 *            The URL for the file
	 * @return A new cache manager
	 * @throws Exception
	 */
	public static CacheManager getCacheManagerFromURL(String strURL) throws Exception {
		URL url = new URL(strURL);
		// The cast holds only for http and https URLs; other schemes throw ClassCastException. The
		// constructor closes the stream.
		HttpURLConnection hpcon = (HttpURLConnection) url.openConnection();
		InputStream is = hpcon.getInputStream();
		return getCacheManager(is);
	}

	// Tree cache that we're retrieving data from.
	private TreeCache _treeCache;

	// A map of the tables related to the cluster
	@SuppressWarnings("unchecked")
	private Map<Class, CachedDBTable> _tableMap;
	
	public CacheManager(InputStream is) throws Exception {
		this(is, null);
	}
	
	/**
	 * The order matters here. The configuration is applied first, then in-memory state fetching is
	 * turned on, and a non-null cluster name overrides the configured one. All of this happens
	 * before startService, because the settings must be in place when the cache joins the cluster.
	 */
	public CacheManager(InputStream is, String clusterName) throws Exception {
		PropertyConfigurator configurator = new PropertyConfigurator();
		TreeCache cache = new TreeCache();

		// The stream is read here. It is closed only after the cache has started, and stays open
		// if any step before that throws.
		configurator.configure(cache, is);

		cache.setFetchInMemoryState(true);

		if (clusterName != null) {
			cache.setClusterName(clusterName);
		}
		cache.startService();
		cache.block();

		this.setTreeCache(cache);
		
		// We've finished with the stream - this does not close the tree cache.
		if (is != null) {
			is.close();
		}
	}
	
    /**
     * Returns a table containing all of the data of the given class.
     * 
     * @param objectClass
     * @return A CachedDBTable containing the data or null if there is no
     * table for the given class.
     */
    public <T extends CachedDBObject> CachedDBTable<T> getTableFor(Class<T> objectClass) {
		// Tables are created lazily and kept per class, so repeated calls return the same table
		// instance.
		CachedDBTable<T> retTable = (CachedDBTable<T>) getTableMap().get(objectClass); 
        
        if (retTable == null) {
        	retTable = createTableFor(objectClass);
        	// Classes without a table are not stored, so each call for them tries again and
        	// returns null.
        	if (retTable != null) {
        		getTableMap().put(objectClass, retTable);
        	}
        }
        
        return retTable;
    }

    /**
     * Stops the tree cache, destroys all tables created by this manager and
     * clears them from the manager.
     */
    public void destroy() {
    	// The cache is stopped before the tables are destroyed. Clearing the map means a later
    	// getTableFor builds new tables.
    	_treeCache.stop();
		Collection<CachedDBTable> tables = getTableMap().values();
		for (CachedDBTable table: tables) {
    		table.destroy();
    	}
		getTableMap().clear();
    }

    /**
	 * @return The cluster name for this tree cache manager.
     */
    public String getClusterName() {
    	return _treeCache.getClusterName();
    }

    /**
     * Creates the table for the given object class.
     * 
     * @param objectClass
     * @return The new table, or null if the class has no table.
     */
    private CachedDBTable createTableFor(Class objectClass) {
    	CachedDBTable retTable = null;
    	// Matching uses equals on the class, so a subclass of any of these types gets no table.
    	if (objectClass.equals(Alarm.class)) {
    		retTable = new MutableAlarmTable(_treeCache);
    	} else if (objectClass.equals(AlarmNote.class)) {
    		retTable = new MutableAlarmNoteTable(_treeCache);
    	} else if (objectClass.equals(AlarmSession.class)) {
    		retTable = new MutableAlarmSessionTable(_treeCache);
    	} else if (objectClass.equals(AlarmSource.class)) {
    		retTable = new MutableAlarmSourceTable(_treeCache);
    	} else if (objectClass.equals(AlarmTrigger.class)) {
    		retTable = new MutableAlarmTriggerTable(_treeCache);
    	} else if (objectClass.equals(Reason.class)) {
    		retTable = new MutableReasonTable(_treeCache);
    	} else if (objectClass.equals(Status.class)) {
    		retTable = new MutableStatusTable(_treeCache);
    	} else if (objectClass.equals(User.class)) {
    		retTable = new MutableUserTable(_treeCache);
    	} else if (objectClass.equals(UserSession.class)) {
    		retTable = new MutableUserSessionTable(_treeCache);
    	} else if (objectClass.equals(Action.class)) {
    		retTable = new MutableActionTable(_treeCache);
    	} else if (objectClass.equals(AlarmAction.class)) {
    		retTable = new MutableAlarmActionTable(_treeCache);
    	} else if (objectClass.equals(AlarmSourceParams.class)) {
    		retTable = new MutableAlarmSourceParamsTable(_treeCache);
    	} else if (objectClass.equals(Priority.class)) {
    		retTable = new MutablePriorityTable(_treeCache);
    	} else if (objectClass.equals(Member.class)) {
    		retTable = new MemberTable(_treeCache);
    	} 
    	return retTable;
    }

	@SuppressWarnings("unchecked")
	private Map<Class, CachedDBTable> getTableMap() {
		// The map is created on first use, so the constructor never sets it.
		if (_tableMap == null) {
			_tableMap = new HashMap<Class, CachedDBTable>();
		}
		return _tableMap;
	}

	private TreeCache getTreeCache() {
		return _treeCache;
	}

	private void setTreeCache(TreeCache treeCache) {
		_treeCache = treeCache;
	}
}
