/*
 * Read-only view of one reason node, reading reasonId, tla and description from the cache by field
 * name.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

public class Reason extends CachedDBObject {

    public Reason(TreeCache treeCache, Fqn fqn) {
        super(treeCache, fqn);
    }

    public int getReasonId() {
        return getFieldAsInt("reasonId");
    }

    public String getTla() {
        return getFieldAsString("tla");
    }

    public String getDescription() {
        return getFieldAsString("description");
    }

    @Override
    public String toString() {
        // Joins tla and description, so "ABC" and "Late" give "ABC - Late".
        String retStr = getTla() + " - " + getDescription();
        return retStr;
    }
}
