/*
 * FIFO queue on java.util.LinkedList with no locking; callers must keep it to one thread or lock
 * around it. dequeue returns null when empty. The timed form first waits up to the timeout on the
 * object's monitor, then tries once more.
 */
package solar.util;

import java.util.LinkedList;

/**
 * Not so fast queue, java implementation.
 */
public class JavaUnsyncQueue implements Queue {
   	 
	protected LinkedList _list;
	protected int _size = 0;
	
	/////////////
	// Queue API
	/////////////

	public int size() {
		return _size;
	}
	
	public void enqueue ( Object item ) {
		_size ++;
		_list.add( item );
	}
	
	public void enqueueAll ( Object[] items ) {
		int len = items.length;
		for (int i=0; i<len; i++) {
			_list.add( items[i] );
		}
		_size += len;
	}
	
	/**
	 * Non-blocking: an empty queue yields null.
	 */
	public Object dequeue () throws InterruptedException {
		Object ret = null;
	  if (_size > 0) { 
			_size --;
			ret = _list.removeFirst();		
		}
		return ret;
	}

	public Object dequeue ( long timeout ) throws InterruptedException {
		// wait() needs the monitor held
		if (_size == 0) {
			synchronized (this) {
				wait(timeout);
			}
		}
		// Delegating means the empty case again returns null instead of letting removeFirst throw.
		return dequeue();		
	}

	public Object[] dequeueAll () {
		int len = _size;
		if (len == 0) return null;
		Object[] ret = new Object[len];
		for (int i=0; i<len; i++) {
			ret[i] = _list.removeFirst();
		}
		_size -= len;
		return ret;
	}
	
	/**
	 * Create a new queue.
	 */
	public JavaUnsyncQueue() {		
		_list  = new LinkedList(); 
	}
}
