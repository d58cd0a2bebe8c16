/*
 * Stand-in for serp.util.Options, a library no registry serves: typed
 * properties that are also set from a command line of "-key value" pairs.
 * Only the members this project calls are here.
 */
package serp.util;

import java.util.Properties;
import java.util.Vector;

/**
 * Typed properties set from the command line.
 */
public class Options extends TypedProperties {

	/**
	 * An empty option set.
	 */
	public Options() {
		super();
	}

	/**
	 * An option set that falls back on the given defaults.
	 */
	public Options(Properties defaults) {
		super(defaults);
	}

	/**
	 * Sets an option for each "-key value" pair of args; a key with no value
	 * after it is set to "true". Returns the arguments that are not options.
	 */
	public String[] setFromCmdLine(String[] args) {
		Vector rest = new Vector();
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i].startsWith("-") && args[i].length() > 1) {
				String key = args[i].substring(1);
				if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					setProperty(key, args[++i]);
				} else {
					setProperty(key, "true");
				}
			} else {
				rest.add(args[i]);
			}
		}
		return (String[]) rest.toArray(new String[rest.size()]);
	}
}
