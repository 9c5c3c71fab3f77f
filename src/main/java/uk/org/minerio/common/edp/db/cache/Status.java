/*
 * Read-only view of one status node in the cache, exposing statusId, description and order through
 * CachedDBObject's typed field readers.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

public class Status extends CachedDBObject {

    public Status(TreeCache treeCache, Fqn fqn) {
        super(treeCache, fqn);
    }

    public int getStatusId() {
        return getFieldAsInt("statusId");
    }

    public String getDescription() {
        return getFieldAsString("description");
    }

    public int getOrder() {
        return getFieldAsInt("order");
    }
}
