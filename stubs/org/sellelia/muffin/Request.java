/*
 * Stand-in for org.sellelia.muffin.Request, part of the filtering proxy host
 * that no registry serves: a request a client sent to the proxy.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * A client's request, with the absolute URL a proxy is given.
 */
public class Request extends Message {

	protected Socket _client;
	protected String _command;
	protected String _url;
	protected String _protocol;
	protected String _host;
	protected int _port;
	protected String _path;

	Request(Socket client, InputStream in) throws IOException {
		_client = client;
		read(in);
		StringTokenizer st = new StringTokenizer(_start);
		_command = st.nextToken();
		_url = st.nextToken();
		_protocol = st.nextToken();
		URL url = new URL(_url);
		_host = url.getHost();
		_port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
		_path = (url.getFile().length() == 0) ? "/" : url.getFile();
	}

	/**
	 * The client's protocol, as "HTTP/1.1".
	 */
	public String getProtocol() {
		return _protocol;
	}

	/**
	 * The method, as "GET".
	 */
	public String getCommand() {
		return _command;
	}

	/**
	 * The host of the URL.
	 */
	public String getHost() {
		return _host;
	}

	/**
	 * The port of the URL (80 when it names none).
	 */
	public int getPort() {
		return _port;
	}

	/**
	 * The URL as the client gave it.
	 */
	public String getURL() {
		return _url;
	}

	/**
	 * The client's connection.
	 */
	public Socket getClient() {
		return _client;
	}

	/**
	 * Writes the request as the proxy sends it on: the path alone, HTTP/1.0,
	 * and one exchange on the connection.
	 */
	void write(OutputStream out) throws IOException {
		removeHeaderField("Proxy-Connection");
		setHeaderField("Connection", "close");
		write(out, _command + " " + _path + " HTTP/1.0");
	}
}
