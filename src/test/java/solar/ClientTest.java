/*
 * Starts a Planet's ServiceManager from conf/planet.cfg on free ports before each test. Source
 * programs' main methods run in background threads, while EventPrinter's main runs in the test
 * thread, and System.out is redirected into a buffer so printed lines can be polled and matched.
 * The shared state is that buffer, the list of source threads and the saved standard streams. stop
 * restores the streams, interrupts each thread and stops the transport of each transport service.
 */
package solar;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import serp.util.Options;

import campus.syslog.SyslogSource;
import solar.service.ServiceManager;
import solar.service.transport.TransportService;
import solar.test.EventPrinter;

/**
 * The programs of sources, operators and applications, started as from the
 * command line, on a Planet of conf/planet.cfg.
 */
public class ClientTest {
	/**
	 * Each record has eleven tab-separated fields ending in a tab, and they map in order to the
	 * eleven attributes of E1 and E2; the [] fields and R2's note 3 are carried through as text.
	 */
	static final String R1 = "1041382412\t2003\tJan\t8\t00:53:32\tInfo\tSCS-1\t140303-3621\t000f34a7efd3\tAssociated\t[]\t";
	static final String R2 = "1041432419\t2003\tJan\t9\t14:46:59\tSyslog\tlast\t[]\t[]\tRepeatLastMessage\t3\t";
	static final String E1 = "[timestamp=1041382412,year=2003,month=Jan,day=8,time=00:53:32,msgtype=Info,"
		+ "apname=SCS-1,clienthost=140303-3621,clientmac=000f34a7efd3,action=Associated,note=[]]";
	static final String E2 = "[timestamp=1041432419,year=2003,month=Jan,day=9,time=14:46:59,msgtype=Syslog,"
		+ "apname=last,clienthost=[],clientmac=[],action=RepeatLastMessage,note=3]";

	private ServiceManager _planet = new ServiceManager();
	private String _port;
	/**
	 * Each source thread is kept so stop can interrupt it after the test.
	 */
	private Vector _threads = new Vector();
	/**
	 * The real streams are captured when the instance is built, before any test replaces them, so
	 * stop can put them back.
	 */
	private PrintStream _out = System.out, _err = System.err;
	private InputStream _in = System.in;
	/**
	 * Receives System.out once start redirects it; the PrintStream is made with autoflush so each
	 * println reaches this buffer at once.
	 */
	private ByteArrayOutputStream _printed = new ByteArrayOutputStream();

	static String freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return Integer.toString(port);
	}

	@Before
	public void start() throws Exception {
		Options opts = new Options();
		opts.load(new FileInputStream("conf/planet.cfg"));
		// _port is kept because args passes it to every program; the core transport gets a
		// separate free port.
		_port = freePort();
		opts.setProperty("transport.port", _port);
		opts.setProperty("core_transport.port", freePort());
		_planet.init(opts);
		// Redirected only after init, so only output produced from here on lands in the buffer the
		// tests read.
		System.setOut(new PrintStream(_printed, true));
	}

	@After
	public void stop() {
		System.setOut(_out);
		System.setErr(_err);
		System.setIn(_in);
		for (int i = 0; i < _threads.size(); i++) ((Thread) _threads.get(i)).interrupt();
		Iterator itr = _planet.getServices().iterator();
		while (itr.hasNext()) {
			Object s = itr.next();
			if (s instanceof TransportService) ((TransportService) s).getTransport().stop();
		}
	}

	/** Start a source's main in a thread, then, a second later, EventPrinter's. */
	void run(final String cls, final String[] source, String[] printer) throws Exception {
		Thread t = new Thread() {
			public void run() {
				try {
					// Any exception from the source's main is discarded; a failing source shows up
					// only as missing printed lines.
					Class.forName(cls).getMethod("main", new Class[] {String[].class})
						.invoke(null, new Object[] {source});
				} catch (Exception ex) {
				}
			}
		};
		_threads.add(t);
		t.start();
		// The one-second pause gives the source time to start before EventPrinter's main runs in
		// this thread.
		Thread.sleep(1000);
		EventPrinter.main(printer);
	}

	String[] args(String more) {
		return ("-host 127.0.0.1 -port " + _port + more).split(" ");
	}

	/** The first n lines EventPrinter printed. */
	String[] printed(int n) throws Exception {
		// Polls up to 150 times at 100 ms, about 15 seconds, and returns every line so far once
		// there are n lines and the nth is not empty; otherwise it fails and shows the whole
		// buffer.
		for (int i = 0; i < 150; i++) {
			String[] lines = _printed.toString().split("\n");
			if (lines.length >= n && lines[n - 1].length() > 0) return lines;
			Thread.sleep(100);
		}
		fail("printed: " + _printed);
		return null;
	}

	/** ClockSource's ticks reach EventPrinter, the count going up by one. */
	@Test
	public void clockSourceToEventPrinter() throws Exception {
		run("solar.test.ClockSource", args(" -sleep 100"), args(""));
		String[] lines = printed(3);
		for (int i = 0; i < 3; i++) {
			assertTrue(lines[i], lines[i].matches("Received: \\[cnt=\\d+,timer=\\d+\\]"));
		}
		// For "Received: [cnt=12,timer=345]", \D* eats "Received: [cnt=", the group takes 12 and
		// ",.*" the rest, leaving "12".
		int cnt = Integer.parseInt(lines[0].replaceAll("\\D*(\\d+),.*", "$1"));
		assertTrue(lines[1].startsWith("Received: [cnt=" + (cnt + 1) + ","));
		assertTrue(lines[2].startsWith("Received: [cnt=" + (cnt + 2) + ","));
	}

	/** With the example subscription file each tick carries one of MutateOperator's names. */
	@Test
	public void subscriptionFileMutatesClock() throws Exception {
		run("solar.test.ClockSource", args(" -sleep 100"), args(" -subfile conf/mutate.xml"));
		String[] lines = printed(2);
		for (int i = 0; i < 2; i++) {
			assertTrue(lines[i], lines[i].matches(
				"Received: \\[cnt=\\d+,timer=\\d+,(Google|Microsoft|IBM|Intel|HP)=cool place\\]"));
		}
	}

	/** Records on SyslogSource's stdin reach EventPrinter subscribed to the source's name. */
	@Test
	public void syslogSourceToEventPrinter() throws Exception {
		PipedOutputStream records = new PipedOutputStream();
		// Stdin becomes the read end of a pipe before the source starts, so the records written
		// below reach its main.
		System.setIn(new PipedInputStream(records));
		run("campus.syslog.SyslogSource", args(""), new String[] {"-host", "127.0.0.1", "-port", _port,
			"-query", "[source=syslog, wlan=campus]"});
		// A further second after run gives the source and the printer time to be connected before
		// any record is written.
		Thread.sleep(1000);
		records.write((R1 + "\n" + R2 + "\n").getBytes());
		records.flush();
		String[] lines = printed(2);
		assertEquals("Received: " + E1, lines[0]);
		assertEquals("Received: " + E2, lines[1]);
		records.close();
	}

	/** Standalone, SyslogSource prints each record; a short one goes to stderr and is skipped. */
	@Test
	public void syslogSourceStandalone() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		// The middle line has only three fields; the test expects it on stderr while R1 and R2 are
		// still printed as E1 and E2.
		System.setIn(new ByteArrayInputStream((R1 + "\n1042011212\t2003\tJan\n" + R2 + "\n").getBytes()));
		// main runs in the test thread, so the assertions see everything it printed once it
		// returns.
		SyslogSource.main(new String[] {"-standalone", "true"});
		assertEquals(E1 + "\n" + E2 + "\n", _printed.toString());
		assertTrue(err.toString().startsWith("1042011212\t2003\tJan\n"));
	}
}
