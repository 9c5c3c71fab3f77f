/*
 * Writable table over the children of the "alarmNote" node, where each row is an AlarmNote. Each
 * change is a string map that is validated, keyed by its "alarmNoteId" entry, converted to typed
 * values and put into the cache. The row list then catches up through the base table's event
 * handling.
 */
package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.maps.converters.AlarmNoteConverter;
import uk.org.minerio.common.edp.maps.validators.AlarmNoteValidator;

class MutableAlarmNoteTable extends CachedDBTable<AlarmNote>
{

    public MutableAlarmNoteTable(final TreeCache treeCache)
    {
        super(treeCache, Fqn.fromString("alarmNote"), AlarmNoteValidator.getInstance(), AlarmNoteConverter.getInstance(), new F<Fqn, AlarmNote>()
        {
            @Override
            @Nullable
            public AlarmNote f(final Fqn fqn)
            {
                // Null once the node is gone, so base get and toArray skip the row.
                return treeCache.exists(fqn) ? new AlarmNote(treeCache, fqn) : null;
            }
        });
    }

    @Override
    public void clear()
    {
        _clear();
    }

    @Override
    public void remove(final int alarmNoteIndex)
    {
        try {
            // An out-of-range index is ignored rather than thrown.
            _remove(getFqnList().get(alarmNoteIndex));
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
        // Only existing notes are overwritten; add creates new ones.
        if (getTreeCache().exists(fqn)) {
            update(fqn, map);
        }
    }

    @Override
    public Fqn getFqn(final Map<String, String> map)
    {
        // An alarmNoteId of "9" gives alarmNote/9; a missing entry gives alarmNote/null.
        return Fqn.fromString("alarmNote/" + map.get("alarmNoteId"));
    }

    @Override
    public void update(final Fqn fqn, final Map<String, String> map)
    {
        final Map typedMap = getMapConvertor().convertToTypedMap(map);
        // A converter result of null fails with IllegalStateException, and the cache stays
        // unchanged.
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
