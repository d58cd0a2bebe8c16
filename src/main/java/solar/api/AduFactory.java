package solar.api;

/**
 * Turns bytes back into the application data units that they encode.
 */
public interface AduFactory {
	/**
	 * Parse the whole array.
	 */
	public Adu parse(byte[] bytes) throws ParsingException;

	/**
	 * Parse len bytes from offset.
	 */
	public Adu parse(byte[] bytes, int offset, int len) throws ParsingException;
}
