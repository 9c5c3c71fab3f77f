/*
 * Read-only view of one priority node in the cache, reading the priorityId, description and order
 * fields through CachedDBObject's typed accessors.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

public class Priority extends CachedDBObject {

    public Priority(TreeCache treeCache, Fqn fqn) {
        super(treeCache, fqn);
    }

    public int getPriorityId() {
        return getFieldAsInt("priorityId");
    }

    public String getDescription() {
        return getFieldAsString("description");
    }

    public int getOrder() {
        return getFieldAsInt("order");
    }
}
