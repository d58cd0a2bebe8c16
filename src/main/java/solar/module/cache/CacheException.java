package solar.module.cache;

import solar.util.SolarException;

/**
 * A cache that cannot take an object or a listener.
 */
public class CacheException extends SolarException {
	/**
	 * RefreshableCache.addObject throws this when it is full and the id is new.
	 */
	public CacheException(String msg) {
		super(msg);
	}
}
