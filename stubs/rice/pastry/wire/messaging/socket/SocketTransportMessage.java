/*
 * Stand-in for rice.pastry.wire.messaging.socket.SocketTransportMessage of
 * the overlay library that no registry serves: carries a message to a node.
 */
package rice.pastry.wire.messaging.socket;

import rice.pastry.NodeId;

/**
 * Carries a message to a node.
 */
public class SocketTransportMessage extends SocketCommandMessage {

	private Object _obj;

	private NodeId _dest;

	/**
	 * Carries obj to the node dest.
	 */
	public SocketTransportMessage(Object obj, NodeId dest) {
		_obj = obj;
		_dest = dest;
	}

	/**
	 * The message carried.
	 */
	public Object getObject() {
		return _obj;
	}

	public String toString() {
		return "SocketTransportMessage to " + _dest + ": " + _obj;
	}
}
