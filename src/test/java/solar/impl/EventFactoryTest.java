package solar.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import solar.api.Attribute;
import solar.api.Event;
import solar.api.ParsingException;

public class EventFactoryTest {

	private static List attrs(Object value) {
		List l = new Vector();
		l.add(new Attribute("source", "syslog"));
		l.add(new Attribute("count", value));
		return l;
	}

	/** A plain event's bytes, read from inside a larger buffer, give the same event back. */
	@Test
	public void plainEncoding() throws Exception {
		Event evt = EventFactory.makeEvent(attrs("7"));
		byte[] b = evt.toBytes();
		// The buffer has spare bytes and the event starts at offset 2, so parse must honour the
		// offset and length rather than read the whole array.
		byte[] buf = new byte[b.length + 3];
		System.arraycopy(b, 0, buf, 2, b.length);
		Event back = (Event) new EventFactory().parse(buf, 2, b.length);
		// Encoding 1 is the plain text form.
		assertEquals(1, back.getEncoding());
		assertEquals(evt, back);
	}

	/** A serialized event keeps its value objects; a value of a class outside the allowed ones is refused. */
	@Test
	public void serializedEncoding() throws Exception {
		Event evt = EventFactory.getSerializedEvent(attrs(Integer.valueOf(7)));
		Event back = EventFactory.parseEvent(evt.toBytes());
		// Encoding 2 is the serialized form, which keeps the Integer instead of turning it into
		// text.
		assertEquals(2, back.getEncoding());
		assertEquals(Integer.valueOf(7), back.getValue("count"));
		assertEquals(evt, back);
		try {
			// A File value serializes, but parsing refuses it.
			EventFactory.parseEvent(EventFactory.getSerializedEvent(attrs(new File("x"))).toBytes());
			fail("a File value");
		} catch (ParsingException e) {
			// expected
		}
	}

	/** An unknown encoding byte, or serialized bytes that do not read, fail to parse. */
	@Test
	public void badBytes() {
		// The first byte selects the encoding: 3 is unknown, and 2 is followed by bytes that do
		// not read as a serialized event.
		byte[][] bad = {{3, '[', ']'}, {2, 1, 2, 3}};
		for (int i = 0; i < bad.length; i++) {
			try {
				EventFactory.parseEvent(bad[i]);
				fail("encoding " + bad[i][0]);
			} catch (ParsingException e) {
				// expected
			}
		}
	}
}
