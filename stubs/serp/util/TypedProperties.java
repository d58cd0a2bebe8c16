/*
 * Stand-in for serp.util.TypedProperties, a library no registry serves: a
 * Properties that reads its values as numbers and booleans. Only the members
 * this project calls are here.
 */
package serp.util;

import java.util.Properties;

/**
 * Properties whose values may be read as typed values.
 */
public class TypedProperties extends Properties {

	/**
	 * An empty property set.
	 */
	public TypedProperties() {
		super();
	}

	/**
	 * A property set that falls back on the given defaults.
	 */
	public TypedProperties(Properties defaults) {
		super(defaults);
	}

	/**
	 * The value of key as an int; a missing key gives 0.
	 */
	public int getIntProperty(String key) {
		return getIntProperty(key, 0);
	}

	/**
	 * The value of key as an int, or def when it is not set.
	 */
	public int getIntProperty(String key, int def) {
		String val = getProperty(key);
		return (val == null) ? def : Integer.parseInt(val.trim());
	}

	/**
	 * The value of key as a long, or def when it is not set.
	 */
	public long getLongProperty(String key, long def) {
		String val = getProperty(key);
		return (val == null) ? def : Long.parseLong(val.trim());
	}

	/**
	 * The value of key as a double, or def when it is not set.
	 */
	public double getDoubleProperty(String key, double def) {
		String val = getProperty(key);
		return (val == null) ? def : Double.parseDouble(val.trim());
	}

	/**
	 * The value of key as a boolean, or def when it is not set.
	 */
	public boolean getBooleanProperty(String key, boolean def) {
		String val = getProperty(key);
		return (val == null) ? def : "true".equalsIgnoreCase(val.trim());
	}
}
