/*
 * Keeps the alarm source params rows as child nodes of "alarmSourceParams" in a shared TreeCache,
 * one node per alarm source id. CachedDBTable receives that root, the validator, the converter and
 * a factory for row views. The overrides here map string maps to node paths and write converted
 * values back. Map-based removes and updates validate first, then build the path.
 */
package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.maps.converters.AlarmSourceParamsConverter;
import uk.org.minerio.common.edp.maps.validators.AlarmSourceParamsValidator;

class MutableAlarmSourceParamsTable extends CachedDBTable<AlarmSourceParams> {

    public MutableAlarmSourceParamsTable(final TreeCache treeCache) {
        super(treeCache,
            Fqn.fromString("alarmSourceParams"),
            AlarmSourceParamsValidator.getInstance(),
            AlarmSourceParamsConverter.getInstance(),
            new F<Fqn, AlarmSourceParams>() {
                @Override
                @Nullable
                public AlarmSourceParams f(Fqn fqn) {
                    // Null when the node is absent, so callers never get a view over a missing
                    // row.
                    return treeCache.exists(fqn) ?
                        new AlarmSourceParams(treeCache, fqn) : null;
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
            // A negative or too-large index removes nothing.
            _remove(getFqnList().get(index));
        } catch (IndexOutOfBoundsException ex) {
            // out of range: nothing to remove
        }
    }

    @Override
    public void remove(Map<String, String> map) {
        validateMap(map);
        _remove(getFqn(map));
    }

    @Override
    public void update(Map<String, String> map) {
        validateMap(map);
        Fqn fqn = getFqn(map);
        // Updates only rows that already exist; a map for an unknown id is ignored.
        if (getTreeCache().exists(fqn)) update(fqn, map);
    }

    @Override
    public Fqn getFqn(Map<String, String> map) {
        // Keyed by alarm source id, so {alarmSourceId=5} gives alarmSourceParams/5.
        return Fqn.fromString(
            "alarmSourceParams/" + map.get("alarmSourceId")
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
