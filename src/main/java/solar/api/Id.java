package solar.api;

import java.io.Serializable;

/**
 * An identifier: a name, equal to any Id of the same name.
 */
public class Id implements Serializable {
	private static final long serialVersionUID = 4451890023348L;

	private static long _counter = 0;

	protected String _id;

	/**
	 * The Id of the given name.
	 */
	public Id(String id) {
		_id = id;
	}

	/**
	 * The Id whose name these bytes spell.
	 */
	public Id(byte[] data) {
		// This and toBytes use the platform's default charset, so bytes turn back into the same
		// name only where the charset is the same.
		_id = new String(data);
	}

	/**
	 * A new Id, unique in this process, that starts with prefix.
	 */
	public static Id makeId(String prefix) {
		long n;
		synchronized (Id.class) {
			// The counter keeps ids apart when two are made in the same millisecond.
			n = ++_counter;
		}
		return new Id(prefix + System.currentTimeMillis() + "-" + n);
	}

	/**
	 * The bytes of the name.
	 */
	public byte[] toBytes() {
		return _id.getBytes();
	}

	public boolean equals(Object obj) {
		return (obj instanceof Id) && _id.equals(((Id)obj)._id);
	}

	public int hashCode() {
		return _id.hashCode();
	}

	/**
	 * The name.
	 */
	public String toString() {
		return _id;
	}
}
