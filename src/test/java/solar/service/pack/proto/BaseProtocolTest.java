package solar.service.pack.proto;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import solar.api.Address;
import solar.api.Attribute;
import solar.api.Event;
import solar.api.Id;
import solar.impl.EventFactory;
import solar.service.pack.comm.PackEvent;
import solar.service.transport.SocketAddress;

/**
 * Buffer handles through the protocols: shared and private buffers, packing
 * under the memory limit, suspend and resume.
 */
public class BaseProtocolTest {
	static Id PUB = new Id("pub");

	static PackEvent event(int n) {
		Vector attrs = new Vector();
		attrs.add(new Attribute("n", "" + n));
		return new PackEvent(PUB, PUB, EventFactory.makeEvent(attrs), false);
	}

	/** The text form of a policy whose cool filter is RANDOM with the given percent. */
	static String random(String percent) {
		return "<pack><cool name=\"RANDOM\"><argument name=\"percent\" value=\""
			+ percent + "\"/></cool></pack>";
	}

	@Test
	public void subscribersOfOneAddressShareEventsUntilPackingGivesEachItsOwn() throws Exception {
		// Only the second and third arguments differ across these tests; 3 here is small enough
		// that packing starts within the first four puts, while 300 elsewhere keeps it from
		// happening.
		OutputProtocol proto = new OutputProtocol(75, 3, 1000);
		Address a = new SocketAddress("127.0.0.1", 1);
		Address b = new SocketAddress("127.0.0.1", 2);
		proto.addPublisher(PUB);
		// An empty policy and RANDOM 0 both keep every event, while RANDOM 100 at b drops every
		// event once packing applies the filters.
		proto.addSubscriber(PUB, new Id("s1"), "<pack/>", a);
		proto.addSubscriber(PUB, new Id("s2"), random("0"), a);
		proto.addSubscriber(PUB, new Id("s3"), random("100"), b);

		// below the memory limit: one shared copy per address
		proto.putEvent(event(0), null);
		// There are two copies, one per address rather than one per subscriber, because s1 and s2
		// share address a.
		assertEquals(2, proto._state._size);
		BufferedEvent be = (BufferedEvent) proto.getEvent();
		Address first = be.getDestination();
		assertEquals(PUB, be.getPubId());
		// The two addresses can come out in either order, so the second is checked against
		// whichever one the first was not.
		assertEquals(first.equals(a) ? b : a, ((BufferedEvent) proto.getEvent()).getDestination());
		// Taking an event frees its share of the size.
		assertEquals(0, proto._state._size);

		// puts 1 and 2 bring the size to the limit, so put 3 packs: at a, s1 and
		// s2 keep their own copies of events 1..3; at b, s3 drops every one
		for (int i = 1; i <= 3; i++) proto.putEvent(event(i), null);
		// The size is 6 because 3 events times 2 subscribers at a are counted, and s3 left nothing
		// at b.
		assertEquals(6, proto._state._size);
		int[] seen = new int[4];
		for (int i = 0; i < 6; i++) {
			be = (BufferedEvent) proto.getEvent();
			assertEquals(a, be.getDestination());
			// seen counts the copies of each event number; index 0 stays for event 0, which was
			// taken before packing.
			seen[Integer.parseInt((String) ((PackEvent) be.getEvent()).getEvent().getValue("n"))]++;
		}
		assertEquals(0, seen[0]);
		for (int i = 1; i <= 3; i++) assertEquals(2, seen[i]);
		assertEquals(0, proto._state._size);

		try {
			// An argument outside a cool element is not a policy and is rejected with
			// IllegalArgumentException.
			proto.addSubscriber(PUB, new Id("s4"), "<pack><argument/></pack>", b);
			fail("a text that is not a policy taken");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void localSubscriberWaitsWhileSuspendedAndGetsItsEventOnResume() throws Exception {
		// An InputProtocol serves local subscribers, so subscribers are added without an address.
		final InputProtocol proto = new InputProtocol(75, 300, 1000);
		Id sub = new Id("sub");
		proto.addPublisher(PUB);
		proto.addSubscriber(PUB, sub, random("0"));
		// The subscriber is suspended before the put, so the event is held for it.
		proto.suspendSubscriber(sub);
		proto.putEvent(event(7), null);
		// A held event is not counted in the size until resume.
		assertEquals(0, proto._state._size);

		final Vector got = new Vector();
		// getEvent blocks while nothing is deliverable, so it runs on its own thread; the joins
		// bound the wait.
		Thread sender = new Thread() {
			public void run() {
				try {
					got.add(proto.getEvent());
				} catch (InterruptedException ex) {
				}
			}
		};
		sender.start();
		sender.join(300);
		assertTrue(got.isEmpty());

		proto.resumeSubscriber(sub);
		// Resume must wake the blocked getEvent; this join gives it up to 2 s.
		sender.join(2000);
		BufferedEvent be = (BufferedEvent) got.get(0);
		assertEquals(sub, be.getSubId());
		// A local delivery carries no destination address.
		assertNull(be.getDestination());
		assertEquals("7", ((PackEvent) be.getEvent()).getEvent().getValue("n"));
		assertEquals(0, proto._state._size);
	}

	@Test
	public void suspendedAddressPacksPastSuspendLimit() throws Exception {
		OutputProtocol proto = new OutputProtocol(75, 300, 2);
		Address a = new SocketAddress("127.0.0.1", 1);
		proto.addPublisher(PUB);
		proto.addSubscriber(PUB, new Id("s1"), random("100"), a);
		// The first suspension is by address and the later one by subscriber id, so both forms are
		// exercised.
		proto.suspendSubscriber(a);
		proto.putEvent(event(1), null);
		proto.putEvent(event(2), null);
		proto.resumeSubscriber(a);
		// Two held events do not exceed the limit of 2, so both are still buffered after resume.
		assertEquals(2, proto._state._size);

		// the third event held packs them all away; 4 and 5 stay
		proto.suspendSubscriber(new Id("s1"));
		for (int i = 3; i <= 5; i++) proto.putEvent(event(i), null);
		proto.resumeSubscriber(new Id("s1"));
		assertEquals(2, proto._state._size);
		assertEquals("4", ((PackEvent) ((BufferedEvent) proto.getEvent()).getEvent()).getEvent().getValue("n"));
		assertEquals("5", ((PackEvent) ((BufferedEvent) proto.getEvent()).getEvent()).getEvent().getValue("n"));

		// a suspended local subscriber packs past the limit as well
		InputProtocol in = new InputProtocol(75, 300, 2);
		in.addPublisher(PUB);
		in.addSubscriber(PUB, new Id("s2"), random("100"));
		in.suspendSubscriber(new Id("s2"));
		for (int i = 1; i <= 3; i++) in.putEvent(event(i), null);
		in.resumeSubscriber(new Id("s2"));
		// With RANDOM 100, packing drops all three held events, so nothing is left to deliver.
		assertEquals(0, in._state._size);
	}
}
