/*
 * Callback interface through which a table reports each added, changed or deleted row by its key,
 * called on the table's notification thread.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;

public interface CachedDBTableListener {

    void rowAdded(CachedDBTable list, Fqn addedFqn);

    void rowChanged(CachedDBTable list, Fqn changedFqn);

    void rowDeleted(CachedDBTable list, Fqn deletedFqn);
}
