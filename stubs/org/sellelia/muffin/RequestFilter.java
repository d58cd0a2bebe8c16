/*
 * Stand-in for org.sellelia.muffin.RequestFilter, part of the filtering proxy host that
 * no registry serves: a filter of requests.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

/**
 * A filter that sees each request before it is forwarded.
 */
public interface RequestFilter extends Filter {

	/**
	 * Filters a request.
	 */
	public void filter(Request request) throws FilterException;
}
