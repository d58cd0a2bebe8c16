/*
 * Stand-in for org.sellelia.muffin.FilterException, part of the filtering proxy host that
 * no registry serves: a filter's failure.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

/**
 * A filter's failure.
 */
public class FilterException extends Exception {

	/**
	 * A failure with a message.
	 */
	public FilterException(String msg) {
		super(msg);
	}
}
