/*
 * Thread-safe FIFO queue over an ssLinkedList, with a separate count kept in step under the
 * object's monitor. Enqueues wake all waiters; dequeue blocks, the timed form waits once, and
 * dequeueAll drains everything.
 */
package solar.util;

/**
 * Very fast queue implementation.
 */
public class FastSyncQueue implements Queue {
   	 
	protected ssLinkedList _list;
	protected int _size = 0;
	
	/////////////
	// Queue API
	/////////////

	public synchronized int size() {
		return _size;
	}
	
	public synchronized void enqueue ( Object item ) {
		_size ++;
		_list.add_to_tail( item );
		notifyAll();
	}
	
	public synchronized void enqueueAll ( Object[] items ) {
		int len = items.length;
		for (int i=0; i<len; i++) {
			_list.add_to_tail( items[i] );
		}
		_size += len;
		notifyAll();
	}
	
	/**
	 * Loops on the count so that a thread whose item was taken by another consumer waits again.
	 */
	public synchronized Object dequeue () throws InterruptedException {
		while (_size == 0) wait();
		_size --;
		return _list.remove_head();		
	}

	public synchronized Object dequeue ( long timeout ) throws InterruptedException {
		// Waits at most once; if the queue is still empty after a timeout or wake-up, returns
		// null.
		if (_size == 0) wait(timeout);
		if (_size == 0) return null;
		_size --;
		return _list.remove_head();		
	}

	public synchronized Object[] dequeueAll () {
		int len = _size;
		// An empty queue gives null, not a zero-length array.
		if (len == 0) return null;
		Object[] ret = new Object[len];
		for (int i=0; i<len; i++) {
			ret[i] = _list.remove_head();
		}
		_size -= len;
		return ret;
	}
	
	/**
	 * Create a new queue.
	 */
	public FastSyncQueue() {		
		_list  = new ssLinkedList(); 
	}

}
