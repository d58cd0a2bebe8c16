/*
 * Stand-in for rice.pastry.standard.IPNodeIdFactory of the overlay library
 * that no registry serves: node ids made from this host's address and a port.
 */
package rice.pastry.standard;

import java.net.InetAddress;
import java.security.MessageDigest;

import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;

/**
 * Node ids made from this host's address and a port.
 */
public class IPNodeIdFactory implements NodeIdFactory {

	private int _port;

	/**
	 * Ids for nodes of this host at the given port.
	 */
	public IPNodeIdFactory(int port) {
		_port = port;
	}

	/**
	 * The SHA-1 digest of the host's address and the port.
	 */
	public NodeId generateNodeId() {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(InetAddress.getLocalHost().getAddress());
			md.update(new byte[] { (byte) (_port >> 24), (byte) (_port >> 16), (byte) (_port >> 8), (byte) _port });
			return new NodeId(md.digest());
		} catch (Exception ex) {
			throw new IllegalStateException("cannot make a node id: " + ex);
		}
	}
}
