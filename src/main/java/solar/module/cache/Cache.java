package solar.module.cache;

import java.util.List;

/**
 * A cache of objects kept under ids.
 */
public interface Cache {
	/**
	 * Told of each object that leaves the cache on expiry.
	 */
	public interface CacheListener {
		/**
		 * The given object expired.
		 */
		public void notifyObjectExpired(CachedObject co);
	}

	/**
	 * Put obj under id, or refresh it there.
	 */
	public void addObject(Object id, Object obj) throws CacheException;

	/**
	 * The object under id, or null.
	 */
	public Object getObject(Object id);

	/**
	 * The objects held.
	 */
	public List getObjects();

	/**
	 * The ids held.
	 */
	public List getObjectIds();

	/**
	 * The CachedObjects held.
	 */
	public List getCachedObjects();

	/**
	 * Tell listener of expired objects.
	 */
	public void addListener(CacheListener listener) throws CacheException;
}
