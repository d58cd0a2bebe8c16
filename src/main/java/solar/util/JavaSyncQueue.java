/*
 * Thread-safe FIFO queue on java.util.LinkedList, with a count kept alongside the list. Every
 * method holds the object's monitor, and enqueues wake all waiting consumers.
 */
package solar.util;

import java.util.LinkedList;

/**
 * Not so fast queue, java implementation.
 */
public class JavaSyncQueue implements Queue {
   	 
	protected LinkedList _list;
	protected int _size = 0;
	
	/////////////
	// Queue API
	/////////////

	public synchronized int size() {
		return _size;
	}
	
	public synchronized void enqueue ( Object item ) {
		_size ++;
		_list.add( item );
		notifyAll();
	}
	
	public synchronized void enqueueAll ( Object[] items ) {
		int len = items.length;
		for (int i=0; i<len; i++) {
			_list.add( items[i] );
		}
		_size += len;
		notifyAll();
	}
	
	/**
	 * Checks the count again after each wake-up, so competing consumers never call removeFirst on
	 * an empty list.
	 */
	public synchronized Object dequeue () throws InterruptedException {
		while (_size == 0) wait();
		_size --;
		return _list.removeFirst();		
	}

	public synchronized Object dequeue ( long timeout ) throws InterruptedException {
		// Waits only once; an early wake-up with nothing queued yields null.
		if (_size == 0) wait(timeout);
		if (_size == 0) return null;
		_size --;
		return _list.removeFirst();		
	}

	public synchronized Object[] dequeueAll () {
		int len = _size;
		// An empty queue gives null, not a zero-length array.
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
	public JavaSyncQueue() {		
		_list  = new LinkedList(); 
	}
}
