package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * An AlarmNote object that can be stored in the tree cache.
 * 
 * This has get<field> methods for the fields of the AlarmNote table.
 *
 */
public class AlarmNote extends CachedDBObject {
	public AlarmNote(TreeCache treeCache, Fqn fqn) {
		super(treeCache, fqn);
	}

	/**
	 * An absent field reads as 0 or "" rather than null.
	 */
	public int getAlarmNoteId() { return getFieldAsInt("alarmNoteId"); }
	public String getNote() { return getFieldAsString("note"); }
}
