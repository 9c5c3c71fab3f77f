package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * An AlarmSourceParams object that can be stored in the tree cache.
 * 
 * This has get<field> methods for the fields of the AlarmSourceParams table.
 * 
 */
public class AlarmSourceParams extends CachedDBObject {
	public AlarmSourceParams(TreeCache treeCache, Fqn fqn) {
		super(treeCache, fqn);
	}

	public int getAlarmSourceId() {
		return getFieldAsInt("alarmSourceId");
	}
	
	/**
	 * An absent key or value reads as an empty string, never null.
	 */
	public String getKey() {
		return getFieldAsString("key");
	}
	
	public String getValue() {
		return getFieldAsString("value");
	}
}
