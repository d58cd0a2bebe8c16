/*
 * Stand-in for org.sellelia.util.ThreadPool, part of the filtering proxy host
 * that no registry serves: the named group the proxy's threads run in. Only
 * the members this project calls are here.
 */
package org.sellelia.util;

/**
 * A named group for the proxy's connection and filter threads.
 */
public class ThreadPool extends ThreadGroup {

	/**
	 * A pool of the given name.
	 */
	public ThreadPool(String name) {
		super(name);
	}
}
