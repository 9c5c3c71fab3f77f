/*
 * Exposes the "alarmSession" subtree of a TreeCache as AlarmSession records. It gives
 * CachedDBTable the root node, convertor and validator that it uses for every session entry.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.AlarmSessionConvertor;
import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.validators.AlarmSessionValidator;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

class AlarmSessionTable extends CachedDBTable<AlarmSession> {
	private static final Fqn FQN_TABLE_ROOT = Fqn
			.fromString("alarmSession");

	public AlarmSessionTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public AlarmSession get(Fqn fqn) {
		AlarmSession retAlarmSession = null;
		// Builds a new AlarmSession on each call from the cache and node name; the node is not
		// checked for existence.
		retAlarmSession = new AlarmSession(getTreeCache(), fqn);
		return retAlarmSession;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	};

	@Override
	protected MapConvertor getMapConvertor() {
		return AlarmSessionConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return AlarmSessionValidator.getInstance();
	}

}
