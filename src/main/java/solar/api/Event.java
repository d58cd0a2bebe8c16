package solar.api;

/**
 * An event: an attribute record that travels as an Adu, its first byte
 * giving its encoding.
 */
public interface Event extends AttributeRecord, Adu {
	/**
	 * The encoding: 1 plain text, 2 serialized.
	 */
	public int getEncoding();
}
