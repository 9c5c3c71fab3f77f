/*
 * Writable table over the children of the "alarmSession" node, where each row is an AlarmSession.
 * Changes arrive as string maps; each one is validated, keyed by its "alarmSessionId" entry,
 * converted to typed values and put into the cache. The base table then updates its row list from
 * the resulting cache events.
 */
package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.maps.converters.AlarmSessionConverter;
import uk.org.minerio.common.edp.maps.validators.AlarmSessionValidator;

class MutableAlarmSessionTable extends CachedDBTable<AlarmSession>
{

	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("alarmSession");

    public MutableAlarmSessionTable(final TreeCache treeCache)
    {
        super(treeCache, FQN_TABLE_ROOT, AlarmSessionValidator.getInstance(), AlarmSessionConverter.getInstance(), new F<Fqn, AlarmSession>()
        {
            @Override
            @Nullable
            public AlarmSession f(final Fqn fqn)
            {
                // Null once the node is gone, so base get and toArray skip the row.
                return treeCache.exists(fqn) ? new AlarmSession(treeCache, fqn) : null;
            }
        });

    }

    @Override
    public void clear()
    {
        _clear();
    }

    @Override
    public void remove(final int alarmSessionIndex)
    {
        try {
            // An index outside the list is ignored; an index inside it removes that row's node
            // from the cache.
            _remove(getFqnList().get(alarmSessionIndex));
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
        // Only sessions that already exist are overwritten; add is the path for new ones.
        if (getTreeCache().exists(fqn)) {
            update(fqn, map);
        }
    }

    @Override
    public Fqn getFqn(final Map<String, String> map)
    {
        // An alarmSessionId of "3" gives alarmSession/3; a map without it gives alarmSession/null.
        return Fqn.fromString("alarmSession/" + map.get("alarmSessionId"));
    }

    @Override
    public void update(final Fqn fqn, final Map<String, String> map)
    {
        final Map typedMap = getMapConvertor().convertToTypedMap(map);
        // A null conversion result fails with IllegalStateException before the cache is touched.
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
