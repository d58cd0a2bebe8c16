package solar.util;

import java.io.ObjectInputFilter;

/**
 * Serialization helpers.
 */
public class SerialUtil {

	/**
	 * The classes an object stream may read from a peer: solar's, the
	 * overlay's and the campus tools' own, the java.lang and java.util values
	 * they carry, and socket addresses. Every other class is refused.
	 */
	public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
		"solar.**;rice.**;campus.**;java.lang.*;java.util.*;java.net.SocketAddress;java.net.Inet*;!*");
}
