/*
 * Runs ZipCodeSource against a local HTTP server that answers from a small comma-separated table
 * and is set as the JVM-wide HTTP proxy. CompassServiceTest also calls startSites and stopSites,
 * and each start must be paired with a stop so that the proxy properties do not reach later tests.
 */
package campus.compass;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sites.SiteServer;

public class ZipCodeSourceTest {

	/** The site stand-in on a free port, serving table, made the JVM's HTTP proxy. */
	static HttpServer startSites(String table) throws Exception {
		File data = File.createTempFile("sites", ".txt");
		data.deleteOnExit();
		FileWriter w = new FileWriter(data);
		w.write(table);
		w.close();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new SiteServer(data.getPath()));
		server.start();
		// From here on, every HttpURLConnection in this JVM that is opened without an explicit
		// proxy goes to this server, whatever host its URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return server;
	}

	static void stopSites(HttpServer server) {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** main prints the zip of Hanover, New Hampshire, then the city and state of 03766; an unknown city fails. */
	@Test
	public void zipAndRegionThroughTheSearchPage() throws Exception {
		HttpServer sites = startSites("zip,03755,Hanover,NH,New Hampshire,Grafton,603\n"
			+ "zip,03766,Lebanon,NH,New Hampshire,Grafton,603\n");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf, true));
			ZipCodeSource.main(new String[0]);
			System.setOut(out);
			// Dropping carriage returns lets the check pass whatever line separator println
			// writes.
			assertEquals("03755\nLebanon\nNH\n", buf.toString().replace("\r", ""));
			try {
				ZipCodeSource.getZipCode("Nowhere", "NH");
				fail();
			} catch (Exception ex) {
				assertEquals("City/State not found.", ex.getMessage());
			}
		} finally {
			// Restores stdout again in case main threw before the first restore.
			System.setOut(out);
			stopSites(sites);
		}
	}
}
