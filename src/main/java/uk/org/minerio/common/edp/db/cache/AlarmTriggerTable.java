package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.AlarmTriggerConvertor;
import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.validators.AlarmTriggerValidator;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

/**
 * Represents an AlarmTrigger table container. AlarmTriggerTable supports listeners to detect 
 * changes to its contents which implement the CachedDBTableListener interface.
 * See CachedDBTable for further details of how listeners are notified of changes. The 
 * AlarmTriggerTable root fqn is "alarmTrigger". 
 * */
class AlarmTriggerTable extends CachedDBTable<AlarmTrigger> {
	
	/**
	 * Row Fqns are children of this root, so a trigger keyed K lives at "alarmTrigger/K".
	 */
	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("alarmTrigger");
	
	/**
	 * Create a new AlarmTriggerTable.
	 * @param treeCache A TreeCache reference (cannot be null).
	 * @throws NullPointerException If the treeCache param is null. 
	 * */
	public AlarmTriggerTable(TreeCache treeCache) {
		// The superclass constructor reads the existing children of getRootFqn, which here returns
		// a static constant, so it is already usable during construction.
		super(treeCache);
	}
	
	
	/**
	 * @see uk.org.minerio.common.edp.db.cache.CachedDBTable#get(org.jboss.cache.Fqn)
	 * */
	@Override
	public AlarmTrigger get(Fqn fqn) {
		AlarmTrigger retAlarmTrigger = null;
		// Each call builds a new AlarmTrigger over the given Fqn and never returns null, even when
		// no node exists at that Fqn in the cache.
		retAlarmTrigger = new AlarmTrigger(getTreeCache(), fqn);
		return retAlarmTrigger;
	}

	
	/* (non-Javadoc)
	 * @see uk.org.minerio.common.edp.db.cache.CachedDBTable#getRootFqn()
	 */
	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	}

	
	/* (non-Javadoc)
	 * @see uk.org.minerio.common.edp.db.cache.CachedDBTable#getMapConvertor()
	 */
	@Override
	protected MapConvertor getMapConvertor() {
		// The convertor and validator are shared instances from getInstance, not one per table.
		return AlarmTriggerConvertor.getInstance();
	}
	
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.common.edp.db.cache.CachedDBTable#getMapValidator()
	 */
	@Override
	protected MapValidator getMapValidator() {
		return AlarmTriggerValidator.getInstance();
	}
}
