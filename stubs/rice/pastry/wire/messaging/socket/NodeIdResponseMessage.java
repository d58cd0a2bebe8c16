/*
 * Stand-in for rice.pastry.wire.messaging.socket.NodeIdResponseMessage of the
 * overlay library that no registry serves: a node's answer with its id.
 */
package rice.pastry.wire.messaging.socket;

import rice.pastry.NodeId;

/**
 * A node's answer to a NodeIdRequestMessage.
 */
public class NodeIdResponseMessage extends SocketCommandMessage {

	private NodeId _nodeId;

	/**
	 * The answer of the node nodeId.
	 */
	public NodeIdResponseMessage(NodeId nodeId) {
		_nodeId = nodeId;
	}

	/**
	 * The id of the node that answers.
	 */
	public NodeId getNodeId() {
		return _nodeId;
	}

	public String toString() {
		return "NodeIdResponseMessage " + _nodeId;
	}
}
