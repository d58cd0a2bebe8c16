/*
 * Chooses the concrete node factory from a protocol code.
 */
package rice.pastry.dist;

import rice.pastry.NodeIdFactory;
import rice.pastry.wire.TcpPastryNodeFactory;
import rice.pastry.wire.UdpPastryNodeFactory;

/**
 * PastryNodeFactory for DistPastryNodes.
 */
public abstract class NewDistPastryNodeFactory extends DistPastryNodeFactory {

  public static int PROTOCOL_TCP = 0;
  public static int PROTOCOL_UDP = 1;

  /**
   * A protocol of 0 yields a TCP factory and 1 yields a UDP factory, each built with the given id
   * factory and port. Any other value, such as 2, throws IllegalArgumentException.
   */
  public static DistPastryNodeFactory getFactory(boolean serialize, NodeIdFactory nf, int protocol, int port) {
    if (protocol == PROTOCOL_TCP) {
      return new TcpPastryNodeFactory(nf, port);
    } else if (protocol == PROTOCOL_UDP) {
      return new UdpPastryNodeFactory(nf, port);
    } else {
      throw new IllegalArgumentException("Unsupported Protocol "+protocol);
    }
  }
  
  protected NewDistPastryNodeFactory(){
    super();
  }
  
}
