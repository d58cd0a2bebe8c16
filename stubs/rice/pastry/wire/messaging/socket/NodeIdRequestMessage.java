/*
 * Stand-in for rice.pastry.wire.messaging.socket.NodeIdRequestMessage of the
 * overlay library that no registry serves: asks a node for its id.
 */
package rice.pastry.wire.messaging.socket;

/**
 * Asks a node for its id.
 */
public class NodeIdRequestMessage extends SocketCommandMessage {

	public String toString() {
		return "NodeIdRequestMessage";
	}
}
