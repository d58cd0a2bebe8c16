/*
 * Stand-in for rice.pastry.Id of the overlay library that no registry
 * serves: a 160-bit identifier of a node or a key. Only the members this
 * project calls are here.
 */
package rice.pastry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

/**
 * An identifier in the overlay's id space.
 */
public class Id implements Serializable {
	/**
	 * The length of an id in bytes.
	 */
	public static final int LENGTH = 20;

	protected byte[] _bytes;

	/**
	 * The id of the given bytes.
	 */
	public Id(byte[] bytes) {
		_bytes = (byte[]) bytes.clone();
	}

	/**
	 * A random id drawn from rng.
	 */
	public static Id makeRandomId(Random rng) {
		byte[] bytes = new byte[LENGTH];
		rng.nextBytes(bytes);
		return new Id(bytes);
	}

	/**
	 * A copy of the bytes of this id.
	 */
	public byte[] copy() {
		return (byte[]) _bytes.clone();
	}

	/**
	 * The id in full, as hex digits.
	 */
	public String toStringFull() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < _bytes.length; i++) {
			buf.append(Character.forDigit((_bytes[i] >> 4) & 0xf, 16));
			buf.append(Character.forDigit(_bytes[i] & 0xf, 16));
		}
		return buf.toString();
	}

	public String toString() {
		String full = toStringFull();
		return "<0x" + full.substring(0, Math.min(6, full.length())) + "..>";
	}

	public boolean equals(Object obj) {
		return (obj instanceof Id) && Arrays.equals(_bytes, ((Id) obj)._bytes);
	}

	public int hashCode() {
		return Arrays.hashCode(_bytes);
	}
}
