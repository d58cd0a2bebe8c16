package solar.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import solar.api.Adu;
import solar.util.SerialUtil;

/**
 * This class is used to encode the given Serializable object into an Adu object.
 * The payload will be the serialized byte-array of this Serializable object.
 */
public class SerializedAdu implements Adu {
	// The Serializable object that we are encoding.
	protected Serializable _obj;

	/**  Returns a string that represents the value of this object. 
	 *  @see java.lang.Object#toString()
	 */
	public String toString() {
		return _obj.toString();
	}

	/**  
	 * This function is to return the byte array represeting this Adu 
	 * object.  
	 */
	public byte[] toBytes() {
		// Returns null after printing the stack trace when the object cannot be serialized.
		try {
			return encodeSerializable(_obj);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Bare Java serialization with no leading encoding byte, unlike SerializedEvent.toBytes.
	 */
	public static byte[] encodeSerializable(Serializable obj) 
	throws Exception {
		// Serialize the object into a byte array.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
	
		return bytes.toByteArray();
	}

	public static Object decodeSerializable(byte[] data)
	throws Exception {
		return decodeSerializable(data, 0, data.length);
	}

	public static Object decodeSerializable(byte[] data, int offset, int len) 
	throws Exception {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data, offset, len);
		ObjectInputStream in = new ObjectInputStream(bytes);
		// The filter must be in place before the first read so it screens every object in the
		// stream.
		in.setObjectInputFilter(SerialUtil.FILTER);
				
		return in.readObject();
	}
	
	public SerializedAdu(Serializable obj) {
		_obj = obj;
	}
}
