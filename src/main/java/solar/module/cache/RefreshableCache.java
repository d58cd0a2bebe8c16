package solar.module.cache;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A cache of a bounded size whose objects expire when they were not
 * refreshed within their time to live. Run it on a Timer: each run removes
 * the expired objects and tells the listeners.
 */
public class RefreshableCache extends java.util.TimerTask implements Cache {
	protected int _size;
	protected long _ttl;
	protected Hashtable _objects = new Hashtable();
	protected List _listeners = new Vector();

	/**
	 * A cache of at most size objects that live ttl millis.
	 */
	public RefreshableCache(int size, long ttl) {
		_size = size;
		_ttl = ttl;
	}

	/**
	 * @throws CacheException if the cache is full and id is new.
	 */
	public synchronized void addObject(Object id, Object obj) throws CacheException {
		// A full cache still takes refreshes of ids it holds and refuses only new ids. A size of 0
		// refuses every id.
		if (!_objects.containsKey(id) && _objects.size() >= _size)
			throw new CacheException("Cache full: " + _size + " objects.");
		// Replacing the entry resets its time stamp, and that is the refresh.
		_objects.put(id, new CachedObject(id, obj));
	}

	public synchronized Object getObject(Object id) {
		CachedObject co = (CachedObject) _objects.get(id);
		return (co == null) ? null : co.getObject();
	}

	public synchronized List getObjects() {
		List ret = new Vector();
		Iterator itr = _objects.values().iterator();
		while (itr.hasNext()) ret.add(((CachedObject) itr.next()).getObject());
		return ret;
	}

	public synchronized List getObjectIds() {
		return new Vector(_objects.keySet());
	}

	public synchronized List getCachedObjects() {
		return new Vector(_objects.values());
	}

	public void addListener(CacheListener listener) throws CacheException {
		// The listener list takes duplicates, and a listener added twice is told twice.
		_listeners.add(listener);
	}

	/**
	 * Remove the expired objects, then tell the listeners of each.
	 */
	public void run() {
		List expired = new Vector();
		long now = System.currentTimeMillis();
		synchronized (this) {
			Iterator itr = _objects.values().iterator();
			while (itr.hasNext()) {
				CachedObject co = (CachedObject) itr.next();
				// Only objects older than ttl expire: with a ttl of 1000, an object stamped
				// exactly 1000 ms before the run stays.
				if (now - co.getTimeStamp() > _ttl) {
					itr.remove();
					expired.add(co);
				}
			}
		}
		// Listeners are told outside the lock, so other threads can use the cache meanwhile. An
		// object has already left the cache when its listener hears of it.
		Iterator itr = expired.iterator();
		while (itr.hasNext()) {
			CachedObject co = (CachedObject) itr.next();
			Iterator litr = _listeners.iterator();
			while (litr.hasNext()) ((CacheListener) litr.next()).notifyObjectExpired(co);
		}
	}
}
