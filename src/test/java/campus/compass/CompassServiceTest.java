package campus.compass;

import static org.junit.Assert.*;

import campus.Location;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import serp.util.Options;

import solar.service.ServiceManager;
import solar.util.NetUtil;
import solar.util.StringUtil;

/**
 * A Planet's compass service with its proxy, which reaches a web server on
 * 127.0.0.1, and location by access point: the AP "localhost" is snmpd on
 * 127.0.0.1:161 with stubs/snmpd.conf, whose client table holds 127.0.0.1.
 */
public class CompassServiceTest {
	static final String PAGE = "<html><head><title>T</title></head><body bgcolor=white><p>Hi</p></body></html>";

	static File _dir;
	static HttpServer _web;
	static int _proxyPort;
	static String _localIp;
	static ServerSocket _relay;

	@BeforeClass
	public static void startPlanet() throws Exception {
		// Everything the service reads lives under this directory. stop() removes only the files
		// here and in muffin/, so nothing deeper may be created.
		_dir = Files.createTempDirectory("compass").toFile();
		// The first iplocator line is keyed by this address, so a page fetched from this host
		// shows the Lebanon location. The log test also checks that the hashed address is not a
		// plain MD5 of it.
		_localIp = NetUtil.getIpAddress(InetAddress.getLocalHost());
		// the second line, as a location of certainty 0 is saved, ends in its empty certainty
		write("iplocator", _localIp + ",,Lebanon,NH,US,03766,95\n127.0.0.9,,,,,,\n");
		new File(_dir, "muffin").mkdir();
		// Binding port 0 picks a free port. It is released at once so the proxy can bind it
		// through muffin.props.
		ServerSocket ss = new ServerSocket(0);
		_proxyPort = ss.getLocalPort();
		ss.close();
		write("muffin/muffin.props", "muffin.bind=127.0.0.1\nmuffin.port=" + _proxyPort + "\n");
		// Logger writes compass.log, one line per exchange. The first test counts exactly three
		// lines there.
		write("muffin/default.conf", "muffin.filters=org.sellelia.muffin.filter.Logger org.sellelia.muffin.filter.Compass\n"
			+ "Logger.logfile=" + new File(_dir, "compass.log").getPath() + "\n");
		// Set before ServiceManager.init, which starts the proxy from this directory.
		System.setProperty("muffin.dir", new File(_dir, "muffin").getPath());

		_web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_web.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				// Only /page.html has a head and body. Every other path gets a bare fragment with
				// no body tag.
				byte[] body = (path.equals("/page.html") ? PAGE : "<p>no body</p>").getBytes();
				// A .txt path is served as text/plain, which the proxy passes unchanged.
				ex.getResponseHeaders().set("Content-Type", path.endsWith(".txt") ? "text/plain" : "text/html");
				// The exact length is sent, and the log records it as the response size.
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		_web.start();

		// the campus map: the building of the AP "localhost"
		write("buildings.map", "localhost,library,Baker Library,?,?,?,?,?\n");
		write("aplocate.map", "");
		write("apconfig.map", "");
		// Stands in for the syslog host with a backlog of 1. The service connects here, and
		// clientAtItsAccessPoint accepts that connection to feed it records.
		_relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// An accept with no connecting service fails after 5 s instead of blocking the test.
		_relay.setSoTimeout(5000);

		Options opts = new Options();
		opts.setProperty("services", "compass");
		opts.setProperty("compass.class", "campus.compass.CompassService");
		opts.setProperty("compass.iplocator", new File(_dir, "iplocator").getPath());
		opts.setProperty("compass.community", "public");
		opts.setProperty("compass.mappath", _dir.getPath());
		opts.setProperty("compass.snmpscript", "script/snmp/poll_one.pl");
		opts.setProperty("compass.sysloghost", "127.0.0.1");
		opts.setProperty("compass.syslogport", Integer.toString(_relay.getLocalPort()));
		new ServiceManager().init(opts);
		// Waits up to 50 × 100 ms = 5 s for the proxy to accept. If it never does, setup returns
		// anyway and the first get fails.
		for (int i = 0; i < 50; i++) {
			try {
				new Socket("127.0.0.1", _proxyPort).close();
				return;
			} catch (IOException ex) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() throws IOException {
		_web.stop(0);
		_relay.close();
		// File.delete refuses a non-empty directory, so muffin/ is emptied first. The listing that
		// follows then removes it with the other files.
		File[] f = new File(_dir, "muffin").listFiles();
		for (int i = 0; i < f.length; i++) f[i].delete();
		f = _dir.listFiles();
		for (int i = 0; i < f.length; i++) f[i].delete();
		_dir.delete();
	}

	static void write(String name, String text) throws IOException {
		FileWriter w = new FileWriter(new File(_dir, name));
		w.write(text);
		w.close();
	}

	static String get(String path) throws IOException {
		// The request names the web server itself. The Proxy argument below makes it travel
		// through the compass proxy.
		URL url = new URL("http://127.0.0.1:" + _web.getAddress().getPort() + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection(
			new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", _proxyPort)));
		InputStream in = c.getInputStream();
		// ISO-8859-1 maps each byte to one char, so string lengths equal byte counts.
		String ret = new String(in.readAllBytes(), "ISO-8859-1");
		in.close();
		return ret;
	}

	/**
	 * A page gets the style after its title and the bar, with the client's
	 * location, once after body; a page with no body gets the bar at its end;
	 * text passes untouched; each exchange is logged with the address hashed.
	 */
	@Test
	public void pagesThroughTheProxy() throws Exception {
		String page = get("/page.html?compass=true");
		int style = page.indexOf("</title><style>");
		int bar = page.indexOf("<body bgcolor=white><table");
		assertTrue(style > 0 && bar > style);
		// The bar is inserted only once when its first and last occurrence are the same.
		assertEquals(page.indexOf("<b>Local</b>"), page.lastIndexOf("<b>Local</b>"));
		// The file's certainty 95 is shown as 0.95.
		assertTrue(page.indexOf("Lebanon NH US 03766 (Certainty: 0.95).") > bar);
		assertTrue(page.endsWith("<p>Hi</p></body></html>"));

		String nobody = get("/nobody.html");
		assertTrue(nobody.startsWith("<p>no body</p><table"));
		assertTrue(nobody.endsWith("</table></td></tr></table>\n"));
		assertEquals("<p>no body</p>", get("/data.txt"));

		// One line per get above: page, nobody and data.txt.
		List lines = Files.readAllLines(new File(_dir, "compass.log").toPath());
		assertEquals(3, lines.size());
		// Space-separated fields: 0 is a start time and 1 the hashed address. Fields 2–6 are
		// protocol, method, host, port and query. Field 7 is a time no earlier than field 0, and
		// fields 8–11 are protocol, status, type and length.
		String[] f = ((String) lines.get(0)).split(" ");
		MessageDigest md = MessageDigest.getInstance("MD5");
		assertTrue(f[1].matches("[0-9a-f]{32}") && !f[1].equals(StringUtil.toHexString(md.digest(_localIp.getBytes()))));
		// The same client gives the same hash on every line.
		assertEquals(f[1], ((String) lines.get(1)).split(" ")[1]);
		assertEquals("HTTP/1.1 GET 127.0.0.1 " + _web.getAddress().getPort() + " compass=true",
			f[2] + " " + f[3] + " " + f[4] + " " + f[5] + " " + f[6]);
		assertEquals("HTTP/1.1 200 text/html " + PAGE.length(), f[8] + " " + f[9] + " " + f[10] + " " + f[11]);
		assertTrue(Long.parseLong(f[7]) >= Long.parseLong(f[0]));
		f = ((String) lines.get(2)).split(" ");
		// With no compass parameter the query is logged as compass=false. "<p>no body</p>" is 3 +
		// 7 + 4 = 14 bytes.
		assertEquals("compass=false text/plain 14", f[6] + " " + f[10] + " " + f[11]);
	}

	/**
	 * A record of a client associated at the AP, fed as InputRelay does, has
	 * the AP polled; the page of a client the AP reports then names the AP's
	 * building, and its footer the AP, its uptime and its client count.
	 */
	@Test
	public void clientAtItsAccessPoint() throws Exception {
		// Blocks until the service connects to the relay, or fails after the 5 s timeout.
		Socket feed = _relay.accept();
		PrintWriter out = new PrintWriter(feed.getOutputStream(), true);
		// A tab-separated record in SyslogParser's output form, from the AP "localhost".
		out.println("1041416974\t2003\tJan\t8\t10:29:34\tInfo\tlocalhost\t140303-5538\t000d655d87b6\tAssociated\t[]\t");
		try {
			// Up to 100 × 50 ms = 5 s for a poll to tie this host's address to an AP.
			for (int i = 0; i < 100 && CompassService.getApStatByIp(_localIp) == null; i++)
				Thread.sleep(50);
			String page = get("/page.html");
			assertTrue(page.indexOf("Baker Library <a href=") > 0);
			// Zip 03755 and certainty 0.9 differ from the iplocator line. The location therefore
			// comes from the AP's building, not the file.
			assertTrue(page.indexOf("NH US 03755 (Certainty: 0.9).") > 0);
			assertTrue(page.matches("(?s).*You are using access point \\[localhost\\], which has been up for "
				+ "\\[[0-9:.]+\\] and there are \\[2\\] clients associated\\..*"));
		} finally {
			// the other tests locate by the file and count the proxy's log lines
			CompassService._snmploc = null;
			// Truncating the log keeps pagesThroughTheProxy at three lines whichever order the
			// tests run in.
			new FileWriter(new File(_dir, "compass.log")).close();
			feed.close();
		}
	}

	/**
	 * An address missing from the file is located through the IP locator
	 * site, with its zip from the search site, and the file is rewritten.
	 */
	@Test
	public void missingAddressLocatedAndSaved() throws Exception {
		// The ip row gives country, state, city and certainty for 127.0.0.5. The zip row supplies
		// the zip of Hanover, NH.
		HttpServer sites = ZipCodeSourceTest.startSites(
			"ip,127.0.0.5,United States,New Hampshire,Hanover,80\n"
			+ "zip,03755,Hanover,NH,New Hampshire,Grafton,603\n");
		try {
			GeobytesSource._lastVisited = 0;
			Location loc = CompassService.getLocationByIp("127.0.0.5");
			// "United States" and "New Hampshire" come back as the codes US and NH. Certainty 80
			// is kept as is.
			assertEquals("Hanover NH US 03755 80", loc.getCity() + " " + loc.getState() + " "
				+ loc.getCountry() + " " + loc.getZipCode() + " " + loc.getCertainty());
		} finally {
			ZipCodeSourceTest.stopSites(sites);
		}
		// The saved line has the same layout as the lines written in setup, second field empty.
		assertTrue(Files.readAllLines(new File(_dir, "iplocator").toPath())
			.contains("127.0.0.5,,Hanover,NH,US,03755,80"));
	}

	/** An empty field on the IP locator page is an empty value; an unknown country code has no name. */
	@Test
	public void emptyFieldAndUnknownCode() throws Exception {
		HttpServer sites = ZipCodeSourceTest.startSites("ip,127.0.0.6,United States,New Hampshire,,80\n");
		try {
			GeobytesSource._lastVisited = 0;
			Location loc = GeobytesSource.getLocationByIp("127.0.0.6");
			// The empty city field yields an empty string between "|" and the state.
			assertEquals("|NH US 80", loc.getCity() + "|" + loc.getState() + " " + loc.getCountry() + " " + loc.getCertainty());
		} finally {
			ZipCodeSourceTest.stopSites(sites);
		}
		assertNull(CountryCode.getCountryName("QQ"));
		assertEquals("Germany", CountryCode.getCountryName("DE"));
	}

	/** Reserved ranges are refused, the dialup range has one place. */
	@Test
	public void locationRules() throws Exception {
		try {
			// 10.x.x.x is refused before any file or site lookup.
			CompassService.getLocationByIp("10.1.2.3");
			fail();
		} catch (IllegalArgumentException ex) {
			assertEquals("Reserved non-routable IP.", ex.getMessage());
		}
		// This address lies in the dialup range. It gets one fixed place with certainty 85 and is
		// saved like a looked-up address.
		assertEquals(" Anytown ST US 00000 (Certainty: 0.85)", CompassService.getLocationByIp("203.0.113.7").toString());
		assertTrue(Files.readAllLines(new File(_dir, "iplocator").toPath())
			.contains("203.0.113.7,,Anytown,ST,US,00000,85"));
	}
}
