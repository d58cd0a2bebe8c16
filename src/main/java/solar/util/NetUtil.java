package solar.util;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;

/**
 * Network util methods.
 */
public class NetUtil {

	private NetUtil() {
	}

	public static InetAddress getInetAddress(String name) 
		throws UnknownHostException {
		InetAddress ret = null;
		// FIXME
		// this should be changed to contain the real network
		if (name.equals("localhost")) {
			try {
				ret = InetAddress.getLocalHost();
			} catch (UnknownHostException uhe) {
				ret = InetAddress.getByName("localhost");
			}
			return ret;
		}

		// OK, let's try the easy way.
		InetAddress ias[] = InetAddress.getAllByName(name);
		// A single address is returned even when it is loopback.
		if (ias.length == 1) {
			return ias[0];
		}
		// Let's skip all 127.0.0.1 IpAddress		
		for (int i=0; i<ias.length; i++) {
			ret = ias[i];
			// InetAddress.toString gives "name/address", so the text match sees the address part.
			if (ret.toString().indexOf("127.0.0.1") == -1) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the IP address in the usual xxx.xxx.xxx.xxx format.
	 */
	public static String getIpAddress(InetAddress inetAddress) {
		if (inetAddress == null) {
			throw new IllegalArgumentException("Null address specified");
		}
		String ret = inetAddress.toString();
		int pos = ret.indexOf("/");
		if (pos != -1) {
			ret = ret.substring(pos+1);
		}
		return ret;
	}

	public static Object loadObject(String codebase, String clazz) 
		throws Exception {

		if (codebase == null || codebase.equals("")) {
			codebase = "http://localhost/";
		}
		URL[] urls = new URL[] { new URL(codebase) };
		// FIXME Parent classloader?
		URLClassLoader loader = new URLClassLoader(urls);

		Class c = loader.loadClass(clazz);
		// Needs a public no-argument constructor; a new loader is made on every call.
		return c.newInstance();
	}

}
