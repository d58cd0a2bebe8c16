package solar.impl;

import solar.api.Adu;

public class ByteArrayAdu implements Adu {
	protected byte[] _msg;
	
	/**  
	 *  Returns a string that represents the value of this object. 
	 *  @see java.lang.Object#toString()
	 */
	public String toString() {
		return new String(_msg);
	}

	/**  
	 * Returns the bytse array of this message.
	 */
	public byte[] toBytes() {
		return _msg;
	}
	
	/**
	 * The array is kept as given, not copied, so later writes to it show in toBytes.
	 */
	public ByteArrayAdu(byte[] msg) {
		_msg = msg;
	}
}
