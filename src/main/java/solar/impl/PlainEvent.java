/*
 * Represents an event in the bracketed text form, with a leading byte of 1 so that
 * EventFactory.parseEvent chooses the plain decoder.
 */
package solar.impl;

import java.util.List;

import solar.api.AttributeRecord;
import solar.api.Event;
import solar.api.ParsingException;

public class PlainEvent extends PlainAttributeRecord implements Event {
	public byte[] toBytes() {
		byte[] cnt = super.toString().getBytes();
		byte[] ret = new byte[cnt.length + 1];
		// The first byte gives the plain encoding.
		ret[0] = 1;
		System.arraycopy(cnt, 0, ret, 1, cnt.length);
		return ret;
	}

	public int getEncoding() {
		return 1;
	}

	protected PlainEvent() {
		super();
	}

	/**
	 * Takes the text without the encoding byte; EventFactory skips that byte before calling.
	 */
	public PlainEvent(String rec) throws ParsingException {
		super(rec);
	}

	public PlainEvent(java.util.List aList) {
		super(aList);
	}

	public PlainEvent(AttributeRecord ar) {
		super(ar);
	}

	public PlainEvent(Event aEvent) {
		super(aEvent);
	}
}
