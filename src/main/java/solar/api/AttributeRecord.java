package solar.api;

import java.io.Serializable;
import java.util.List;

/**
 * A record of attributes, a key possibly standing more than once.
 */
public interface AttributeRecord extends Serializable {
	/**
	 * The first attribute of key, or null.
	 */
	public Attribute getAttribute(String key);

	/**
	 * All attributes of key.
	 */
	public List getAttributes(String key);

	/**
	 * All attributes.
	 */
	public List getAttributes();

	/**
	 * The keys of all attributes.
	 */
	public List getKeys();

	/**
	 * The values of all attributes.
	 */
	public List getValues();

	/**
	 * The value of the first attribute of key, or null.
	 */
	public Object getValue(String key);

	/**
	 * The values of all attributes of key.
	 */
	public List getValues(String key);

	/**
	 * The encoded record.
	 */
	public byte[] toBytes();
}
