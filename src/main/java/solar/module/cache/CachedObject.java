package solar.module.cache;

/**
 * An object in a cache, with its id and the time it was last refreshed.
 */
public class CachedObject {
	protected Object _id;
	protected Object _obj;
	protected long _stamp;

	/**
	 * The object obj under id, refreshed now.
	 */
	public CachedObject(Object id, Object obj) {
		_id = id;
		_obj = obj;
		// Stamped once, at construction. RefreshableCache refreshes an object by replacing its
		// CachedObject, not by updating this stamp.
		_stamp = System.currentTimeMillis();
	}

	/**
	 * The id.
	 */
	public Object getObjectId() {
		return _id;
	}

	/**
	 * The object.
	 */
	public Object getObject() {
		return _obj;
	}

	/**
	 * When it was last refreshed, in millis.
	 */
	public long getTimeStamp() {
		return _stamp;
	}
}
