package solar.util;

/**
 * Abstraction for a queue.
 * See the QueueFactory for instantiation methods.
 */
public interface Queue {
   	 
	/**
	 * Number of items waiting in the queue.
	 */
	public int size();
	
	public void enqueue ( Object item );
	public void enqueueAll ( Object[] items );
	
	/**
	 * Blocking is up to the implementation: the unsynchronized queues return null instead of
	 * waiting.
	 */
	public Object dequeue () throws InterruptedException ;
	public Object dequeue ( long timeout ) throws InterruptedException ;
	/**
	 * Returns null, not an empty array, when the queue is empty.
	 */
	public Object[] dequeueAll ();

}
