package solar.api;

import java.io.Serializable;

/**
 * A globally unique id: an Id qualified by the address that made it.
 */
public class Guid implements Serializable {
	protected Address _address;
	protected Id _id;

	/**
	 * The Id id at address.
	 */
	public Guid(Address address, Id id) {
		_address = address;
		_id = id;
	}

	public boolean equals(Object obj) {
		// The address and the id must be non-null, or equals and hashCode throw.
		if (!(obj instanceof Guid)) return false;
		Guid other = (Guid)obj;
		return _address.equals(other._address) && _id.equals(other._id);
	}

	public int hashCode() {
		return _address.hashCode() ^ _id.hashCode();
	}

	public String toString() {
		return _address + "/" + _id;
	}
}
