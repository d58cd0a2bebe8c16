package solar.impl;

import solar.api.Adu;

public class StringAdu implements Adu {
	protected String _msg;
	
	/**  
	 *  Returns a string that represents the value of this object. 
	 *  @see java.lang.Object#toString()
	 */
	public String toString() {
		return _msg;
	}

	/**  
	 * Returns the bytse array of this message.
	 */
	public byte[] toBytes() {
		// Uses the platform default charset, so non-ASCII text may give different bytes on
		// different platforms.
		return _msg.getBytes();
	}
	
	public StringAdu(String msg) {
		_msg = msg;
	}
}
