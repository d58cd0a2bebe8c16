/*
 * Stand-in for org.sellelia.io.InputObjectStream, part of the filtering proxy
 * host that no registry serves: the reading end of a pipe of objects. Only the
 * members this project calls are here.
 */
package org.sellelia.io;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * The reading end of a pipe of objects written to an OutputObjectStream.
 */
public class InputObjectStream {

	protected OutputObjectStream _src;

	/**
	 * Reads what is written to src.
	 */
	public InputObjectStream(OutputObjectStream src) {
		_src = src;
	}

	/**
	 * The next object, waiting for it; null once the writing end is closed
	 * and all is read.
	 */
	public Object read() throws IOException {
		synchronized (_src) {
			while (_src._queue.isEmpty() && !_src._closed) {
				try {
					_src.wait();
				} catch (InterruptedException ex) {
					throw new InterruptedIOException(ex.toString());
				}
			}
			return _src._queue.isEmpty() ? null : _src._queue.remove(0);
		}
	}
}
