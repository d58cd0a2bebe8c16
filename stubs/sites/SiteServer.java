/*
 * Stand-in for the two outside web sites that campus.compass.GeobytesSource
 * and campus.compass.ZipCodeSource fill in: the IP locator page
 * (www.geobytes.com/IpLocator.htm) and the zip code search page
 * (www.cedar.buffalo.edu/AdServ/zip-search.html). It serves their forms and
 * result pages, in the shape the two classes parse, from a data table, and is
 * reached as the JVM's HTTP proxy (-Dhttp.proxyHost, -Dhttp.proxyPort), so it
 * is sent the sites' absolute URLs.
 *
 * Options: -port N (default 8081), -bind ADDRESS (default 127.0.0.1),
 * -data FILE (default stubs/sites/sites.txt). Lines of the table:
 *   ip,ADDRESS,COUNTRY,REGION,CITY,CERTAINTY
 *   zip,ZIP,CITY,STATE,STATE NAME,COUNTY,AREA CODE
 * with # starting a comment.
 */
package sites;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import serp.util.Options;

/**
 * The IP locator and zip code search sites, served from a data table.
 */
public class SiteServer implements HttpHandler {
	private static Logger _log = Logger.getLogger(SiteServer.class);

	protected Vector _rows = new Vector();

	/**
	 * Serves the sites from the rows of the data file.
	 */
	public SiteServer(String data) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(data));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0 && !line.startsWith("#")) _rows.add(line.split(","));
		}
		in.close();
	}

	/**
	 * Answers one request by its host and path.
	 */
	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = (uri.getHost() == null) ? ex.getRequestHeaders().getFirst("Host") : uri.getHost();
		String page = null;
		if ("www.geobytes.com".equals(host) && "/IpLocator.htm".equals(uri.getPath())) {
			page = ipLocator(getParameter(uri, "ipaddress"));
		} else if ("www.cedar.buffalo.edu".equals(host) && "/AdServ/zip-search.html".equals(uri.getPath())) {
			page = zipSearch(getParameter(uri, "ctystzip"));
		}
		_log.info(ex.getRequestMethod() + " " + uri + ((page == null) ? " 404" : " 200"));
		byte[] body = ((page == null) ? "<html><body>Not found.</body></html>\n" : page).getBytes("ISO-8859-1");
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders((page == null) ? 404 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private String ipLocator(String ip) {
		StringBuffer sb = new StringBuffer("<html><head><title>IP Locator</title></head><body>\n");
		sb.append("<form name=\"iplocator\" action=\"IpLocator.htm\" method=\"get\">\n");
		sb.append("IP address <input type=\"text\" name=\"ipaddress\" value=\"")
			.append((ip == null) ? "" : ip).append("\">\n");
		sb.append("<input type=\"submit\" value=\"Locate\">\n");
		if (ip != null) {
			String[] row = find("ip", 1, ip);
			if (row == null) {
				sb.append("<p>No location is known for ").append(ip).append(".</p>\n");
			} else {
				sb.append("<table>\n");
				field(sb, "Country", row[2]);
				field(sb, "Region", row[3]);
				field(sb, "City", row[4]);
				field(sb, "Certainty", row[5]);
				sb.append("</table>\n");
			}
		}
		return sb.append("</form></body></html>\n").toString();
	}

	private void field(StringBuffer sb, String name, String value) {
		sb.append("<tr><td>").append(name).append(" <input type=\"text\" name=\"")
			.append(name.toLowerCase()).append("\" value=\"").append(value)
			.append("\" readonly></td></tr>\n");
	}

	/**
	 * A zip code gives its city line; a city and state (name or
	 * abbreviation) give its zip codes.
	 */
	private String zipSearch(String query) {
		StringBuffer sb = new StringBuffer("<html><head><title>Zip Code Search</title></head><body>\n");
		sb.append("<form name=\"ctystzip\" action=\"zip-search.html\" method=\"get\">\n");
		sb.append("City and state, or zip code <input type=\"text\" name=\"ctystzip\">\n");
		sb.append("<input type=\"submit\" value=\"Search\">\n</form>\n");
		if (query != null) {
			query = query.trim();
			String[] row = find("zip", 1, query);
			if (row != null) {
				sb.append("<p>city name, state, zip code, county, area code<BR>----<BR>")
					.append(row[2]).append(" ").append(row[3]).append(" ")
					.append(row[1]).append(" ").append(row[5]).append(" ")
					.append(row[6]).append(" <BR></p>\n");
			} else {
				StringBuffer zips = new StringBuffer();
				for (int i = 0; i < _rows.size(); i++) {
					row = (String[]) _rows.get(i);
					if (row[0].equals("zip") && (query.equalsIgnoreCase(row[2] + " " + row[3])
						|| query.equalsIgnoreCase(row[2] + " " + row[4])))
						zips.append(row[1]).append(" ");
				}
				if (zips.length() > 0)
					sb.append("<p>zip codes of city name ").append(query)
						.append("<BR><BR>").append(zips).append("</p>\n");
				else
					sb.append("<p>No match for ").append(query).append(".</p>\n");
			}
		}
		return sb.append("</body></html>\n").toString();
	}

	private String[] find(String kind, int col, String value) {
		for (int i = 0; i < _rows.size(); i++) {
			String[] row = (String[]) _rows.get(i);
			if (row[0].equals(kind) && row[col].equals(value)) return row;
		}
		return null;
	}

	private static String getParameter(URI uri, String name) throws IOException {
		if (uri.getRawQuery() == null) return null;
		StringTokenizer st = new StringTokenizer(uri.getRawQuery(), "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), "ISO-8859-1");
		}
		return null;
	}

	/**
	 * Entry point.
	 */
	public static void main(String[] args) throws Exception {
		Options opts = new Options();
		opts.setFromCmdLine(args);
		BasicConfigurator.configure();
		HttpServer server = HttpServer.create(new InetSocketAddress(
			opts.getProperty("bind", "127.0.0.1"), opts.getIntProperty("port", 8081)), 0);
		server.createContext("/", new SiteServer(opts.getProperty("data", "stubs/sites/sites.txt")));
		server.start();
		System.out.println("Sites served on " + server.getAddress());
	}
}
