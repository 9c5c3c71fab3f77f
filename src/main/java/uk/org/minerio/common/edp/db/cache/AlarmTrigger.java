package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * An AlarmTrigger object that can be stored in the tree cache.
 * 
 * This has get<field> methods for the fields of the AlarmTrigger table.
 * 
 * The constructor is package-private, so only classes in this package can
 * create an AlarmTrigger.
 */
public class AlarmTrigger extends CachedDBObject {

	/**
	 * The constructor is package-private, so outside code gets AlarmTrigger objects only from this
	 * package.
	 */
	AlarmTrigger(TreeCache treeCache, Fqn fqn) {
		super(treeCache, fqn);
	}

	public int getAlarmTriggerId() { return getFieldAsInt("alarmTriggerId"); }
	public String getDescription() { return getFieldAsString("description"); }
	public String getEventKey() { return getFieldAsString("eventKey"); }
	public String getEventValue() { return getFieldAsString("eventValue"); }
	/**
	 * This reads the field named "order"; an absent value gives 0.
	 */
	public int getOrder() { return getFieldAsInt("order"); }
}
