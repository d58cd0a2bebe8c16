/*
 * Stand-in for org.sellelia.muffin.Message, part of the filtering proxy host
 * that no registry serves: an HTTP message's first line and header fields.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An HTTP message head.
 */
public class Message {

	protected String _start;
	protected Vector _names = new Vector();
	protected Vector _values = new Vector();

	/**
	 * The value of the named header field, the name's case aside, or null.
	 */
	public String getHeaderField(String name) {
		for (int i = 0; i < _names.size(); i++) {
			if (name.equalsIgnoreCase((String) _names.get(i)))
				return (String) _values.get(i);
		}
		return null;
	}

	void setHeaderField(String name, String value) {
		removeHeaderField(name);
		_names.add(name);
		_values.add(value);
	}

	void removeHeaderField(String name) {
		for (int i = _names.size() - 1; i >= 0; i--) {
			if (name.equalsIgnoreCase((String) _names.get(i))) {
				_names.remove(i);
				_values.remove(i);
			}
		}
	}

	void read(InputStream in) throws IOException {
		_start = readLine(in);
		if (_start == null)
			throw new EOFException("No message.");
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int p = line.indexOf(':');
			if (p > 0) {
				_names.add(line.substring(0, p).trim());
				_values.add(line.substring(p + 1).trim());
			}
		}
	}

	void write(OutputStream out, String start) throws IOException {
		StringBuffer sb = new StringBuffer(start).append("\r\n");
		for (int i = 0; i < _names.size(); i++)
			sb.append(_names.get(i)).append(": ").append(_values.get(i)).append("\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') buf.write(c);
		if (c == -1 && buf.size() == 0) return null;
		String ret = buf.toString("ISO-8859-1");
		return ret.endsWith("\r") ? ret.substring(0, ret.length() - 1) : ret;
	}
}
