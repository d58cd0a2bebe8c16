package solar.util;

/**
 * Queue factory.
 */
public class QueueFactory {


	///////////////////
	// Static methods
	///////////////////

	/**
	 * Get a new synchronized queue.
	 */
	public static Queue makeQueue() {
		// The default queue is the synchronized FastSyncQueue.
		return makeSyncQueue();
	}

	/**
	 * Get a new synchronized queue.
	 */
	public static Queue makeSyncQueue() {
		return new FastSyncQueue();
	}

	/**
	 * Get a new unsynchronized queue.
	 */
	public static Queue makeUnsyncQueue() {
		// Only one thread at a time may use the returned queue.
		return new FastUnsyncQueue();
	}

	/**
	 * Private so the class cannot be instantiated; use the static methods.
	 */
	private QueueFactory() {
	}
	
}
