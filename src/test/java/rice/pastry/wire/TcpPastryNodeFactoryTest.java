package rice.pastry.wire;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import rice.pastry.NodeHandle;
import rice.pastry.socket.SocketPastryNode;
import rice.pastry.standard.IPNodeIdFactory;

/**
 * getNodeHandle learns a node's id by asking the node.
 */
public class TcpPastryNodeFactoryTest {

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void getNodeHandleAsksTheNodeForItsId() throws Exception {
		int p1 = freePort();
		int p2 = freePort();
		TcpPastryNodeFactory f1 = new TcpPastryNodeFactory(new IPNodeIdFactory(p1), p1);
		TcpPastryNodeFactory f2 = new TcpPastryNodeFactory(new IPNodeIdFactory(p2), p2);
		SocketPastryNode n1 = (SocketPastryNode) f1.newNode(null);
		try {
			NodeHandle h = f2.getNodeHandle(new InetSocketAddress("127.0.0.1", p1));
			assertEquals(n1.getNodeId(), h.getNodeId());
			assertFalse(n1.getNodeId().equals(new IPNodeIdFactory(p2).generateNodeId()));
			// no node there: no handle
			assertNull(f2.getNodeHandle(new InetSocketAddress("127.0.0.1", freePort())));
		} finally {
			n1.getTransport().stop();
			f2.getTransport().stop();
		}
	}
}
