package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * An AlarmAction object that can be stored in the tree cache.
 * 
 * This has get<field> methods for the fields of the AlarmAction table.
 * 
 */
public class AlarmAction extends CachedDBObject {
	public AlarmAction(TreeCache treeCache, Fqn fqn) {
		super(treeCache, fqn);
	}

	/**
	 * Each getter reads the named field of this object's node. Absent ints and longs read as 0 and
	 * absent strings as "", which looks the same as stored zeros or empty strings.
	 */
	public int getAlarmActionId() { return getFieldAsInt("alarmActionId"); }
	public int getActionId() { return getFieldAsInt("actionId"); }
	public String getAlarmSessionId() { return getFieldAsString("alarmSessionId"); }
	public long getTime() { return getFieldAsLong("time"); }
	public int getAlarmId() { return getFieldAsInt("alarmId"); }
	public int getNoteId() { return getFieldAsInt("noteId"); }
	public int getReasonId() { return getFieldAsInt("reasonId"); }
	public String getUserSessionId() { return getFieldAsString("userSessionId"); }
}
