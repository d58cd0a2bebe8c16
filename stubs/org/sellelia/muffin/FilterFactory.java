/*
 * Stand-in for org.sellelia.muffin.FilterFactory, part of the filtering proxy host that
 * no registry serves: the maker of one kind of
 * filter, enabled by name in the proxy's configuration.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

/**
 * Makes the filters of one kind and holds their preferences.
 */
public interface FilterFactory {

	/**
	 * The manager that enabled the factory.
	 */
	public void setManager(FilterManager manager);

	/**
	 * Gives the factory its preferences.
	 */
	public void setPrefs(Prefs prefs);

	/**
	 * The factory's preferences.
	 */
	public Prefs getPrefs();

	/**
	 * Shows the preferences to the user.
	 */
	public void viewPrefs();

	/**
	 * A new filter, for one connection.
	 */
	public Filter createFilter();

	/**
	 * Releases what the factory holds.
	 */
	public void shutdown();
}
