/*
 * Starts one Planet for the whole class through Planet.main, resetting the SolarServices singleton
 * by reflection before and after, and keeps its pack service in _pack. Some tests run sender
 * programs in daemon threads and receiver mains in the test thread, then poll the redirected
 * System.out for matching lines. Others call the pack service directly, swapping its protocol
 * objects and inspecting its tables. Each test uses its own publisher and subscriber ids, because
 * the Planet, the output buffer and the no-op publisher are shared by all tests.
 */
package solar.service.pack;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solar.Planet;
import solar.api.Event;
import solar.api.Id;
import solar.impl.EventFactory;
import solar.service.ServiceManager;
import solar.service.SolarServices;
import solar.service.pack.comm.PackEvent;
import solar.service.pack.proto.BufferedEvent;
import solar.service.pack.proto.ForwardProtocol;
import solar.service.pack.proto.OutputProtocol;
import solar.service.pubsub.Publisher;
import solar.service.pubsub.Subscriber;
import solar.service.transport.PastryTransport;
import solar.service.transport.SocketAddress;
import solar.service.transport.TransportService;
import solar.test.PackReceiver;
import solar.test.ScribeReceiver;

/**
 * A Planet started as the program is, of conf/planet.cfg (free ports, memory
 * limit 5), with the pack service; the test programs reach it over TCP.
 */
public class ScribePackServiceTest {
	/**
	 * The test shares the service's package, so it can read and replace fields such as _fwdproto,
	 * _subrootproto, _fakeids and _subtasks.
	 */
	static ScribePackService _pack;
	static String _port;
	static PrintStream _out = System.out;
	static ByteArrayOutputStream _buf = new ByteArrayOutputStream();
	/**
	 * An anonymous Publisher with no members of its own, attached under several ids.
	 */
	static Publisher _pub = new Publisher() {};

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Gives this process a SolarServices of its own, as a Planet's has. */
	static void newSolarServices() throws Exception {
		// Replaces the private static _instance with a new ServiceManager, so getInstance after
		// Planet.main returns a manager this class created, and later classes start without this
		// Planet.
		Field f = SolarServices.class.getDeclaredField("_instance");
		f.setAccessible(true);
		f.set(null, new ServiceManager());
	}

	@BeforeClass
	public static void startPlanet() throws Exception {
		newSolarServices();
		_port = "" + freePort();
		// The options add free ports and a pack memory limit of 5 on top of conf/planet.cfg.
		Planet.main(new String[] { "-cfg", "conf/planet.cfg", "-transport.port", _port,
			"-core_transport.port", "" + freePort(), "-pack.memory_limit", "5" });
		_pack = (ScribePackService) SolarServices.getInstance().getService("pack");
		// Redirected after startup, so only output produced from here on lands in the buffer the
		// tests read.
		System.setOut(new PrintStream(_buf, true));
	}

	@AfterClass
	public static void stopPlanet() throws Exception {
		System.setOut(_out);
		// Stops the TCP transport, then the socket transport of the Pastry node behind
		// core_transport, before resetting the singleton.
		ServiceManager planet = SolarServices.getInstance();
		((TransportService) planet.getService("transport")).getTransport().stop();
		PastryTransport core = (PastryTransport)
			((TransportService) planet.getService("core_transport")).getTransport();
		((rice.pastry.socket.SocketPastryNode) core.getPastryNode()).getTransport().stop();
		newSolarServices();
	}

	static Event event(int counter) throws Exception {
		// For example, counter 3 gives "[tstamp=<now in ms>, counter=3, value=7]".
		return EventFactory.getPlainEvent("[tstamp=" + System.currentTimeMillis()
			+ ", counter=" + counter + ", value=7]");
	}

	/** A test program's command line: the Planet's host and port, then options. */
	static String[] args(String options) {
		return ("-host 127.0.0.1 -port " + _port + options).split(" ");
	}

	/** Runs a sender's main in a thread of its own, until it is interrupted. */
	static Thread start(final String program, final String options) {
		Thread t = new Thread() {
			public void run() {
				try {
					Class.forName(program).getMethod("main", new Class[] { String[].class })
						.invoke(null, new Object[] { args(options) });
				} catch (Exception ex) {
				}
			}
		};
		// A daemon thread does not keep the JVM alive if the sender ignores its interrupt.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits for n lines of the programs' output that match regex; gives those. */
	static String[] lines(String regex, int n) throws Exception {
		Vector ret = new Vector();
		// Rescans the whole buffer every 50 ms, up to 200 times or about 10 seconds; it may return
		// fewer than n lines, which callers check.
		for (int i = 0; i < 200 && ret.size() < n; i++) {
			Thread.sleep(50);
			ret.clear();
			String[] all = _buf.toString().split("\n");
			for (int j = 0; j < all.length; j++)
				if (all[j].matches(regex)) ret.add(all[j]);
		}
		return (String[]) ret.toArray(new String[0]);
	}

	/** Asserts that n lines follow each other from a counter above 0. */
	static void assertCounting(String[] lines, String before, String after, int n) {
		assertTrue(lines.length >= n);
		// The counter is the second space-separated word, so "counter 12 latency 5" gives 12, and
		// the following lines must carry 13, 14 and so on.
		int first = Integer.parseInt(lines[0].split(" ")[1]);
		assertTrue(lines[0], first > 0);
		for (int i = 0; i < n; i++)
			assertTrue(lines[i], lines[i].matches(before + (first + i) + after));
	}

	@Test
	public void packReceiverCountsLossWhenPackingUnderMemoryLimit() throws Exception {
		Thread sender = start("solar.test.PackSender", " -pubid p1 -batch 50 -interval 200");
		PackReceiver.main(args(" -pubid p1 -subid s1"));
		// Matches summary lines of three numbers; the test expects a positive loss count, with
		// batches of 50 against a memory limit of 5.
		String[] lines = lines("\\d+ [\\d.E-]+ [\\d.E-]+", 2);
		sender.interrupt();
		// "lost rate latency" per 100 events received
		assertTrue(lines.length > 0);
		String last = lines[lines.length - 1];
		assertTrue(last, Integer.parseInt(last.split(" ")[0]) > 0);
	}

	@Test
	public void laterSubscriberGetsEventsFromThenOn() throws Exception {
		Thread sender = start("solar.test.PackSender", " -pubid p2 -batch 1 -interval 50");
		// The sender runs 300 ms before the receiver subscribes.
		Thread.sleep(300);
		PackReceiver.main(args(" -pubid p2 -subid s2 -summary false"));
		String[] lines = lines("counter .*", 5);
		sender.interrupt();
		// the events before the subscription reach no one
		assertCounting(lines, "counter ", " latency \\d+", 5);
	}

	@Test
	public void scribeReceiverPrintsCountersInOrder() throws Exception {
		Thread sender = start("solar.test.ScribeSender", "");
		// The Scribe sender gets a 1.5-second head start before the receiver runs.
		Thread.sleep(1500);
		ScribeReceiver.main(args(""));
		String[] lines = lines("Counter: .*", 3);
		sender.interrupt();
		assertCounting(lines, "Counter: ", " Delayed: \\d+", 3);
	}

	@Test
	public void localSubscriberGetsLocalPublisherEventsUnderStringPolicy() throws Exception {
		final Vector got = new Vector();
		Id pubId = new Id("local-pub");
		Id subId = new Id("local-sub");
		_pack.attachPublisher(pubId, _pub);
		_pack.attachSubscriber(subId, new Subscriber() {
			public void handleEvent(Event evt) {
				got.add(evt.getValue("counter"));
			}
		});
		// "<pack/>" is passed as the policy string.
		_pack.subscribe(pubId, subId, "<pack/>");
		Id fakeId = ScribePackService.makeFakeId(pubId, subId);
		// Waits up to 5 seconds for the subscriber-root protocol to know the fake id before
		// publishing, so the event is not published ahead of the subscription.
		for (int i = 0; i < 100 && !_pack._subrootproto.hasPublisher(fakeId); i++) Thread.sleep(50);
		_pack.publish(pubId, event(1));
		for (int i = 0; i < 100 && got.isEmpty(); i++) Thread.sleep(50);
		assertEquals("1", got.get(0));
	}

	@Test
	public void attachStateIsChecked() throws Exception {
		Id pubId = new Id("rule-pub");
		try {
			// Publishing under an id with no attached publisher must throw, and so must attaching
			// the same id a second time.
			_pack.publish(pubId, event(0));
			fail("published before attach");
		} catch (PackException expected) {
		}
		_pack.attachPublisher(pubId, _pub);
		try {
			_pack.attachPublisher(pubId, _pub);
			fail("publisher attached twice");
		} catch (PackException expected) {
		}
	}

	@Test
	public void rootPublishGoesDownMarkedForwardingWhileFakeIdsAreAdded() throws Exception {
		final Id pubId = new Id("root-pub");
		ForwardProtocol fwd = _pack._fwdproto, down = new ForwardProtocol(75, 300, 1000);
		OutputProtocol subroot = _pack._subrootproto;
		down.addPublisher(pubId);
		down.addSubscriber(pubId, new Id("root-sub"), null, new SocketAddress("127.0.0.1", 1));
		// each put at a subscriber root meets a subscription that adds a fake id
		_pack._fakeids.put(pubId, new HashSet(Arrays.asList(new Id[] { new Id("f1"), new Id("f2") })));
		_pack._subrootproto = new OutputProtocol(75, 300, 1000) {
			public boolean hasPublisher(Id fakeId) { return true; }
			public void putEvent(Event evt, Id subId) {
				((Set) _pack._fakeids.get(pubId)).add(new Id("f" + System.nanoTime()));
			}
		};
		_pack._fwdproto = down;
		_pack.attachPublisher(pubId, _pub);
		try {
			_pack.publish(pubId, event(1));
		} finally {
			// The real protocols are put back even if publish throws, because _pack is shared with
			// the other tests.
			_pack._subrootproto = subroot;
			_pack._fwdproto = fwd;
		}
		assertTrue(((PackEvent) ((BufferedEvent) down.getEvent()).getEvent()).isForwarding());
	}

	@Test
	public void subscribingAgainCancelsTheEarlierResend() throws Exception {
		Id pubId = new Id("again-pub");
		Id subId = new Id("again-sub");
		_pack.attachSubscriber(subId, new Subscriber() { public void handleEvent(Event evt) {} });
		_pack.subscribe(pubId, subId, null);
		// _subtasks maps a publisher id to a Hashtable from subscriber id to its resend TimerTask;
		// TimerTask.cancel returns false when the task can no longer run, which the test takes as
		// the second subscribe having cancelled it.
		TimerTask first = (TimerTask) ((Hashtable) _pack._subtasks.get(pubId)).get(subId);
		_pack.subscribe(pubId, subId, null);
		assertFalse(first.cancel());
	}
}
