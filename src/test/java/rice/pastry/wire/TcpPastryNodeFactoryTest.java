/*
 * Builds a TCP Pastry node factory on a free port and asks it for the node handle at another free
 * port, where nothing listens, expecting null. The transport is stopped in a finally block, so it
 * is stopped even when the assertion fails.
 */
package rice.pastry.wire;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import rice.pastry.standard.IPNodeIdFactory;

/**
 * getNodeHandle gives no handle where no node answers.
 */
public class TcpPastryNodeFactoryTest {

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void getNodeHandleOfNoNodeIsNull() throws Exception {
		int p = freePort();
		TcpPastryNodeFactory f = new TcpPastryNodeFactory(new IPNodeIdFactory(p), p);
		try {
			assertNull(f.getNodeHandle(new InetSocketAddress("127.0.0.1", freePort())));
		} finally {
			f.getTransport().stop();
		}
	}
}
