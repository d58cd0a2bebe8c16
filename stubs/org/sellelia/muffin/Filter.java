/*
 * Stand-in for org.sellelia.muffin.Filter, part of the filtering proxy host that
 * no registry serves: a filter, made for each connection by its factory.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

/**
 * A filter of the proxy's traffic.
 */
public interface Filter {

	/**
	 * Gives the filter its preferences.
	 */
	public void setPrefs(Prefs prefs);
}
