/*
 * Writable table over the children of the "action" node, where each row is an Action. Each write
 * validates a string map, derives its key from the "actionId" entry, converts the map to typed
 * values and puts it in the cache. The row list then follows through the cache events that the
 * base table handles.
 */
package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.maps.converters.ActionConverter;
import uk.org.minerio.common.edp.maps.validators.ActionValidator;

class MutableActionTable extends CachedDBTable<Action>
{

    public MutableActionTable(final TreeCache treeCache)
    {
        super(treeCache, Fqn.fromString("action"), ActionValidator.getInstance(), ActionConverter.getInstance(), new F<Fqn, Action>()
        {
            @Override
            @Nullable
            public Action f(final Fqn fqn)
            {
                // Null once the node is gone, so base get and toArray skip the row.
                return treeCache.exists(fqn) ? new Action(treeCache, fqn) : null;
            }
        });

    }

    @Override
    public void clear()
    {
        _clear();
    }

    @Override
    public void remove(final int actionIndex)
    {
        try {
            // An index outside the list is ignored rather than reported.
            _remove(getFqnList().get(actionIndex));
        }
        catch (IndexOutOfBoundsException e) {
            // do nothing
        }
    }

    @Override
    public void remove(final Map<String, String> map)
    {
        validateMap(map);
        final Fqn fqn = getFqn(map);
        _remove(fqn);
    }

    @Override
    public void update(final Map<String, String> map)
    {
        validateMap(map);
        final Fqn fqn = getFqn(map);
        // Only existing rows are overwritten; add is the way to create one.
        if (getTreeCache().exists(fqn)) {
            update(fqn, map);
        }
    }

    @Override
    public Fqn getFqn(final Map<String, String> map)
    {
        // The key is built from text, so an actionId of "42" gives action/42, and a map without
        // the entry gives action/null.
        return Fqn.fromString("action/" + map.get("actionId"));
    }

    @Override
    public void update(final Fqn fqn, final Map<String, String> map)
    {
        final Map typedMap = getMapConvertor().convertToTypedMap(map);
        // A converter that returns null makes the write fail with IllegalStateException, and
        // nothing reaches the cache.
        if (typedMap == null) {
            throw new IllegalStateException();
        }

        try {
            getTreeCache().put(fqn, typedMap);
        }
        catch (CacheException ex) {
            throw new RuntimeException(ex);
        }
    }
}
