package rice.pastry.socket;

import java.net.InetSocketAddress;

import rice.pastry.NodeId;
import rice.pastry.wire.messaging.socket.SocketCommandMessage;

/**
 * The response to a HelloMessage
 */

public class HelloResponseMessage extends SocketCommandMessage {

  private InetSocketAddress address;     // address of sender //
  private NodeId nodeId;                 // nodeId of sender //
  /**
   * Set to the nodeId of the node that sent the hello.
   */
  private NodeId dest;                   // who this message is for //

  /**
   * Returns the address of the sender.
   *
   * @return address of sender
   */
  public InetSocketAddress getAddress() {
    return address;
  }

  /**
   * Returns the nodeId of the sender.
   *
   * @return nodeId of sender
   */
  public NodeId getNodeId() {
    return nodeId;
  }

  /**
   * Returns who this message is for (who should respond)
   *
   * @return destinate of this message
   */
  public NodeId getDestination() {
    return dest;
  }

  /**
   * Returns a string representation.
   *
   * @return String
   */
  public String toString() {
    return "HelloResponseMessage from " + address + "(" + nodeId +  ") to " + dest;
  }

  /**
   * Constructor.
   *
   */
  public HelloResponseMessage(SocketPastryNode pn, NodeId dest) {
    // The local handle must be a SocketNodeHandle, otherwise this cast throws.
    this.address = ((SocketNodeHandle) pn.getLocalHandle()).getAddress();
    this.nodeId = pn.getNodeId();
    this.dest = dest;
  }

}
