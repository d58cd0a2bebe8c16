/*
 * Stand-in for org.sellelia.muffin.FilterManager, part of the filtering proxy
 * host that no registry serves: the enabled filter factories.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Enables filter factories by class name and makes their filters.
 */
public class FilterManager {
	private static Logger _log = Logger.getLogger(FilterManager.class);

	protected Vector _names = new Vector();
	protected Vector _factories = new Vector();

	/**
	 * Makes the factory of the named class, gives it the current
	 * configuration as preferences and enables it.
	 */
	public synchronized void enable(String name) {
		if (_names.contains(name)) return;
		try {
			FilterFactory ff = (FilterFactory) Class.forName(name).newInstance();
			ff.setManager(this);
			ff.setPrefs(Main.configs);
			_factories.add(ff);
			_names.add(name);
			_log.info("enabled " + name);
		} catch (Exception ex) {
			_log.error("cannot enable " + name, ex);
		}
	}

	/**
	 * Writes the factory's preferences to their file.
	 */
	public void save(FilterFactory ff) {
		ff.getPrefs().sync();
	}

	synchronized Filter[] createFilters() {
		Filter[] ret = new Filter[_factories.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = ((FilterFactory) _factories.get(i)).createFilter();
		return ret;
	}
}
