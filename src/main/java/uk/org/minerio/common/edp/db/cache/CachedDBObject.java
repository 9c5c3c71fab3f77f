package uk.org.minerio.common.edp.db.cache;

import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * Out of this class come all of the cache entries as Java objects. They are
 * simple classes with nothing in them but some getter methods, which fetch
 * their information from the JBoss cache.
 * 
 */
public abstract class CachedDBObject {

	/*
	 * The fully qualified name (FQN) of the node holding this object's
	 * fields in the tree cache.
	 */

	private Fqn _fqn;

	private TreeCache _treeCache;

	/**
	 * Both arguments are required; the setters throw NullPointerException for null. So every
	 * object always has a node name and a cache.
	 */
	public CachedDBObject(TreeCache treeCache, Fqn fqn) {
		setTreeCache(treeCache);
		setFqn(fqn);
	}

	@Override
	public boolean equals(Object object) {
		boolean retBoolean = false;
		// Two cached objects are equal only if they share both the FQN and the cache. A Map is
		// compared with the node's current data, and a cache error gives false.
		if (object instanceof CachedDBObject) {
			CachedDBObject cachedDBObject = (CachedDBObject) object;
			retBoolean = cachedDBObject._fqn.equals(_fqn);
			retBoolean &= cachedDBObject._treeCache.equals(_treeCache);
		} else if (object instanceof Map) {
			Map map = (Map) object;
			try {
				retBoolean = map.equals(_treeCache.get(_fqn).getData());
			} catch (CacheException ex) {
				retBoolean = false;
			}
		}
		return retBoolean;
	}

	@Override
	public int hashCode() {
		// Only the FQN is hashed. This agrees with equals, because equal cached objects always
		// share an FQN.
		return _fqn.toString().hashCode();
	}

	protected Object getField(String field) {
		Object retObject = null;
		try {
			// A CacheException is rethrown as an unchecked RuntimeException, so getters never
			// declare it.
			retObject = _treeCache.get(_fqn, field);
		} catch (CacheException e) {
			// Wrap the cache exception in a runtime exception so callers
			// do not need to catch it.
			throw new RuntimeException(e);
		}
		return retObject;
	}
	
	protected float getFieldAsFloat(String field) {
		float retFloat = 0;
		Object value = getField(field);
		if (value != null) {
			// The stored value must be exactly the requested wrapper type. For example, a Long
			// held in an int field throws ClassCastException.
			retFloat = ((Float) value).floatValue();
		}
		return retFloat;
	}

	protected int getFieldAsInt(String field) {
		int retInt = 0;
		Object value = getField(field);
		if (value != null) {
			retInt = ((Integer) value).intValue();
		}
		return retInt;
	}
	
	protected long getFieldAsLong(String field) {
		long retLong = 0;
		Object value = getField(field);
		if (value != null) {
			retLong = ((Long) value).longValue();
		}
		return retLong;
	}

	protected String getFieldAsString(String field) {
		// An absent field gives an empty string, never null.
		String retString = "";
		Object value = getField(field);
		if (value != null) {
			retString = (String) value;
		}
		return retString;
	}

	public Fqn getFqn() {
		return _fqn;
	}

	protected TreeCache getTreeCache() {
		return _treeCache;
	}

	private void setFqn(Fqn fqn) {
		if (fqn == null) {
			throw new NullPointerException("fqn parameter cannot be null");
		}
		_fqn = fqn;
	}

	private void setTreeCache(TreeCache treeCache) {
		if (treeCache == null) {
			throw new NullPointerException("treeCache param cannot be null");
		}
		_treeCache = treeCache;
	}
}
