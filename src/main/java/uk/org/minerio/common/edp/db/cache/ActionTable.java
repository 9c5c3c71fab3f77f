/*
 * Exposes the "action" subtree of a JBoss TreeCache as a table of Action records. It gives the
 * base CachedDBTable its root node, map convertor and validator.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.ActionConvertor;
import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.validators.ActionValidator;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

class ActionTable extends CachedDBTable<Action> {
	private static final Fqn FQN_TABLE_ROOT = Fqn
			.fromString("action");

	public ActionTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public Action get(Fqn fqn) {
		Action retAction = null;
		// Each call wraps the cache and node name in a new Action; nothing here checks that the
		// node exists.
		retAction = new Action(getTreeCache(), fqn);
		return retAction;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	}

	@Override
	protected MapConvertor getMapConvertor() {
		return ActionConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return ActionValidator.getInstance();
	}

}
