/*
 * Writable table over the children of the "alarmAction" node, where each row is an AlarmAction.
 * Writes validate a string map, key it by its "alarmActionId" entry, convert it to typed values
 * and put it in the cache. Row list changes follow through the base table's cache events. The
 * table can also pick out the rows that belong to one alarm session.
 */
package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.ArrayList;
import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.maps.converters.AlarmActionConverter;
import uk.org.minerio.common.edp.maps.validators.AlarmActionValidator;

class MutableAlarmActionTable extends CachedDBTable<AlarmAction>
{

	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("alarmAction");

    public MutableAlarmActionTable(final TreeCache treeCache)
    {
        super(treeCache, FQN_TABLE_ROOT, AlarmActionValidator.getInstance(), AlarmActionConverter.getInstance(), new F<Fqn, AlarmAction>()
        {
            @Override
            @Nullable
            public AlarmAction f(final Fqn fqn)
            {
                // Null once the node is gone, so base get and toArray skip such rows.
                return treeCache.exists(fqn) ? new AlarmAction(treeCache, fqn) : null;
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
            // An index outside the list is silently ignored.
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
        // Only existing rows are overwritten; new rows go through add.
        if (getTreeCache().exists(fqn)) {
            update(fqn, map);
        }
    }

    @Override
    public Fqn getFqn(final Map<String, String> map)
    {
        // An alarmActionId of "5" gives alarmAction/5; a missing entry gives alarmAction/null.
        return Fqn.fromString("alarmAction/" + map.get("alarmActionId"));
    }

    @Override
    public void update(final Fqn fqn, final Map<String, String> map)
    {
        final Map typedMap = getMapConvertor().convertToTypedMap(map);
        // A null typed map fails with IllegalStateException before anything is written.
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

    /**
     * Scans every listed row in table order and returns the matches in that order. Rows whose node
     * has vanished are skipped, and so are rows with a null session id. A null sessionId argument
     * matches nothing, so it gives an empty list.
     */
    public ArrayList<AlarmAction> getAlarmActionsForSession(final String sessionId)
    {
        final ArrayList<AlarmAction> alist = new ArrayList<AlarmAction>();
        AlarmAction a = null;
        // iterate table looking for alarm actions that match session 
        for (final Fqn key : getFqnList()) {
            a = this.get(key);	// get(key) is in CachedDBTable
            if (a != null) {
                final String s = a.getAlarmSessionId();
                if (s != null && s.equals(sessionId)) {
                    // have match 
                    alist.add(a);
                }
            }
        }

        return alist;
    }

}
