package campus.sysnort;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rice.pastry.socket.SocketPastryNode;

import serp.util.Options;

import solar.service.ServiceManager;
import solar.service.SolarServices;
import solar.service.transport.PastryTransport;
import solar.service.transport.TransportService;

/**
 * The two programs in one JVM, each with its own services and overlay node:
 * the sensor publishes records through its pack service, the app's triggers
 * of conf/sysnort.xml get them through its own.
 */
public class SysnortTest {
	static ServiceManager _sensorSm, _appSm;
	static ByteArrayOutputStream _out = new ByteArrayOutputStream();
	/**
	 * Restored only in stop(), because the triggers keep printing into _out while the tests run.
	 */
	static PrintStream _stdout = System.out;

	static Options cfg(String file, int port) throws Exception {
		Options opts = new Options();
		opts.load(new FileInputStream(file));
		opts.setProperty("core_transport.port", Integer.toString(port));
		return opts;
	}

	/**
	 * The timestamp is 1042021800 + s seconds, and the client host is "h-" plus the MAC.
	 */
	static String rec(int s, String ap, String mac, String action) {
		return (1042021800 + s) + "\t2003\tJan\t8\t10:30:00\tInfo\t" + ap + "\th-" + mac + "\t" + mac
			+ "\t" + action + "\t[]\t";
	}

	@BeforeClass
	public static void run() throws Exception {
		// Removed so the hotspot test sees a plot made by this run.
		new File("target/hotspot.png").delete();
		// Two free ports, one for each program's overlay node.
		ServerSocket s1 = new ServerSocket(0), s2 = new ServerSocket(0);
		int p1 = s1.getLocalPort(), p2 = s2.getLocalPort();
		s1.close();
		s2.close();
		SysnortSensor sensor = new SysnortSensor(cfg("conf/sysnort-sensor.cfg", p1));
		// Taken before the singleton is replaced, so stop() can still reach the sensor's
		// transport.
		_sensorSm = SolarServices.getInstance();
		// the app's process has a SolarServices of its own
		Field f = SolarServices.class.getDeclaredField("_instance");
		f.setAccessible(true);
		f.set(null, _appSm = new ServiceManager());
		Options app = cfg("conf/sysnort-app.cfg", p2);
		// The app's node joins the overlay through the sensor's node.
		app.setProperty("core_transport.bootstrap", "127.0.0.1:" + p1);
		app.setProperty("triggers", "conf/sysnort.xml");
		new SysnortApp(app).run();
		// A fixed second before the sensor starts publishing.
		Thread.sleep(1000);

		StringBuffer in = new StringBuffer(rec(0, "Intern1", "000f34a7efd3", "Associated") + "\n");
		in.append("1042021801\t2003\tJan\n"); // a short record is skipped
		// One MAC, 10 s apart at s = 10–60, alternating Intern1 and Intern2. This is the flicker.
		for (int i = 0; i < 6; i++)
			in.append(rec(10 * i + 10, i % 2 == 0 ? "Intern1" : "Intern2", "00a0c9000f11", "Associated") + "\n");
		// Eleven different clients at SCS-1 at s = 70–80. The eleventh makes the hotspot.
		for (int i = 0; i < 11; i++)
			in.append(rec(70 + i, "SCS-1", "00a0c90001" + (10 + i), "Associated") + "\n");
		InputStream stdin = System.in;
		// Capture starts here and lasts through every test, since waitFor reads _out.
		System.setOut(new PrintStream(_out, true));
		System.setIn(new ByteArrayInputStream(in.toString().getBytes()));
		try {
			// Runs in this thread until the stdin above is exhausted.
			sensor.run();
		} finally {
			System.setIn(stdin);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		System.setOut(_stdout);
		ServiceManager[] sms = {_sensorSm, _appSm};
		for (int i = 0; i < sms.length; i++) {
			// Stopping both nodes' transports closes their sockets.
			TransportService ts = (TransportService) sms[i].getService("core_transport");
			((SocketPastryNode) ((PastryTransport) ts.getTransport()).getPastryNode()).getTransport().stop();
		}
	}

	static String waitFor(String text) throws Exception {
		// Up to 100 × 50 ms = 5 s for the text to appear. Returns it through the end of its line.
		for (int i = 0; i < 100 && _out.toString().indexOf(text) == -1; i++) Thread.sleep(50);
		String out = _out.toString();
		int at = out.indexOf(text);
		assertTrue(out, at != -1);
		return out.substring(at, out.indexOf("\n", at));
	}

	/** The sensor prints each event; a listed card's record reaches MissingCard. */
	@Test
	public void missingCard() throws Exception {
		assertTrue(waitFor("[timestamp=1042021800,").endsWith("action=Associated,note=[]]"));
		assertTrue(waitFor("MissingCard: ").matches("MissingCard: 000f34a7efd3 .* 2003 Intern1 Associated \\[\\]"));
	}

	/** A client back at its APs four times within the window is a flicker. */
	@Test
	public void flicker() throws Exception {
		assertTrue(waitFor("Flicker: ").matches("Flicker: 00a0c9000f11 .* \\[Intern1, Intern2\\]"));
	}

	/** The eleventh client at an AP is a hotspot; the data file is rewritten and plotted. */
	@Test
	public void hotspot() throws Exception {
		assertTrue(waitFor("Hotspot: ").matches("Hotspot: 11 SCS-1 .* 2003"));
		File plot = new File("target/hotspot.png");
		for (int i = 0; i < 100 && plot.length() == 0; i++) Thread.sleep(50);
		assertTrue(plot.length() > 0);
		// the line is printed before the data file is rewritten
		String lines = "";
		// The sleep sits in the update part, so the file is reread after each pause, up to 100
		// times.
		for (int i = 0; i < 100 && lines.indexOf("SCS-1 11\n") == -1; i++, Thread.sleep(50))
			lines = new String(Files.readAllBytes(new File("target/hotspot.txt").toPath()));
		// Intern2 holds only the flicker MAC, which was last seen there at s = 60.
		assertTrue(lines, lines.indexOf("SCS-1 11\n") != -1 && lines.indexOf("Intern2 1\n") != -1);
	}

	/** A class that does not exist, or MissingCard without cards, stops the app at start. */
	@Test
	public void badTriggerFiles() throws Exception {
		// Each case is class name, argument name and expected message. A missing class's message
		// is its name, and MissingCard here gets only an smtp argument.
		String[][] cases = {
			{"campus.sysnort.trigger.NoSuchTrigger", "", "campus.sysnort.trigger.NoSuchTrigger"},
			{"campus.sysnort.trigger.MissingCardTrigger", "smtp", "List of missing cards not specified."},
		};
		File f = File.createTempFile("sysnort", ".xml");
		f.deleteOnExit();
		for (int i = 0; i < cases.length; i++) {
			FileWriter w = new FileWriter(f);
			w.write("<sysnort><trigger name=\"t\" classname=\"" + cases[i][0] + "\" codebase=\"file:target/classes/\">"
				+ "<argument name=\"" + cases[i][1] + "\" value=\"127.0.0.1\"/></trigger></sysnort>");
			w.close();
			Options opts = new Options();
			opts.setProperty("triggers", f.getPath());
			try {
				// The constructor alone reads and checks the trigger file.
				new SysnortApp(opts);
				fail(cases[i][0]);
			} catch (Exception e) {
				assertEquals(cases[i][2], e.getMessage());
			}
		}
	}
}
