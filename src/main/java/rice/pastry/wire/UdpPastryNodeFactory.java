package rice.pastry.wire;

import rice.pastry.NodeIdFactory;

import solar.service.transport.Transport;
import solar.service.transport.UdpTransport;

/**
 * Makes SocketPastryNodes over a UdpTransport on the factory's port.
 */
public class UdpPastryNodeFactory extends TcpPastryNodeFactory {

  /**
   * Returns the protocol of the handles made.
   *
   * @return the protocol
   */
  protected int getProtocol() {
    return PROTOCOL_UDP;
  }

  /**
   * Opens the transport of the nodes made.
   *
   * @param port the port to listen on
   * @return the transport
   */
  protected Transport makeTransport(int port) throws Exception {
    // Only the protocol and the transport differ. The node id requests and their timeout are
    // inherited and run over this UDP transport.
    return new UdpTransport(port);
  }

  /**
   * Constructor.
   *
   * @param nf the factory of node ids
   * @param port the port the nodes' transport listens on
   */
  public UdpPastryNodeFactory(NodeIdFactory nf, int port) {
    super(nf, port);
  }
}
