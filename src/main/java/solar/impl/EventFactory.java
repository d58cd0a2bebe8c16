package solar.impl;

import java.util.List;

import solar.api.Adu;
import solar.api.AduFactory;
import solar.api.Event;
import solar.api.ParsingException;

/**
 * This class creates events, either from a list of attributes or from
 * an array of bytes whose first byte gives the event encoding.
 */
public class EventFactory implements AduFactory {
	public EventFactory() {}

	/**
	 * Convert the given byte array to an event.
	 */
	public Adu parse(byte[] bytes) 
	throws ParsingException {
		return parse(bytes, 0, bytes.length);
	}

	/**
	 * Convert the given byte array to an event.
	 */
	public Adu parse(byte[] bytes, int offset, int len) 
	throws ParsingException {
		// Here we use the encoding schmem defined within the event 
		// so we might parse an arbitrary byte array.
		return parseEvent(bytes, offset, len);
	}

	/**
	 * Always builds a plain event; the list is copied into the event.
	 */
	public static Event makeEvent(List aList) {
		// We just return a plain event.
		return getPlainEvent(aList);
	}

	/**
	 * Convert the given byte array to an event.
	 */
	public static Event parseEvent(byte[] bytes) 
	throws ParsingException {
		return parseEvent(bytes, 0, bytes.length);
	}

	/**
	 * Convert the given byte array to an event.
	 */
	public static Event parseEvent(byte[] bytes, int offset, int len) 
	throws ParsingException {
		// First, we need to figure out the event encoding type. 
		int encoding = bytes[offset];	// 1 byte.
		
		// The first byte is the encoding tag, so len must be at least 1. For example {1, '[', 'a',
		// '=', 'b', ']'} yields a plain event holding a=b.
		if (encoding == 1) {
			// The event is encoded in plain text format.
			String str = new String(bytes, offset + 1, len - 1);
			return getPlainEvent(str);
		} else if (encoding == 2) {
			// The event is encoded in serialized Java object.
			return getSerializedEvent(bytes, offset + 1, len - 1);
		} else {
			// Only tags 1 and 2 are known; a byte at or above 0x80 shows here as a negative
			// number.
			throw new ParsingException("Unknown event type : " 
							+ Integer.toString(encoding));
		}
	}

	public static Event getPlainEvent(String evt) 
	throws ParsingException {
		return new PlainEvent(evt);
	}

	public static Event getPlainEvent(List aList) {
		return new PlainEvent(aList);
	}

	/**
	 * Expects only the bytes after the tag, as SerializedEvent.toBytes lays them out.
	 */
	public static Event getSerializedEvent(byte[] cnt, int offset, int len) 
	throws ParsingException {
		return new SerializedEvent(cnt, offset, len);
	}

	public static Event getSerializedEvent(List aList) {
		return new SerializedEvent(aList);
	}
}
