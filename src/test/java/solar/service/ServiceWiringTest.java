/*
 * Builds ServiceManagers from generated configuration text and raw TCP transports on free ports.
 * It then checks event dispatch over TCP and UDP with and without serialization, RPC replies,
 * remote failures and timeouts, manual routing, a malformed TCP frame and a missing service
 * dependency. Every manager and raw transport made is recorded, so the @After method stops each
 * raw transport and each manager's transport-service transport. EchoService is the service named
 * echo in each generated configuration; it records dispatched units and answers TextRequests.
 */
package solar.service;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

import serp.util.Options;

import solar.api.Address;
import solar.api.Adu;
import solar.api.Attribute;
import solar.api.Event;
import solar.api.Request;
import solar.impl.EventFactory;
import solar.impl.StringAdu;
import solar.service.dispatch.DispatchService;
import solar.service.dispatch.DispatchUnit;
import solar.service.routing.DirectRoutingService;
import solar.service.routing.ManualRoutingService;
import solar.service.routing.RoutingException;
import solar.service.rpc.RpcException;
import solar.service.rpc.RpcService;
import solar.service.transport.Header;
import solar.service.transport.SocketAddress;
import solar.service.transport.TcpObjectTransport;
import solar.service.transport.TcpTransport;
import solar.service.transport.Transport;
import solar.service.transport.TransportListener;
import solar.service.transport.TransportService;
import solar.service.transport.UdpObjectTransport;

/**
 * Two service managers joined as the Planet joins its services: transports,
 * dispatch, RPC and routing.
 */
public class ServiceWiringTest {
	/**
	 * Filled by start and tcp, and read only by stop.
	 */
	private Vector _managers = new Vector();
	private Vector _transports = new Vector();

	/** Records what dispatch hands it; answers requests by their text. */
	public static class EchoService extends BaseService {
		/**
		 * Public so tests can poll it through waitFor; Vector's synchronized methods let another
		 * thread add units while the test removes them.
		 */
		public Vector _units = new Vector();

		public void handleDispatchUnit(DispatchUnit dunit) {
			_units.add(dunit);
		}

		/**
		 * "fail" throws so the caller sees a remote failure, and "sleep" waits 3000 ms, longer
		 * than the 300 ms timeout used below; any other text is answered, for example "hello" as
		 * "echo hello".
		 */
		public Object handleRequest(Request req) throws Exception {
			String text = ((TextRequest) req)._text;
			if (text.equals("fail")) throw new IllegalStateException("echo failed");
			if (text.equals("sleep")) Thread.sleep(3000);
			return "echo " + text;
		}
	}

	/** A request carrying a text. */
	public static class TextRequest extends Request {
		/**
		 * Read by EchoService through a cast, so any other Request type sent to echo fails with
		 * ClassCastException.
		 */
		String _text;

		TextRequest(String text) {
			_text = text;
		}
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * The manager is recorded before init, so one whose init throws is still visited by stop.
	 */
	ServiceManager start(String cfg) throws Exception {
		Options opts = new Options();
		opts.load(new StringReader(cfg));
		ServiceManager sm = new ServiceManager();
		_managers.add(sm);
		sm.init(opts);
		return sm;
	}

	String planet(String transport, int port, boolean serialize) {
		return "services = transport, dispatch, rpc, echo\n"
			+ "transport.class = solar.service.transport." + transport + "\n"
			+ "transport.hostname = 127.0.0.1\ntransport.port = " + port + "\n"
			+ "transport.serialize = " + serialize + "\n"
			+ "dispatch.class = solar.service.dispatch.SolarDispatchService\n"
			+ "rpc.class = solar.service.rpc.SolarRpcService\nrpc.transport = transport\n"
			+ "echo.class = " + EchoService.class.getName() + "\n";
	}

	/** A TCP transport stopped after the test; its units and closed peers are recorded. */
	TcpTransport tcp(boolean serialize, final Vector units, final Vector closed) throws Exception {
		// serialize chooses TcpObjectTransport over TcpTransport; each gets its own free port.
		TcpTransport t = serialize ? new TcpObjectTransport("127.0.0.1", freePort())
			: new TcpTransport("127.0.0.1", freePort());
		_transports.add(t);
		t.addTransportListener(new TransportListener() {
			// Records each received ADU as a string and each closed peer into the caller's
			// vectors; opened connections are ignored.
			public void dataReceived(Adu adu, Header header) { units.add(adu.toString()); }
			public void connectionOpened(Address peer) {}
			public void connectionClosed(Address peer) { closed.add(peer); }
		});
		return t;
	}

	@After
	public void stop() {
		// Raw transports are stopped first, then the transport behind every TransportService of
		// every manager.
		for (int i = 0; i < _transports.size(); i++) ((Transport) _transports.get(i)).stop();
		Iterator itr = _managers.iterator();
		while (itr.hasNext()) {
			ServiceManager sm = (ServiceManager) itr.next();
			Iterator sitr = sm.getServices().iterator();
			while (sitr.hasNext()) {
				Object s = sitr.next();
				if (s instanceof TransportService) ((TransportService) s).getTransport().stop();
			}
		}
	}

	static Object waitFor(Vector v) throws Exception {
		// Waits up to 100 times 50 ms, about 5 seconds, then removes and returns the oldest
		// element, or fails if nothing came.
		for (int i = 0; i < 100 && v.isEmpty(); i++) Thread.sleep(50);
		assertFalse("nothing arrived", v.isEmpty());
		return v.remove(0);
	}

	@Test
	public void transportsCarryEventWithHeader() throws Exception {
		String[] kinds = {"TcpTransportService", "UdpTransportService"};
		// Four rounds: TCP then UDP, each with serialize true then false; every round starts two
		// new managers on new ports, and the earlier ones stay up until @After.
		for (int k = 0; k < kinds.length; k++) {
			for (int s = 0; s < 2; s++) {
				boolean serialize = (s == 0);
				ServiceManager a = start(planet(kinds[k], freePort(), serialize));
				ServiceManager b = start(planet(kinds[k], freePort(), serialize));
				DispatchService dispatch = (DispatchService) a.getService("dispatch");
				Vector attrs = new Vector();
				attrs.add(new Attribute("kind", kinds[k]));
				Event evt = EventFactory.makeEvent(attrs);
				Address dest = ((DispatchService) b.getService("dispatch")).getTransportAddress("transport");
				dispatch.dispatchEvent(evt, dest, "echo", "transport");

				DispatchUnit unit = (DispatchUnit) waitFor(((EchoService) b.getService("echo"))._units);
				String what = kinds[k] + " serialize " + serialize;
				assertEquals(what, kinds[k], ((Event) unit.getAdu()).getValue("kind"));
				// The unit's source must be a's own transport address, which shows the header
				// carries the sender across both transports and both encodings.
				assertEquals(what, dispatch.getTransportAddress("transport"), unit.getSourceAddress());
			}
		}
	}

	@Test
	public void tcpFrameOfNegativeLengthClosesConnection() throws Exception {
		TcpTransport t = tcp(false, new Vector(), new Vector());
		Socket s = new Socket("127.0.0.1", t.getPort());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// The frame is written by hand in order: the bytes "jitter", a UTF host, the int 1, a
		// header whose source and destination are t's address, then the length -1.
		out.writeBytes("jitter");
		out.writeUTF("127.0.0.1");
		out.writeInt(1);
		Header h = new Header();
		h.setSource(t.getLocalAddress());
		h.setDestination(t.getLocalAddress());
		h.write(out);
		out.writeInt(-1);
		// If t kept the connection open, read would throw SocketTimeoutException after 5 seconds
		// and fail the test instead of returning -1.
		s.setSoTimeout(5000);
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}

	@Test
	public void resetTcpConnectionLeavesOtherPeersConnected() throws Exception {
		Vector units = new Vector(), closed = new Vector();
		TcpTransport a = tcp(true, units, closed), b = tcp(true, new Vector(), new Vector());
		b.send(new StringAdu("b1"), a.getLocalAddress());
		assertEquals("b1", waitFor(units));
		// The raw socket is closed with SO_LINGER 0, which makes TCP send a reset rather than a
		// normal close; the 300 ms pause lets a accept the connection first.
		Socket s = new Socket("127.0.0.1", a.getPort());
		Thread.sleep(300);
		s.setSoLinger(true, 0);
		s.close(); // resets the connection a has just accepted
		// A new transport's "c" shows a still accepts connections, b's "b2" shows the earlier b
		// connection still works, and closed must stay empty.
		tcp(true, new Vector(), new Vector()).send(new StringAdu("c"), a.getLocalAddress());
		assertEquals("c", waitFor(units));
		b.send(new StringAdu("b2"), a.getLocalAddress());
		assertEquals("b2", waitFor(units));
		assertEquals("[]", closed.toString());
	}

	@Test
	public void stoppedUdpTransportLogsNoError() throws Exception {
		final Vector errors = new Vector();
		AppenderSkeleton app = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				// Collects only ERROR events from loggers whose names contain "Udp".
				if (e.getLevel() == Level.ERROR && e.getLoggerName().indexOf("Udp") != -1) errors.add(e.getMessage());
			}
			public void close() {}
			public boolean requiresLayout() { return false; }
		};
		Logger.getRootLogger().addAppender(app);
		// One hundred transports on port 0 are made and stopped at once; the 200 ms pause lets
		// late log events arrive before the appender is removed.
		for (int i = 0; i < 100; i++) new UdpObjectTransport("127.0.0.1", 0).stop();
		Thread.sleep(200);
		Logger.getRootLogger().removeAppender(app);
		assertEquals("[]", errors.toString());
	}

	@Test
	public void dispatchToUnknownHandlerIsDropped() throws Exception {
		ServiceManager a = start(planet("TcpTransportService", freePort(), true));
		ServiceManager b = start(planet("TcpTransportService", freePort(), true));
		DispatchService dispatch = (DispatchService) a.getService("dispatch");
		Address dest = ((DispatchService) b.getService("dispatch")).getTransportAddress("transport");
		// Sent to a handler name echo does not have; only the second event may reach echo's units.
		dispatch.dispatchEvent(EventFactory.makeEvent(new Vector()), dest, "nobody", "transport");
		Vector attrs = new Vector();
		attrs.add(new Attribute("kind", "echo"));
		dispatch.dispatchEvent(EventFactory.makeEvent(attrs), dest, "echo", "transport");
		// the unknown handler's event does not reach echo; the next one still arrives
		assertEquals("echo", ((Event) ((DispatchUnit) waitFor(((EchoService) b.getService("echo"))._units))
			.getAdu()).getValue("kind"));
		try {
			// An unknown transport name fails at once in the caller with ServiceException, rather
			// than being dropped.
			dispatch.dispatchEvent(EventFactory.makeEvent(new Vector()), dest, "echo", "nowhere");
			fail("unknown transport");
		} catch (ServiceException expected) {
		}
	}

	@Test
	public void rpcReplyRemoteFailureAndTimeout() throws Exception {
		ServiceManager a = start(planet("TcpTransportService", freePort(), true));
		ServiceManager b = start(planet("TcpTransportService", freePort(), true));
		RpcService rpc = (RpcService) a.getService("rpc");
		Address dest = ((DispatchService) b.getService("dispatch")).getTransportAddress("transport");

		// The first two calls allow 5000 ms, which is enough for a normal answer and for a remote
		// exception to come back.
		assertEquals("echo hello", rpc.invoke(dest, "echo", new TextRequest("hello"), 5000L));
		try {
			rpc.invoke(dest, "echo", new TextRequest("fail"), 5000L);
			fail("remote exception");
		} catch (RpcException re) {
			// The RpcException's cause carries the text of the exception thrown by echo on b.
			assertTrue(re.getCause().getMessage().indexOf("echo failed") != -1);
		}
		try {
			// The 300 ms timeout is shorter than echo's 3000 ms sleep, so the call must give up
			// with the timeout message.
			rpc.invoke(dest, "echo", new TextRequest("sleep"), 300L);
			fail("timeout");
		} catch (RpcException re) {
			assertEquals("Timed out for RPC request.", re.getMessage());
		}
	}

	@Test
	public void manualRoutingLearnsPeersAndNextHops() throws Exception {
		// replaceFirst turns the services line "services = transport, dispatch, rpc, echo" into
		// "..., echo, routing", because the first "echo" followed by a newline ends that line;
		// only b gets a bootstrap, pointing at a's port pa.
		String routing = "routing.class = " + ManualRoutingService.class.getName()
			+ "\nrouting.interval = 200\n";
		int pa = freePort();
		ServiceManager a = start(planet("TcpTransportService", pa, true)
			.replaceFirst("echo\n", "echo, routing\n") + routing);
		ServiceManager b = start(planet("TcpTransportService", freePort(), true)
			.replaceFirst("echo\n", "echo, routing\n") + routing
			+ "routing.bootstrap = 127.0.0.1:" + pa + "\n");
		Address addrA = ((DispatchService) a.getService("dispatch")).getTransportAddress("transport");
		Address addrB = ((DispatchService) b.getService("dispatch")).getTransportAddress("transport");
		ManualRoutingService ra = (ManualRoutingService) a.getService("routing");
		ManualRoutingService rb = (ManualRoutingService) b.getService("routing");
		Address unknown = new SocketAddress("127.0.0.1", 1);

		// Polls up to 60 times at 100 ms, about 6 seconds, until a has a next hop for b; after
		// that, both directions are asserted.
		for (int i = 0; i < 60; i++) {
			try {
				ra.getNextHop(addrB);
				break;
			} catch (RoutingException re) {
				Thread.sleep(100);
			}
		}
		assertEquals(addrB, ra.getNextHop(addrB));
		assertEquals(addrA, rb.getNextHop(addrA));
		try {
			ra.getNextHop(unknown);
			fail("no route");
		} catch (RoutingException expected) {
		}
		// DirectRoutingService gives the destination itself as the next hop, even for an address
		// nobody knows.
		assertEquals(unknown, new DirectRoutingService().getNextHop(unknown));
	}

	@Test
	public void dependentServiceMustExist() throws Exception {
		try {
			// rpc is listed without dispatch, so init must throw a ServiceException whose message
			// names dispatch.
			start("services = rpc\nrpc.class = solar.service.rpc.SolarRpcService\n");
			fail("rpc without dispatch");
		} catch (ServiceException se) {
			assertTrue(se.getMessage().indexOf("dispatch") != -1);
		}
	}
}
