/*
 * Stand-in for org.sellelia.io.OutputObjectStream, part of the filtering proxy
 * host that no registry serves: the writing end of a pipe of objects (the
 * tokens of a page) between two threads. Only the members this project calls
 * are here.
 */
package org.sellelia.io;

import java.io.IOException;
import java.util.Vector;

/**
 * The writing end of a pipe of objects; an InputObjectStream reads them.
 */
public class OutputObjectStream {

	Vector _queue = new Vector();
	boolean _closed = false;

	/**
	 * Hands an object to the reading end.
	 */
	public synchronized void write(Object o) throws IOException {
		if (_closed)
			throw new IOException("Stream closed.");
		_queue.add(o);
		notifyAll();
	}

	/**
	 * Wakes the reading end for what has been written.
	 */
	public synchronized void flush() throws IOException {
		notifyAll();
	}

	/**
	 * Ends the stream: the reading end gets null once it has read the rest.
	 */
	public synchronized void close() throws IOException {
		_closed = true;
		notifyAll();
	}
}
