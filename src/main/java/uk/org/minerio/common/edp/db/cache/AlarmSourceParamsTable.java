/*
 * Exposes the "alarmSourceParams" subtree of a TreeCache as AlarmSourceParams records. It provides
 * CachedDBTable with the root node, map convertor and validator for these parameter sets.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.AlarmSourceParamsConvertor;
import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.validators.AlarmSourceParamsValidator;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

class AlarmSourceParamsTable extends CachedDBTable<AlarmSourceParams> {
	private static final Fqn FQN_TABLE_ROOT = Fqn
			.fromString("alarmSourceParams");

	public AlarmSourceParamsTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public AlarmSourceParams get(Fqn fqn) {
		AlarmSourceParams retAlarmSourceParams = null;
		// Wraps the shared cache and the given node in a new AlarmSourceParams; two calls with one
		// node give two separate objects.
		retAlarmSourceParams = new AlarmSourceParams(getTreeCache(), fqn);
		return retAlarmSourceParams;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	}


	@Override
	protected MapConvertor getMapConvertor() {
		return AlarmSourceParamsConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return AlarmSourceParamsValidator.getInstance();
	}

}
