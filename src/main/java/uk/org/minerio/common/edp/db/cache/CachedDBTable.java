/*
 * Mirrors the child nodes under one root node of a JBoss TreeCache as an ordered list of keys, and
 * builds a row object from each key with the function it is given. It also tells registered
 * listeners when rows are added, changed or deleted. At construction it attaches a cache listener
 * and fills the list from the root's current children. After that, cache events under the root
 * become tasks on one worker thread, which update the list and then call the listeners, in the
 * order the events arrived. Subclasses decide how a map becomes a key and how it is written to the
 * cache, and the list mostly follows through the events that come back.
 */
package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jboss.cache.TreeCacheListener;
import org.jgroups.View;

import uk.org.minerio.common.edp.maps.converters.MapConverter;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

public abstract class CachedDBTable<E extends CachedDBObject> {

    private TreeCache _treeCache;
    /**
     * Row keys in table order; a copy-on-write list, so callers can iterate it while the
     * notification thread adds and removes entries.
     */
    private CopyOnWriteArrayList<Fqn> _list;
    /**
     * Kept in registration order with no duplicates; it is not a concurrent set, so the
     * notification tasks retry when it changes under them.
     */
    private Set<CachedDBTableListener> _listeners;
    /**
     * Single worker thread, created when first needed, that runs every row notification in the
     * order the cache events were queued.
     */
    private ExecutorService _executorService;
    private Logger _log;

    private ListHandler _listHandler = null;
    private final Fqn rootFqn;

    private final MapValidator mapValidator;
    private final MapConverter mapConverter;
    /**
     * Turns a row key into a row object; the mutable tables' functions return null once the node
     * is gone, so callers of get must expect null.
     */
    private final F<Fqn, E> get;

    public CachedDBTable(final TreeCache treeCache, final Fqn rootFqn, final MapValidator mapValidator, final MapConverter mapConverter, final F<Fqn, E> get)
    {
        // rootFqn must be set before setTreeCache runs, because that method reads the root's
        // children to fill the list.
        this.rootFqn = rootFqn;

        this.mapValidator = mapValidator;
        this.mapConverter = mapConverter;
        this.get = get;
        
        setTreeCache(treeCache);

    }

	public void removeAllCachedDBTableListeners()
    {
        if (_listeners != null) {
            _listeners.clear();
        }
    }

    public void destroy()
    {
        // Listeners go first, so a task still running notifies nobody; then the worker is stopped
        // and forgotten, and the cache listener is detached before the cache service is destroyed;
        // the list is emptied last.
        removeAllCachedDBTableListeners();

        if (_executorService != null) {
            getExecutorService().shutdownNow();
            _executorService = null;
        }

        _treeCache.removeTreeCacheListener(getTreeCacheListener());
        _listHandler = null;
        // This stops the TreeCache passed to the constructor itself, not only this table's view of
        // it.
        _treeCache.destroyService();

        getFqnList().clear();
    }

    public void addCachedDBTableListener(final CachedDBTableListener listener)
    {
        if (listener != null && !getListeners().contains(listener)) {
            getListeners().add(listener);
        }
    }

    /**
     * Returns null for an index outside 0 to size()-1, and also for a listed key whose row
     * function yields null.
     */
    public final E get(final int index)
    {
        E retObject = null;
        try {
            retObject = get(getFqnList().get(index));
        } catch (IndexOutOfBoundsException ex) {
            // do nothing
        }
        return retObject;
    }

    /**
     * Gives -1 for a null key or one not listed; matching uses Fqn equality, unlike getFromKey.
     */
    public int indexOf(final Fqn fqn)
    {
        int retInt = -1;
        if (fqn != null) {
            retInt = getFqnList().indexOf(fqn);
        }
        return retInt;
    }

    public final E get(final Fqn fqn)
    {
        return get.f(fqn);
    }

    public void removeCachedDBTableListener(final CachedDBTableListener listener)
    {
        if (listener != null) {
            getListeners().remove(listener);
        }
    }

    /**
     * Matches by string form with a linear scan, so an Integer key 7 finds an entry whose last
     * element is the String "7"; returns the first match, or null if none.
     */
    public E getFromKey(final Object key)
    {
        E retObject = null;
        Fqn fqn = new Fqn(rootFqn, key);
        String searchString = fqn.toString();
        for (int count = 0; count < getFqnList().size(); count++) {
            fqn = getFqnList().get(count);
            if (fqn.toString().equals(searchString)) {
                retObject = get(fqn);
                break;
            }
        }
        return retObject;
    }

    public int size()
    {
        return getFqnList().size();
    }

    /**
     * Writes only when no node exists at the key, so adding an existing row changes nothing. The
     * row joins the list later, after the cache event is handled on the worker thread, so size()
     * may not count it straight after this returns.
     */
    public final void add(final Map<String, String> map)
    {
        validateMap(map);
        final Fqn fqn = getFqn(map);

        if (!_treeCache.exists(fqn)) {
            update(fqn, map);
        }
    }
    
    /**
     * Writes the map to the cache node; add calls it only when the node does not exist yet.
     */
    abstract protected void update(final Fqn fqn, final Map<String, String> map);
    
    /**
     * Derives the row key from a map that has already passed validateMap.
     */
    protected abstract Fqn getFqn(final Map<String, String> map);

    /**
     * clear, update and remove do nothing here, which leaves a table read-only unless a subclass
     * overrides them.
     */
    public void clear()
    {
        // default is do nothing
    }

    public void update(final Map<String, String> map)
    {
        // default is do nothing
    }

    public void remove(final int index)
    {
        // default is do nothing
    }

    public void remove(final Map<String, String> map)
    {
        // default is do nothing
    }

    /**
     * Takes one snapshot of the keys and skips rows whose function returns null, so the result can
     * be shorter than size().
     */
    public Object[] toArray()
    {
        final Object[] fqns = getFqnList().toArray();
        final ArrayList<Object> objs = new ArrayList<Object>();
        E o;
        for (final Object fqn : fqns) {
            o = get((Fqn) fqn);
            if (o != null) {
                objs.add(o);
            }
        }
        return objs.toArray();
    }

    /**
     * Filters the same way as toArray(); the given array is filled and returned if it is large
     * enough, otherwise a new array of its type is made.
     */
    public E[] toArray(final E[] array)
    {
        final Object[] fqns = getFqnList().toArray();
        final ArrayList<E> objs = new ArrayList<E>();
        E o;
        for (final Object fqn : fqns) {
            o = get((Fqn) fqn);
            if (o != null) {
                objs.add(o);
            }
        }
        return objs.toArray(array);
    }

    /**
     * Removes each node from the cache and then its key from the list at once, without waiting for
     * a deletion task; a CacheException stops the loop as a RuntimeException, and earlier rows
     * stay removed.
     */
    protected void _clear()
    {
        // the list iterator is a snapshot, so entries are removed through the list itself
        final Iterator i = getFqnList().iterator();
        Fqn fqn;
        while (i.hasNext()) {
            fqn = (Fqn) i.next();
            try {
                _treeCache.remove(fqn);
            } catch (CacheException ex) {
                throw new RuntimeException(ex);
            }
            getFqnList().remove(fqn);
        }
    }

    protected void _remove(final Fqn fqn)
    {
        // A missing node is skipped; the key leaves the list later, through the nodeRemoved event
        // and a RowDeletedTask.
        if (_treeCache.exists(fqn)) {
            try {
                _treeCache.remove(fqn);
            } catch (CacheException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Created on first call; the live list is returned, so callers that edit it change the table's
     * rows directly.
     */
    public List<Fqn> getFqnList()
    {
        if (_list == null) {
            _list = new CopyOnWriteArrayList<Fqn>();
        }
        return _list;
    }

    protected final Fqn getRootFqn()
    {
        return rootFqn;
    }

    protected TreeCache getTreeCache()
    {
        return _treeCache;
    }

    /**
     * The fire methods only queue work; listeners run later on the single worker thread, never on
     * the caller's thread.
     */
    protected void fireRowAdded(final Fqn fqn)
    {
        getExecutorService().execute(new RowAddedTask(fqn));
    }

    protected void fireRowChanged(final Fqn fqn)
    {
        getExecutorService().execute(new RowChangedTask(fqn));
    }

    protected void fireRowDeleted(final Fqn fqn)
    {
        getExecutorService().execute(new RowDeletedTask(fqn));
    }

    private ExecutorService getExecutorService()
    {
        // Created again on demand, so firing after destroy starts a fresh thread.
        if (_executorService == null) {
            _executorService = Executors.newSingleThreadExecutor();
        }
        return _executorService;
    }

    private Set<CachedDBTableListener> getListeners()
    {
        if (_listeners == null) {
            _listeners = new LinkedHashSet<CachedDBTableListener>();
        }
        return _listeners;
    }

    private ListHandler getTreeCacheListener()
    {
        if (_listHandler == null) {
            _listHandler = new ListHandler();
        }
        return _listHandler;
    }

    private void setTreeCache(final TreeCache treeCache)
    {
        if (treeCache == null) {
            throw new IllegalArgumentException("treeCache param cannot be null");
        }
        _treeCache = treeCache;
        // The listener is attached before the children are read, so nodes created in between are
        // not missed; a node seen both ways is listed here, and its later add task turns into a
        // change.
        _treeCache.addTreeCacheListener(getTreeCacheListener());
        try {
            final Set children = _treeCache.getChildrenNames(rootFqn);
            if (children != null) {
                for (final Object child : children) {
                    getFqnList().add(new Fqn(rootFqn, child));
                }
            }
        } catch (CacheException ex) {
            // If the children cannot be read, the error is logged and the table starts empty,
            // filling only from later events.
            Logger.getLogger(getClass()).error("", ex);
        }
    }

    /**
     * Carries the key that a queued notification is about.
     */
    private abstract class RowNotificationTask implements Runnable
    {

        private Fqn _fqn;

        protected Fqn getFqn()
        {
            return _fqn;
        }

        protected void setFqn(final Fqn fqn)
        {
            _fqn = fqn;
        }
    }

    private class RowAddedTask extends RowNotificationTask
    {

        RowAddedTask(final Fqn fqn)
        {
            setFqn(fqn);
        }

        public void run()
        {
            // An add for a key already listed is reported as a change instead; for example, when a
            // second modification of a new node arrives before the first task has run.
            if (getFqnList().contains(getFqn())) {
                new RowChangedTask(getFqn()).run();
                return;
            }
            // The node may have been removed between the event and this task; in that case nothing
            // is listed or reported.
            if (!_treeCache.exists(getFqn())) {
                return;
            }
            getFqnList().add(getFqn());
            boolean taskCompleted = false;
            // A ConcurrentModificationException restarts the loop from the first listener, so
            // listeners already called are called again.
            while (!taskCompleted) {
                try {
                    for (final CachedDBTableListener listener : getListeners()) {
                        listener.rowAdded(CachedDBTable.this, getFqn());
                    }
                    taskCompleted = true;
                } catch (ConcurrentModificationException ex) {
                    // listeners changed while notifying; retry
                    Logger.getLogger(getClass()).error("", ex);
                    taskCompleted = false;
                }
            }
        }
    }

    private class RowChangedTask extends RowNotificationTask
    {

        RowChangedTask(final Fqn fqn)
        {
            setFqn(fqn);
        }

        @Override
        public void run()
        {
            boolean taskCompleted = false;
            while (!taskCompleted) {
                try {
                    for (final CachedDBTableListener listener : getListeners()) {
                        listener.rowChanged(CachedDBTable.this, getFqn());
                    }
                    taskCompleted = true;
                } catch (ConcurrentModificationException ex) {
                    // listeners changed while notifying; retry
                    Logger.getLogger(getClass()).error("", ex);
                    taskCompleted = false;
                }
            }
        }
    }

    private class RowDeletedTask extends RowNotificationTask
    {

        RowDeletedTask(final Fqn fqn)
        {
            setFqn(fqn);
        }

        @Override
        public void run()
        {
            // The key leaves the list before listeners run, so they see the table without the row.
            getFqnList().remove(getFqn());
            boolean taskCompleted = false;
            while (!taskCompleted) {
                try {
                    for (final CachedDBTableListener listener : getListeners()) {
                        listener.rowDeleted(CachedDBTable.this, getFqn());
                    }
                    taskCompleted = true;
                } catch (ConcurrentModificationException ex) {
                    // listeners changed while notifying; retry
                    Logger.getLogger(getClass()).error("", ex);
                    taskCompleted = false;
                }
            }
        }
    }

    /**
     * Turns cache events for nodes under the root into queued row tasks; other events are ignored
     * or only logged.
     */
    private class ListHandler implements TreeCacheListener
    {

        /**
         * Rows come only from nodeModified, so a node created without data never becomes a row.
         */
        public void nodeCreated(final Fqn fqn)
        {
        }

        public void nodeModified(final Fqn fqn)
        {
            // Example: a put to a new child fires an add; a later put to the same child, once it
            // is listed, fires a change.
            if (fqn.isChildOf(getRootFqn())) {
                if (getFqnList().contains(fqn)) {
                    fireRowChanged(fqn);
                }
                else {
                    fireRowAdded(fqn);
                }

            }

        }

        public void nodeRemoved(final Fqn fqn)
        {
            if (fqn.isChildOf(getRootFqn())) {
                // Removals of keys that were never listed are ignored.
                if (getFqnList().contains(fqn)) {
                    fireRowDeleted(fqn);
                }
            }
        }

        public void nodeLoaded(final Fqn fqn)
        {
            Logger.getLogger(getClass()).info("nodeLoaded: " + fqn);
        }

        public void nodeEvicted(final Fqn fqn)
        {
            // do nothing
        }

        public void nodeVisited(final Fqn fqn)
        {
            // do nothing
        }

        public void cacheStarted(final TreeCache treeCache)
        {
            Logger.getLogger(getClass()).info("Cache Started: " + treeCache);
        }

        public void cacheStopped(TreeCache treeCache)
        {
            // do nothing
        }

        public void viewChange(View view)
        {
            // do nothing
        }
    }

    protected final MapValidator getMapValidator() {
        return mapValidator;
    }

    protected void validateMap(final Map<String, String> map)
    {
        // A null map gives NullPointerException; a map the validator rejects gives
        // IllegalStateException with no message.
        if (map == null) {
            throw new NullPointerException("map parameter cannot be null");
        }

        if (!mapValidator.isMapValid(map)) {
            throw new IllegalStateException();
        }
    }

    protected final MapConverter getMapConvertor()
    {
        return mapConverter;
    }

    private Logger getLog()
    {
        if (_log == null) {
            _log = Logger.getLogger(CachedDBTable.class);
        }
        return _log;
    }

    @SuppressWarnings({"unchecked", "unchecked"})
    public void logDebugStats()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("----- Cache Debug Stats -- ").append(getClass().getSimpleName()).append(" ----\n");
        sb.append("----- Cache FQN size: ").append(getFqnList().size()).append("\n");
        final ArrayList<Fqn> fqnsNotInCache = new ArrayList<Fqn>();
        // Run through the Fqn list looking for nodes that are no longer in the cache
        Fqn fqn;
        // Counts keys still listed whose node no longer exists, such as rows removed from the
        // cache whose deletion task has not yet run.
        for (int count = 0; count < getFqnList().size(); count++) {
            fqn = getFqnList().get(count);
            if (!_treeCache.exists(fqn)) {
                fqnsNotInCache.add(fqn);
            }
        }
        sb.append("----- FQN not in cache count: ").append(fqnsNotInCache.size()).append("\n");
        fqnsNotInCache.clear();
        sb.append("==== Cache Debug Stats == ").append(getClass().getSimpleName()).append(" ====\n");

        getLog().info(sb.toString());
    }
}
