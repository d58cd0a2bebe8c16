/*
 * Starts core transport services through a ServiceManager from option text, joins a second node to
 * the first by giving it the first node's port as bootstrap, sends an event to the address of a
 * key from the second node, and checks what a listener on the first node records. Every started
 * service is kept in _services so that stop() can stop its Pastry node's socket transport after
 * each test. A second test checks that a PastryAddress parses back from its bytes, both alone and
 * at an offset inside a larger buffer.
 */
package solar.service.transport;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import rice.pastry.PastryNode;
import rice.pastry.socket.SocketPastryNode;

import serp.util.Options;

import solar.api.Address;
import solar.api.Adu;
import solar.api.Attribute;
import solar.api.Event;
import solar.api.Id;
import solar.impl.EventFactory;
import solar.service.ServiceManager;

/**
 * Core transports of Planets joined in one overlay: what one sends to the
 * address of a key arrives at the overlay's first node.
 */
public class PastryTransportServiceTest {
	/**
	 * Each service start() makes, so stop() still reaches it when an assertion fails partway
	 * through a test.
	 */
	private Vector _services = new Vector();

	/** Records the events and headers that reach it. */
	static class Recorder implements TransportListener {
		Vector _units = new Vector();

		public void dataReceived(Adu adu, Header header) {
			// Adu and header are stored together as one array, which waitFor hands back and the
			// test reads as unit[0] and unit[1].
			_units.add(new Object[] {adu, header});
		}

		public void connectionOpened(Address peer) {}

		public void connectionClosed(Address peer) {}
	}

	/**
	 * Binding port 0 makes the system pick a free port; the socket is closed so the service can
	 * bind that port itself.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	PastryTransportService start(String protocol, int port, boolean serialize, int bootstrap) throws Exception {
		Options opts = new Options();
		// A bootstrap of 0 leaves the bootstrap line out, as for the first node; a positive one
		// points the node at that port on 127.0.0.1.
		opts.load(new StringReader("services = core\ncore.class = " + PastryTransportService.class.getName()
			+ "\ncore.protocol = " + protocol + "\ncore.port = " + port + "\ncore.serialize = " + serialize
			+ (bootstrap > 0 ? "\ncore.bootstrap = 127.0.0.1:" + bootstrap : "") + "\n"));
		ServiceManager sm = new ServiceManager();
		sm.init(opts);
		PastryTransportService svc = (PastryTransportService) sm.getService("core");
		_services.add(svc);
		return svc;
	}

	Recorder listen(PastryTransportService svc) {
		Recorder r = new Recorder();
		svc.addTransportListener(r);
		return r;
	}

	@After
	public void stop() {
		Iterator itr = _services.iterator();
		while (itr.hasNext()) {
			PastryNode pn = ((PastryTransport) ((TransportService) itr.next()).getTransport()).getPastryNode();
			// Only socket-based nodes have a transport to stop here; nodes of other kinds are left
			// as they are.
			if (pn instanceof SocketPastryNode) ((SocketPastryNode) pn).getTransport().stop();
		}
	}

	static Object[] waitFor(Vector v) throws Exception {
		// Polls up to 100 times at 50 ms, giving a unit about 5 seconds to arrive; the oldest unit
		// is removed and returned.
		for (int i = 0; i < 100 && v.isEmpty(); i++) Thread.sleep(50);
		assertFalse("nothing arrived", v.isEmpty());
		return (Object[]) v.remove(0);
	}

	static Event event(String kind) {
		Vector attrs = new Vector();
		attrs.add(new Attribute("kind", kind));
		return EventFactory.makeEvent(attrs);
	}

	@Test
	public void secondNodeSendsToKeyAndRootGetsEventWithHeader() throws Exception {
		// All four cases run: tcp and udp, each with serialize true and false, on fresh ports,
		// with the case's label as the event's kind so a failure names it.
		String[] protocols = {"tcp", "udp"};
		for (int p = 0; p < protocols.length; p++) {
			for (int s = 0; s < 2; s++) {
				boolean serialize = (s == 0);
				String what = protocols[p] + " serialize " + serialize;
				int pa = freePort();
				PastryTransportService a = start(protocols[p], pa, serialize, 0);
				PastryTransportService b = start(protocols[p], freePort(), serialize, pa);
				Recorder r = listen(a);
				Address key = b.getAddressByKey("some key");
				b.send(event(what), key, new Id("pack"));

				Object[] unit = waitFor(r._units);
				assertEquals(what, ((Event) unit[0]).getValue("kind"));
				Header h = (Header) unit[1];
				assertEquals(what, b.getLocalAddress(), h.getSource());
				assertEquals(what, key, h.getDestination());
				assertEquals(what, "pack", h.getMultiplexId().toString());
			}
		}
	}

	@Test
	public void pastryAddressSurvivesAddressFactory() throws Exception {
		PastryAddress addr = new PastryAddress();
		byte[] bytes = addr.toBytes();
		// The bytes sit at offset 3 of a buffer 5 longer, so the second parse shows that offset
		// and length are honoured.
		byte[] buf = new byte[bytes.length + 5];
		System.arraycopy(bytes, 0, buf, 3, bytes.length);
		assertEquals(addr, AddressFactory.parseAddress(bytes));
		assertEquals(addr, AddressFactory.parseAddress(buf, 3, bytes.length));
	}
}
