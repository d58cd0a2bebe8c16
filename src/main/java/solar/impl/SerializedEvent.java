/*
 * Represents an event whose attributes are carried as a Java-serialized stream: an int count
 * followed by each key and value written as objects, in pairs. toBytes places a byte of 2 in front
 * of the stream. The byte-array constructors read from the given offset, so they expect the stream
 * without that leading byte, which EventFactory.parseEvent skips.
 */
package solar.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import solar.api.Attribute;
import solar.api.Event;
import solar.api.ParsingException;
import solar.util.SerialUtil;

public class SerializedEvent extends AbstractAttributeRecord implements Event {

	/**
	 * Reading goes through SerialUtil.FILTER. Any failure, such as a truncated stream, a filtered
	 * class or a key that is not a String, is wrapped in a ParsingException along with its cause.
	 */
	private final List parseSerializedEvent(byte[] cnt, int offset, int len) 
	throws ParsingException {
		List ret = new Vector();
		try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(cnt, offset, len);
			ObjectInputStream in = new ObjectInputStream(bytes);
			in.setObjectInputFilter(SerialUtil.FILTER);
					
			// A count of 2 reads four objects; a negative count leaves the list empty.
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				String key = (String)in.readObject();
				Object val = in.readObject();
				ret.add(new Attribute(key, val));
			}
			return ret;
		} catch (Exception ioe) {
			throw new ParsingException("Fail to parse the byte array.", ioe);
		}
	}

	public int getEncoding() {
		return 2;
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof SerializedEvent)) return false;

		SerializedEvent other = (SerializedEvent)obj;
		return _attributes.equals(other._attributes);
	}

	/**  
	 *  Returns a string that represents the value of this object. 
	 *  @see java.lang.Object#toString()
	 */
	public String toString() {
		// Uses Vector's own list text rather than the bracketed form.
		return _attributes.toString();
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// The count goes first so that the reader knows how many key/value pairs follow.
			out.writeInt(_attributes.size());
			// We then dump everything to the byte output stream.
			Iterator itr = _attributes.iterator();
			while (itr.hasNext()) {
				Attribute attr = (Attribute)itr.next();
				out.writeObject(attr.getKey());
				out.writeObject(attr.getValue());
			}
			// ObjectOutputStream buffers the int in block-data mode, so it must be flushed before
			// toByteArray or the bytes would be incomplete.
			out.flush();
			byte[] se = bytes.toByteArray();
			byte[] ret = new byte[se.length + 1];
			// The first byte gives the serialized encoding.
			ret[0] = 2;
			System.arraycopy(se, 0, ret, 1, se.length);
			return ret;
		} catch (IOException ioe) {
			// A value that cannot be serialized fails here, and the method returns null.
			ioe.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Copies the list, so later changes to aList do not reach this event.
	 */
	public SerializedEvent(java.util.List aList) {
		_attributes = new Vector(aList);
	}

	public SerializedEvent(Event aEvent) {
		_attributes = new Vector(aEvent.getAttributes());
	}
	
	/**
	 * Reads from index 0, so the array must not start with the encoding byte.
	 */
	public SerializedEvent(byte[] cnt) throws ParsingException {
		this(cnt, 0, cnt.length);
	}

	public SerializedEvent(byte[] cnt, int offset, int len) 
	throws ParsingException {
		_attributes = parseSerializedEvent(cnt, offset, len);
	}
}
