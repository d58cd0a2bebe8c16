/*
 * Stand-in for org.sellelia.muffin.Reply, part of the filtering proxy host
 * that no registry serves: a server's reply to a forwarded request.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * A server's reply head.
 */
public class Reply extends Message {

	protected String _protocol;
	protected int _status;

	Reply(InputStream in) throws IOException {
		read(in);
		StringTokenizer st = new StringTokenizer(_start);
		_protocol = st.nextToken();
		_status = Integer.parseInt(st.nextToken());
	}

	/**
	 * The server's protocol, as "HTTP/1.0".
	 */
	public String getProtocol() {
		return _protocol;
	}

	/**
	 * The status code, as 200.
	 */
	public int getStatusCode() {
		return _status;
	}

	/**
	 * The Content-Type field, or null.
	 */
	public String getContentType() {
		return getHeaderField("Content-Type");
	}

	void write(OutputStream out) throws IOException {
		write(out, _start);
	}
}
