package solar.util;

/**
 * String helpers.
 */
public class StringUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The lower-case hex digits of bytes, two a byte.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// >> sign-extends a negative byte, and & 0xf keeps the low four bits. For example,
			// byte -1 gives "ff" and 10 gives "0a".
			buf.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
		}
		return buf.toString();
	}
}
