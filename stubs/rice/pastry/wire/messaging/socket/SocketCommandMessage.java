/*
 * Stand-in for rice.pastry.wire.messaging.socket.SocketCommandMessage of the
 * overlay library that no registry serves: a message between the socket
 * layers of two nodes, not for an application.
 */
package rice.pastry.wire.messaging.socket;

import java.io.Serializable;

/**
 * A message between the socket layers of two nodes.
 */
public abstract class SocketCommandMessage implements Serializable {
}
