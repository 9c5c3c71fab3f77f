package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * A POJO class for an action stored in the tree cache.
 *
 */
public class Action extends CachedDBObject {

	/**
	 * Creates a new POJO Action
	 * 
	 * @param treeCache
	 * @param fqn
	 */
	public Action(TreeCache treeCache, Fqn fqn) {
		super(treeCache, fqn);
	}

	/**
	 * @return The action ID for this action.
	 */
	public int getActionId() {
		// A missing actionId field reads as 0.
		return getFieldAsInt("actionId");
	}

	/**
	 * @return The description of the action.
	 */
	public String getDescription() {
		// A missing description reads as an empty string.
		return getFieldAsString("description");
	}
}
