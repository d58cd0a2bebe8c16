/*
 * Stand-in for rice.pastry.dist.DistNodeHandle of the overlay library that
 * no registry serves: a handle on a node at a network address, held by a
 * local node; subclasses carry its messages.
 */
package rice.pastry.dist;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.messaging.Message;

/**
 * A handle on a node at a network address.
 */
public abstract class DistNodeHandle extends NodeHandle {

	private static Logger _log = Logger.getLogger(DistNodeHandle.class);

	protected NodeId nodeId;

	protected InetSocketAddress address;

	/**
	 * Whether the handle is on the local node itself.
	 */
	protected transient boolean isLocal;

	protected transient boolean alive;

	protected transient PastryNode localnode;

	protected transient int proximity;

	protected transient boolean isInPool;

	/**
	 * A handle on the node nodeId at address.
	 */
	public DistNodeHandle(NodeId nodeId, InetSocketAddress address) {
		this.nodeId = nodeId;
		this.address = address;
		this.alive = true;
	}

	/**
	 * The id of the node.
	 */
	public NodeId getNodeId() {
		return nodeId;
	}

	/**
	 * The network address of the node.
	 */
	public InetSocketAddress getAddress() {
		return address;
	}

	/**
	 * The local node holding this handle.
	 */
	public PastryNode getLocalNode() {
		return localnode;
	}

	/**
	 * Sets the local node holding this handle; the handle is local if it is
	 * on that node.
	 */
	public void setLocalNode(PastryNode pn) {
		localnode = pn;
		isLocal = nodeId.equals(pn.getNodeId());
	}

	/**
	 * Throws IllegalStateException if no local node holds this handle.
	 */
	public void assertLocalNode() {
		if (localnode == null) {
			throw new IllegalStateException("no local node holds the handle of " + nodeId);
		}
	}

	/**
	 * Sets the proximity of the node.
	 */
	public void setProximity(int prox) {
		proximity = prox;
	}

	/**
	 * Sets whether the handle is the one a pool holds.
	 */
	public void setIsInPool(boolean iip) {
		isInPool = iip;
	}

	/**
	 * Passes a message to the node through receiveMessageImpl.
	 */
	public void receiveMessage(Message msg) {
		receiveMessageImpl(msg);
	}

	/**
	 * Delivers a message to the node, locally or over the network.
	 */
	public abstract void receiveMessageImpl(Message msg);

	/**
	 * The handle as toStringImpl writes it.
	 */
	public String toString() {
		return toStringImpl();
	}

	/**
	 * The handle as a string.
	 */
	public abstract String toStringImpl();

	/**
	 * Logs s at debug level.
	 */
	protected void debug(String s) {
		_log.debug(nodeId + ": " + s);
	}
}
