package solar.api;

import java.io.Serializable;

/**
 * The address of an end point, written as bytes whose first byte gives
 * its encoding.
 */
public interface Address extends Serializable {
	/**
	 * The bytes of this address, the encoding first.
	 */
	public byte[] toBytes();

	/**
	 * The encoding of this address.
	 */
	public int getEncoding();
}
