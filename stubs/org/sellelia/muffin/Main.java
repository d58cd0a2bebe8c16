/*
 * Stand-in for org.sellelia.muffin.Main, part of the filtering proxy host
 * that no registry serves: the HTTP proxy. It listens on muffin.port of its
 * options (on muffin.bind, or every address), forwards each request a client
 * sends it, and runs the filters the current configuration enables
 * (muffin.filters, FilterFactory class names): RequestFilters on the request,
 * ReplyFilters on the reply and, for a text/html body, the ContentFilters
 * that want it, each on its own thread, on the body cut into Tokens.
 * Only the members this project calls are here.
 */
package org.sellelia.muffin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.sellelia.html.Token;
import org.sellelia.io.ByteArray;
import org.sellelia.io.InputObjectStream;
import org.sellelia.io.OutputObjectStream;
import org.sellelia.util.ThreadPool;

/**
 * The proxy; its statics are set before it is made.
 */
public class Main {
	private static Logger _log = Logger.getLogger(Main.class);

	/**
	 * The proxy's host name.
	 */
	public static String host;
	/**
	 * The configurations; the current one holds the filters' settings.
	 */
	public static Configuration configs;
	/**
	 * The proxy's own settings.
	 */
	public static Options options;
	/**
	 * The group of the proxy's threads.
	 */
	public static ThreadPool pool;

	private static FilterManager _manager;

	/**
	 * The manager of the enabled filters.
	 */
	public static synchronized FilterManager getFilterManager() {
		if (_manager == null) _manager = new FilterManager();
		return _manager;
	}

	/**
	 * Enables the filters of the current configuration and serves clients
	 * until the process ends.
	 */
	public Main() {
		String filters = configs.getString("muffin.filters");
		StringTokenizer st = new StringTokenizer((filters == null) ? "" : filters, ", \t");
		while (st.hasMoreTokens()) getFilterManager().enable(st.nextToken());

		String port = options.getString("muffin.port");
		String bind = options.getString("muffin.bind");
		try {
			ServerSocket ss = new ServerSocket(Integer.parseInt((port == null) ? "8080" : port),
				50, (bind == null) ? null : InetAddress.getByName(bind));
			_log.info("proxy on " + ss.getLocalSocketAddress());
			while (true) {
				final Socket client = ss.accept();
				new Thread(pool, new Runnable() {
						public void run() { handle(client); }
					}).start();
			}
		} catch (IOException ex) {
			_log.error("proxy stopped", ex);
		}
	}

	private void handle(Socket client) {
		Socket server = null;
		try {
			InputStream cin = new BufferedInputStream(client.getInputStream());
			OutputStream cout = new BufferedOutputStream(client.getOutputStream());
			Request request = new Request(client, cin);
			Filter[] filters = getFilterManager().createFilters();
			for (int i = 0; i < filters.length; i++) {
				if (filters[i] instanceof RequestFilter) filter((RequestFilter) filters[i], request);
			}

			server = new Socket(request.getHost(), request.getPort());
			OutputStream sout = new BufferedOutputStream(server.getOutputStream());
			request.write(sout);
			String len = request.getHeaderField("Content-Length");
			copy(cin, sout, (len == null) ? 0 : Integer.parseInt(len));
			sout.flush();

			InputStream sin = new BufferedInputStream(server.getInputStream());
			Reply reply = new Reply(sin);
			Vector content = new Vector();
			for (int i = 0; i < filters.length; i++) {
				if (filters[i] instanceof ReplyFilter) filter((ReplyFilter) filters[i], reply);
				if (filters[i] instanceof ContentFilter
					&& ((ContentFilter) filters[i]).needsFiltration(request, reply))
					content.add(filters[i]);
			}
			String type = reply.getContentType();
			if (content.isEmpty() || type == null || !type.startsWith("text/html")) {
				reply.write(cout);
				copy(sin, cout, -1);
			} else {
				ByteArray body = new ByteArray();
				copy(sin, body, -1);
				byte[] page = filterContent(content, body.toByteArray());
				reply.setHeaderField("Content-Length", Integer.toString(page.length));
				reply.write(cout);
				cout.write(page);
			}
			cout.flush();
		} catch (Exception ex) {
			_log.warn("request failed: " + ex);
		} finally {
			try {
				if (server != null) server.close();
				client.close();
			} catch (IOException ex) {
				// closed already
			}
		}
	}

	private void filter(RequestFilter f, Request request) {
		try {
			f.filter(request);
		} catch (FilterException ex) {
			_log.warn(f.getClass().getName() + ": " + ex.getMessage());
		}
	}

	private void filter(ReplyFilter f, Reply reply) {
		try {
			f.filter(reply);
		} catch (FilterException ex) {
			_log.warn(f.getClass().getName() + ": " + ex.getMessage());
		}
	}

	/**
	 * Cuts the page into tags and texts, passes them through the content
	 * filters in turn, each on its thread, and joins what comes out.
	 */
	private byte[] filterContent(Vector filters, byte[] body) throws IOException {
		OutputObjectStream first = new OutputObjectStream();
		InputObjectStream in = new InputObjectStream(first);
		for (int i = 0; i < filters.size(); i++) {
			ContentFilter f = (ContentFilter) filters.get(i);
			OutputObjectStream out = new OutputObjectStream();
			f.setInputObjectStream(in);
			f.setOutputObjectStream(out);
			new Thread(pool, f).start();
			in = new InputObjectStream(out);
		}

		String page = new String(body, "ISO-8859-1");
		int i = 0;
		while (i < page.length()) {
			int end = (page.charAt(i) == '<') ? page.indexOf('>', i) + 1 : page.indexOf('<', i);
			if (end <= i) end = page.length();
			Token token = new Token();
			token.append(page.substring(i, end));
			first.write(token);
			i = end;
		}
		first.close();

		ByteArray ret = new ByteArray();
		Object o;
		while ((o = in.read()) != null) ret.write(o.toString().getBytes("ISO-8859-1"));
		return ret.toByteArray();
	}

	/**
	 * Copies len bytes, or all to the end of the stream when len is -1.
	 */
	private static void copy(InputStream in, OutputStream out, int len) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while (len != 0 && (n = in.read(buf, 0, (len < 0) ? buf.length : Math.min(len, buf.length))) != -1) {
			out.write(buf, 0, n);
			if (len > 0) len -= n;
		}
	}
}
