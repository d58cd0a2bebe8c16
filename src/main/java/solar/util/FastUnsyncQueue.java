/*
 * FIFO queue over an ssLinkedList with no locking, so callers must keep it to one thread or lock
 * around it. A count mirrors the list length, and every dequeue form returns null instead of
 * blocking when empty.
 */
package solar.util;

/**
 * Very fast but unsynchronized queue implementation.
 */
public class FastUnsyncQueue implements Queue {
   	 
	protected ssLinkedList _list;
	protected int _size = 0;
	
	/////////////
	// Queue API
	/////////////

	public int size() {
		return _size;
	}
	
	public void enqueue ( Object item ) {
		_size ++;
		_list.add_to_tail( item );
	}
	
	public void enqueueAll ( Object[] items ) {
		int len = items.length;
		for (int i=0; i<len; i++) {
			_list.add_to_tail( items[i] );
		}
		_size += len;
	}
	
	/**
	 * Never blocks: an empty queue yields null.
	 */
	public Object dequeue () throws InterruptedException {
		Object ret = null;
	  if (_size > 0) {
			_size --;
			ret = _list.remove_head();		
		}
		return ret;
	}

	public Object dequeue ( long timeout ) throws InterruptedException {
		// The timeout is ignored; returns null right away when empty.
		Object ret = null;
	  if (_size > 0) {
			_size --;
			ret = _list.remove_head();		
		 }
		return ret;
	}

	public Object[] dequeueAll () {
		// An empty queue gives null, not a zero-length array.
		if (_size == 0) return null;
		Object[] ret = new Object[_size];
		// _size stays fixed until the reset below, so exactly the queued items are removed.
		for (int i=0; i<_size; i++) {
			ret[i] = _list.remove_head();
		}
		_size = 0;
		return ret;
	}
	
	/**
	 * Create a new queue.
	 */
	public FastUnsyncQueue() {		
		_list  = new ssLinkedList(); 
	}

}
