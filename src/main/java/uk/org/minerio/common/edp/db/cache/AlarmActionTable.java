/*
 * Exposes the "alarmAction" subtree of a TreeCache as AlarmAction records. It plugs the matching
 * convertor and validator into CachedDBTable and adds a lookup by alarm session.
 */
package uk.org.minerio.common.edp.db.cache;

import java.util.ArrayList;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.AlarmActionConvertor;
import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.validators.AlarmActionValidator;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

class AlarmActionTable extends CachedDBTable<AlarmAction> {
	private static final Fqn FQN_TABLE_ROOT = Fqn
			.fromString("alarmAction");

	public AlarmActionTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public AlarmAction get(Fqn fqn) {
		AlarmAction retAlarmAction = null;
		retAlarmAction = new AlarmAction(getTreeCache(), fqn);
		return retAlarmAction;
	}

	/**
	 * Scans every node from getFqnList and keeps those whose alarm session id equals sessionId, so
	 * the cost grows with the table. A null sessionId matches nothing, because equals(null) is
	 * false. A record whose read throws CacheException is skipped. When nothing matches, the
	 * result is an empty list.
	 */
	public ArrayList<AlarmAction> getAlarmActionsForSession(String sessionId) {
		ArrayList<AlarmAction> actions = new ArrayList<AlarmAction>();

		for (Fqn fqn : getFqnList()) {
			AlarmAction action = get(fqn);
			if (action != null) {
				try {
					String actionSessionId = action.getAlarmSessionId();
					if (actionSessionId != null
							&& actionSessionId.equals(sessionId)) {
						actions.add(action);
					}
				} catch (CacheException ex) {
					// do nothing
				}
			}
		}

		return actions;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	}

	@Override
	protected MapConvertor getMapConvertor() {
		return AlarmActionConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return AlarmActionValidator.getInstance();
	}
}
