/*
 * Stand-in for org.sellelia.muffin.Configuration, part of the filtering proxy
 * host that no registry serves: the proxy's named configurations, the *.conf
 * files of the user directory, of which one is current. Its key
 * muffin.filters names the FilterFactory classes to enable.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

import java.util.Arrays;
import java.util.Vector;

/**
 * The current configuration's preferences, chosen among those scanned.
 */
public class Configuration extends Prefs {

	protected Vector _names = new Vector();
	protected String _default = null;

	/**
	 * No configuration chosen yet.
	 */
	public Configuration() {
	}

	/**
	 * Finds the configurations (the *.conf files) of the user directory.
	 */
	public void scan() {
		_names.clear();
		String[] files = getUserDirectory().list();
		if (files == null) return;
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(".conf")) _names.add(files[i]);
		}
	}

	/**
	 * The configuration to use when a named one is not found.
	 */
	public void setDefault(String name) {
		_default = name;
	}

	/**
	 * Makes the named configuration (or, if it was not scanned, the default
	 * one) current and reads it.
	 */
	public void setCurrent(String name) {
		_file = _names.contains(name) ? name : _default;
		read();
	}
}
