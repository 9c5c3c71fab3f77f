/*
 * Manages reason rows kept as child nodes of "reason" in a shared TreeCache, each named by its
 * reason id. The constructor wires CachedDBTable with that root, the reason validator and
 * converter, and a factory producing Reason views of existing nodes. Removes and updates by map
 * validate, build the path from reasonId, then delete that node or overwrite its data with a typed
 * map.
 */
package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.maps.converters.ReasonConverter;
import uk.org.minerio.common.edp.maps.validators.ReasonValidator;

class MutableReasonTable extends CachedDBTable<Reason> {

    private static final Fqn FQN_TABLE_ROOT =
        Fqn.fromString("reason");

    public MutableReasonTable(final TreeCache treeCache) {
        super(treeCache,
            FQN_TABLE_ROOT,
            ReasonValidator.getInstance(),
            ReasonConverter.getInstance(),
            new F<Fqn, Reason>() {
                @Override
                @Nullable
                public Reason f(Fqn fqn) {
                    // Gives null when there is no node at the path.
                    return treeCache.exists(fqn) ?
                        new Reason(treeCache, fqn) : null;
                }
            }
        );
    }

    @Override
    public void clear() {
        _clear();
    }

    @Override
    public void remove(int index) {
        try {
            _remove(getFqnList().get(index));
        } catch (IndexOutOfBoundsException ex) {
            // out of range: nothing to remove
        }
    }

    @Override
    public void remove(Map<String, String> map) {
        validateMap(map);
        // Validation runs before the path is built from the map.
        _remove(getFqn(map));
    }

    @Override
    public void update(Map<String, String> map) {
        validateMap(map);
        Fqn fqn = getFqn(map);
        // A reason that is not in the cache stays absent; no node is added.
        if (getTreeCache().exists(fqn)) update(fqn, map);
    }

    @Override
    public Fqn getFqn(Map<String, String> map) {
        return Fqn.fromString(
            "reason/" + map.get("reasonId")
        );
    }

    @Override
    public void update(Fqn fqn, Map<String, String> map) {
        Map mapObj = getMapConvertor().convertToTypedMap(map);
        if (mapObj == null) throw new IllegalStateException();
        try {
            getTreeCache().put(fqn, mapObj);
        } catch (CacheException ex) {
            throw new RuntimeException(ex);
        }
    }
}
