package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * An AlarmSource object that can be stored in the tree cache.
 * 
 * This has get<field> methods for the fields of the AlarmSource table.
 * 
 */
public class AlarmSource extends CachedDBObject {
	public AlarmSource(TreeCache treeCache, Fqn fqn) {
		super(treeCache, fqn);
	}

	public int getAlarmSourceId() {
		return getFieldAsInt("alarmSourceId");
	}
	
	public String getDescription() {
		return getFieldAsString("description");
	}
	
	public String getIpAddress() {
		return getFieldAsString("ipAddress");
	}
	
	/**
	 * An absent port reads as 0 and an absent address as "", so check them before connecting.
	 */
	public int getPort() {
		return getFieldAsInt("port");
	}
}
