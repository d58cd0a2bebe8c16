/*
 * Stand-in for rice.pastry.NodeHandle of the overlay library that no
 * registry serves: a node as seen from a node, to which messages are passed.
 */
package rice.pastry;

import rice.pastry.messaging.Message;

/**
 * A handle on a node, local or remote.
 */
public abstract class NodeHandle {

	/**
	 * The id of the node.
	 */
	public abstract NodeId getNodeId();

	/**
	 * Passes a message to the node.
	 */
	public abstract void receiveMessage(Message msg);
}
