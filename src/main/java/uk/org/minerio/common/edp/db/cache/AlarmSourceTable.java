/*
 * Exposes the "alarmSource" subtree of a TreeCache as AlarmSource records. It gives CachedDBTable
 * the root node, convertor and validator for alarm sources.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.AlarmSourceConvertor;
import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.validators.AlarmSourceValidator;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

class AlarmSourceTable extends CachedDBTable<AlarmSource> {
	private static final Fqn FQN_TABLE_ROOT = Fqn
			.fromString("alarmSource");

	public AlarmSourceTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public AlarmSource get(Fqn fqn) {
		AlarmSource retAlarmSource = null;
		// Each lookup creates a new AlarmSource bound to the cache and the node name, without
		// checking that the node exists.
		retAlarmSource = new AlarmSource(getTreeCache(), fqn);
		return retAlarmSource;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	}

	@Override
	protected MapConvertor getMapConvertor() {
		return AlarmSourceConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return AlarmSourceValidator.getInstance();
	}

}
