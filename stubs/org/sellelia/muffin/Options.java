/*
 * Stand-in for org.sellelia.muffin.Options, part of the filtering proxy host
 * that no registry serves: the proxy's own settings, a file of the user
 * directory. Main reads muffin.port (default 8080) and muffin.bind (the
 * address to listen on; all when unset).
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

/**
 * The proxy's own settings.
 */
public class Options extends Prefs {

	/**
	 * The settings of the named file of the user directory.
	 */
	public Options(String name) {
		super(name);
	}
}
