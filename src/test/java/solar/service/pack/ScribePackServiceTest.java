package solar.service.pack;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import serp.util.Options;

import solar.api.Event;
import solar.api.Id;
import solar.impl.EventFactory;
import solar.service.ServiceManager;
import solar.service.pack.client.PackClient;
import solar.service.pubsub.Publisher;
import solar.service.pubsub.Subscriber;
import solar.service.pubsub.client.PubSubClient;
import solar.service.transport.PastryTransport;
import solar.service.transport.TransportService;
import solar.test.PackReceiver;
import solar.test.ScribeReceiver;

/**
 * A Planet of conf/planet.cfg (free ports, memory limit 5) with the pack
 * service; the test programs' receivers and PackClient publishers reach it
 * over TCP.
 */
public class ScribePackServiceTest {
	static ServiceManager _planet;
	static ScribePackService _pack;
	static int _port;
	static Publisher _pub = new Publisher() {};

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@BeforeClass
	public static void startPlanet() throws Exception {
		Options opts = new Options();
		opts.load(new FileInputStream("conf/planet.cfg"));
		_port = freePort();
		opts.setProperty("transport.port", "" + _port);
		opts.setProperty("core_transport.port", "" + freePort());
		opts.setProperty("pack.memory_limit", "5");
		_planet = new ServiceManager();
		_planet.init(opts);
		_pack = (ScribePackService) _planet.getService("pack");
	}

	@AfterClass
	public static void stopPlanet() {
		((TransportService) _planet.getService("transport")).getTransport().stop();
		PastryTransport core = (PastryTransport)
			((TransportService) _planet.getService("core_transport")).getTransport();
		((rice.pastry.socket.SocketPastryNode) core.getPastryNode()).getTransport().stop();
	}

	static Options opts(String pubid, String subid, String summary) {
		Options opts = new Options();
		opts.setProperty("pubid", pubid);
		opts.setProperty("subid", subid);
		opts.setProperty("summary", summary);
		return opts;
	}

	static Event event(int counter) throws Exception {
		return EventFactory.getPlainEvent("[tstamp=" + System.currentTimeMillis()
			+ ", counter=" + counter + ", value=7]");
	}

	/** Waits until the subscription reached the publisher's root protocol. */
	static void waitForPath(Id pubId) throws Exception {
		for (int i = 0; i < 100 && !_pack._pubrootproto.hasPublisher(pubId); i++) Thread.sleep(50);
		assertTrue(_pack._pubrootproto.hasPublisher(pubId));
	}

	/** Runs job with stdout caught until lines of its lines match regex; gives those. */
	static String[] output(Runnable job, String regex, int lines) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		Vector ret = new Vector();
		try {
			job.run();
			for (int i = 0; i < 200 && ret.size() < lines; i++) {
				Thread.sleep(50);
				ret.clear();
				String[] all = buf.toString().split("\n");
				for (int j = 0; j < all.length; j++)
					if (all[j].matches(regex)) ret.add(all[j]);
			}
		} finally {
			System.setOut(out);
		}
		return (String[]) ret.toArray(new String[0]);
	}

	@Test
	public void packReceiverCountsLossWhenPackingUnderMemoryLimit() throws Exception {
		final PackClient sender = new PackClient("127.0.0.1", _port, new Options());
		sender.attachPublisher(new Id("p1"), _pub);
		String[] lines = output(new Runnable() {
			public void run() {
				try {
					new PackReceiver().run(new PackClient("127.0.0.1", _port, new Options()),
						opts("p1", "s1", "true"));
					waitForPath(new Id("p1"));
					for (int i = 0; i < 1000; i++) sender.publish(new Id("p1"), event(i));
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		}, "\\d+ [\\d.E-]+ [\\d.E-]+", 2);
		// "lost rate latency" per 100 events received
		assertTrue(lines.length > 0);
		String last = lines[lines.length - 1];
		assertTrue(last, Integer.parseInt(last.split(" ")[0]) > 0);
	}

	@Test
	public void laterSubscriberGetsEventsFromThenOn() throws Exception {
		final PackClient sender = new PackClient("127.0.0.1", _port, new Options());
		sender.attachPublisher(new Id("p2"), _pub);
		// no subscriber yet: dropped
		for (int i = 0; i < 5; i++) sender.publish(new Id("p2"), event(i));
		String[] lines = output(new Runnable() {
			public void run() {
				try {
					new PackReceiver().run(new PackClient("127.0.0.1", _port, new Options()),
						opts("p2", "s2", "false"));
					waitForPath(new Id("p2"));
					for (int i = 5; i < 10; i++) {
						sender.publish(new Id("p2"), event(i));
						Thread.sleep(20);
					}
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		}, "counter .*", 5);
		assertEquals(5, lines.length);
		for (int i = 0; i < 5; i++)
			assertTrue(lines[i], lines[i].matches("counter " + (5 + i) + " latency \\d+"));
	}

	@Test
	public void scribeReceiverPrintsCountersInOrder() throws Exception {
		final PubSubClient sender = new PubSubClient("127.0.0.1", _port, new Options());
		sender.addPublisher(new Id("pubsub-pub"), _pub);
		String[] lines = output(new Runnable() {
			public void run() {
				try {
					new ScribeReceiver().run(new PubSubClient("127.0.0.1", _port, new Options()),
						new Options());
					waitForPath(new Id("pubsub-pub"));
					for (int i = 0; i < 3; i++) {
						sender.publish(new Id("pubsub-pub"), event(i));
						Thread.sleep(20);
					}
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		}, "Counter: .*", 3);
		assertEquals(3, lines.length);
		for (int i = 0; i < 3; i++)
			assertTrue(lines[i], lines[i].matches("Counter: " + i + " Delayed: \\d+"));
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
		_pack.subscribe(pubId, subId, "<pack/>");
		Id fakeId = ScribePackService.makeFakeId(pubId, subId);
		for (int i = 0; i < 100 && !_pack._subrootproto.hasPublisher(fakeId); i++) Thread.sleep(50);
		_pack.publish(pubId, event(1));
		for (int i = 0; i < 100 && got.isEmpty(); i++) Thread.sleep(50);
		assertEquals("1", got.get(0));
	}

	@Test
	public void attachStateIsChecked() throws Exception {
		Id pubId = new Id("rule-pub");
		Id subId = new Id("rule-sub");
		try {
			_pack.publish(pubId, event(0));
			fail("published before attach");
		} catch (PackException expected) {
		}
		try {
			_pack.subscribe(pubId, subId, null);
			fail("subscribed before attach");
		} catch (PackException expected) {
		}
		_pack.attachPublisher(pubId, _pub);
		try {
			_pack.attachPublisher(pubId, _pub);
			fail("publisher attached twice");
		} catch (PackException expected) {
		}
		_pack.attachSubscriber(subId, null);
		try {
			_pack.attachSubscriber(subId, null);
			fail("subscriber attached twice");
		} catch (PackException expected) {
		}
	}
}
