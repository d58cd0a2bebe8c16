package solar.api;

import java.io.Serializable;

/**
 * A key and its value; the value may be a nested AttributeRecord.
 */
public class Attribute implements Serializable {
	private static final long serialVersionUID = 3387264519021L;

	protected String _key;
	protected Object _value;

	/**
	 * An attribute of the given key and value.
	 */
	public Attribute(String key, Object value) {
		_key = key;
		_value = value;
	}

	/**
	 * The key.
	 */
	public String getKey() {
		return _key;
	}

	/**
	 * The value.
	 */
	public Object getValue() {
		return _value;
	}

	/**
	 * Equal when key and value are equal.
	 */
	public boolean equals(Object obj) {
		// The key must not be null, here and in hashCode. A null value equals only a null value.
		if (obj == null || !(obj instanceof Attribute)) return false;
		Attribute other = (Attribute)obj;
		return _key.equals(other._key) && (_value == null ? other._value == null
				: _value.equals(other._value));
	}

	public int hashCode() {
		// This agrees with equals: equal key and value give equal hashes, and a null value adds 0.
		return _key.hashCode() ^ (_value == null ? 0 : _value.hashCode());
	}

	/**
	 * The plain form "key=value".
	 */
	public String toString() {
		return _key + "=" + _value;
	}
}
