/*
 * Keeps user rows as child nodes of "user" in a shared TreeCache, named by user id. CachedDBTable
 * is given that root, the user validator and converter, and a factory for User views of existing
 * nodes. Map-driven removes and updates validate the map and derive user/<userId> as the path.
 * Updates then put the converted typed map at that path.
 */
package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.maps.converters.UserConverter;
import uk.org.minerio.common.edp.maps.validators.UserValidator;

class MutableUserTable extends CachedDBTable<User> {

    private static final Fqn FQN_TABLE_ROOT =
        Fqn.fromString("user");

    public MutableUserTable(final TreeCache treeCache) {
        super(treeCache,
            FQN_TABLE_ROOT,
            UserValidator.getInstance(),
            UserConverter.getInstance(),
            new F<Fqn, User>() {
                @Override
                @Nullable
                public User f(Fqn fqn) {
                    // Null when the user node does not exist.
                    return treeCache.exists(fqn) ?
                        new User(treeCache, fqn) : null;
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
        // The path comes from the validated map's userId.
        _remove(getFqn(map));
    }

    @Override
    public void update(Map<String, String> map) {
        validateMap(map);
        Fqn fqn = getFqn(map);
        // Missing users are skipped silently; update never adds one.
        if (getTreeCache().exists(fqn)) update(fqn, map);
    }

    @Override
    public Fqn getFqn(Map<String, String> map) {
        return Fqn.fromString(
            "user/" + map.get("userId")
        );
    }

    @Override
    public void update(Fqn fqn, Map<String, String> map) {
        Map mapObj = getMapConvertor().convertToTypedMap(map);
        // Fails with IllegalStateException if conversion yields null.
        if (mapObj == null) throw new IllegalStateException();
        try {
            getTreeCache().put(fqn, mapObj);
        } catch (CacheException ex) {
            throw new RuntimeException(ex);
        }
    }
}
