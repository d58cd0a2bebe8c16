/*
 * Stand-in for rice.pastry.dist.DistPastryNodeFactory of the overlay library
 * that no registry serves: makes nodes and handles on remote nodes. Nodes of
 * the library's own protocols, wire and rmi, stay single-node overlays here:
 * getNodeHandle gives no handle, so newNode makes the root of a new overlay.
 */
package rice.pastry.dist;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

import rice.pastry.NodeHandle;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;

/**
 * Makes nodes and handles on remote nodes.
 */
public abstract class DistPastryNodeFactory {

	public static final int PROTOCOL_RMI = 0;

	public static final int PROTOCOL_WIRE = 1;

	protected DistPastryNodeFactory() {
	}

	/**
	 * A factory of nodes of the given protocol; their ids come from nf.
	 */
	public static DistPastryNodeFactory getFactory(NodeIdFactory nf, int protocol, int port) {
		if (protocol == PROTOCOL_WIRE || protocol == PROTOCOL_RMI) {
			return new SingleNodeFactory(nf);
		}
		throw new IllegalArgumentException("Unsupported Protocol " + protocol);
	}

	/**
	 * A new node that joins the overlay of bootstrap; with none, the root of
	 * a new overlay.
	 */
	public abstract PastryNode newNode(NodeHandle bootstrap);

	/**
	 * The handle on the node at address; null if there is none.
	 */
	public abstract NodeHandle getNodeHandle(InetSocketAddress address);

	/**
	 * Makes nodes that stay single-node overlays.
	 */
	private static class SingleNodeFactory extends DistPastryNodeFactory {

		private static Logger _log = Logger.getLogger(SingleNodeFactory.class);

		private NodeIdFactory _nf;

		SingleNodeFactory(NodeIdFactory nf) {
			_nf = nf;
		}

		/**
		 * Unlike the library's factories, this joins no bootstrap.
		 */
		public PastryNode newNode(NodeHandle bootstrap) {
			return new PastryNode(_nf.generateNodeId());
		}

		/**
		 * The library's factories contact the node at address; this one never does.
		 */
		public NodeHandle getNodeHandle(InetSocketAddress address) {
			_log.warn("nodes of this protocol stay single-node overlays: " + address + " is not joined");
			return null;
		}
	}
}
