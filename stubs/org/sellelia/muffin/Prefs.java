/*
 * Stand-in for org.sellelia.muffin.Prefs, part of the filtering proxy host
 * that no registry serves: preferences kept as a properties file in the
 * user directory (the system property muffin.dir, else ~/.muffin).
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Preferences kept in a file of the user directory.
 */
public class Prefs extends Properties {
	private static Logger _log = Logger.getLogger(Prefs.class);

	protected String _file = null;
	protected boolean _override = true;

	/**
	 * Preferences kept in no file yet.
	 */
	public Prefs() {
	}

	/**
	 * The preferences of the named file of the user directory.
	 */
	public Prefs(String name) {
		_file = name;
		read();
	}

	static File getUserDirectory() {
		return new File(System.getProperty("muffin.dir",
			System.getProperty("user.home") + File.separator + ".muffin"));
	}

	/**
	 * Makes the user directory if it is missing.
	 */
	public void checkUserDirectory() {
		File dir = getUserDirectory();
		if (!dir.isDirectory() && !dir.mkdirs())
			_log.warn("cannot make " + dir);
	}

	/**
	 * Sets key to "true" or "false" (see putString).
	 */
	public void putBoolean(String key, boolean value) {
		putString(key, String.valueOf(value));
	}

	/**
	 * Sets key; with override off, only when it is not set yet.
	 */
	public void putString(String key, String value) {
		if (_override || getProperty(key) == null)
			setProperty(key, value);
	}

	/**
	 * The value of key, or null.
	 */
	public String getString(String key) {
		return getProperty(key);
	}

	/**
	 * Whether putString replaces values that are set.
	 */
	public boolean getOverride() {
		return _override;
	}

	/**
	 * Sets whether putString replaces values that are set.
	 */
	public void setOverride(boolean override) {
		_override = override;
	}

	/**
	 * Writes the preferences to their file when they differ from it.
	 */
	public void sync() {
		if (_file == null) return;
		File file = new File(getUserDirectory(), _file);
		try {
			Properties saved = new Properties();
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				saved.load(in);
				in.close();
			}
			if (!saved.equals(this)) {
				OutputStream out = new FileOutputStream(file);
				store(out, null);
				out.close();
			}
		} catch (IOException ex) {
			_log.warn("cannot write " + file + ": " + ex);
		}
	}

	void read() {
		clear();
		File file = new File(getUserDirectory(), _file);
		if (!file.exists()) return;
		try {
			InputStream in = new FileInputStream(file);
			load(in);
			in.close();
		} catch (IOException ex) {
			_log.warn("cannot read " + file + ": " + ex);
		}
	}
}
