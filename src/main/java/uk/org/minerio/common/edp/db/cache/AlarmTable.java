/*
 * Exposes the "alarm" subtree of a TreeCache as Alarm records. It supplies CachedDBTable with the
 * root node, map convertor and validator for alarms.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.AlarmConvertor;
import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.validators.AlarmValidator;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

class AlarmTable extends CachedDBTable<Alarm> {
	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("alarm");

	public AlarmTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public Alarm get(Fqn fqn) {
		Alarm retAlarm = null;
		// A new Alarm view over the cache node is made on every call; existence is not checked
		// here.
		retAlarm = new Alarm(getTreeCache(), fqn);
		return retAlarm;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	}

	@Override
	protected MapConvertor getMapConvertor() {
		return AlarmConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return AlarmValidator.getInstance();
	}

}
