package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * An AlarmSession object that can be stored in the tree cache.
 * 
 * This has get<field> methods for the fields of the AlarmSession table.
 * 
 */
public class AlarmSession extends CachedDBObject {
	public AlarmSession(TreeCache treeCache, Fqn fqn) {
		super(treeCache, fqn);
	}

	public String getAlarmSessionId() { return getFieldAsString("alarmSessionId"); }
	public int getStatusId() { return getFieldAsInt("statusId"); }
	public String getUserSessionId() { return getFieldAsString("userSessionId"); }
	/**
	 * An absent time field reads as 0, which looks the same as a stored 0. The same holds for the
	 * id fields.
	 */
	public long getCreateTime() { return getFieldAsLong("createTime"); }
	public long getCloseTime() { return getFieldAsLong("closeTime"); }
	public long getTotalTime() { return getFieldAsLong("totalTime"); }
	public int getReasonId() { return getFieldAsInt("reasonId"); }
	public int getAlarmNoteId() { return getFieldAsInt("alarmNoteId"); }
}
