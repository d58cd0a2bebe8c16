package rice.pastry.wire;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.dist.NewDistPastryNodeFactory;
import rice.pastry.socket.SocketNodeHandle;
import rice.pastry.socket.SocketPastryNode;
import rice.pastry.wire.messaging.socket.NodeIdRequestMessage;
import rice.pastry.wire.messaging.socket.NodeIdResponseMessage;

import solar.api.Address;
import solar.api.Adu;
import solar.api.Attribute;
import solar.api.Event;
import solar.impl.EventFactory;
import solar.service.transport.Header;
import solar.service.transport.SocketAddress;
import solar.service.transport.TcpTransport;
import solar.service.transport.Transport;
import solar.service.transport.TransportListener;

/**
 * Makes SocketPastryNodes over a TcpTransport on the factory's port.
 */
public class TcpPastryNodeFactory extends NewDistPastryNodeFactory implements TransportListener {

  // how long getNodeHandle waits for the node id, in milliseconds
  public static int NODE_ID_TIMEOUT = 5000;

  private static Logger _log = Logger.getLogger(TcpPastryNodeFactory.class);

  protected NodeIdFactory _nf;

  protected int _port;

  protected Transport _transport;

  // node id of the last NodeIdResponseMessage
  protected NodeId _nodeId;

  /**
   * Returns the protocol of the handles made.
   *
   * @return the protocol
   */
  protected int getProtocol() {
    return PROTOCOL_TCP;
  }

  /**
   * Opens the transport of the nodes made.
   *
   * @param port the port to listen on
   * @return the transport
   */
  protected Transport makeTransport(int port) throws Exception {
    return new TcpTransport(port);
  }

  /**
   * Returns the transport on the factory's port, opened at the first call,
   * that parses what arrives with the EventFactory.
   *
   * @return the transport
   */
  protected synchronized Transport getTransport() throws Exception {
    // This runs once, under the factory lock. Every node of this factory shares this one transport
    // and its port.
    if (_transport == null) {
      _transport = makeTransport(_port);
      // dataReceived casts each Adu to Event, so the transport must parse with the EventFactory
      // before any listener hears it.
      _transport.setAduFactory(new EventFactory());
      _transport.addTransportListener(this);
    }
    return _transport;
  }

  /**
   * Returns the address the transport listens on.
   *
   * @return the local address
   */
  protected InetSocketAddress getLocalAddress() throws Exception {
    // This assumes the transport's local address is a solar SocketAddress.
    SocketAddress laddr = (SocketAddress) getTransport().getLocalAddress();
    return new InetSocketAddress(laddr.getInetAddress(), laddr.getPort());
  }

  /**
   * Makes a node whose local handle listens on the transport; with a
   * bootstrap handle, the node joins its overlay.
   *
   * @param bootstrap handle on a node of the overlay to join, or null
   * @return the node
   */
  public PastryNode newNode(NodeHandle bootstrap) {
    try {
      // All nodes share one transport, so each new node adds one more listener to it.
      SocketPastryNode spn = new SocketPastryNode(_nf.generateNodeId(), getTransport());
      SocketNodeHandle local = new SocketNodeHandle(getProtocol(), getLocalAddress(), spn.getNodeId(), spn);
      spn.setLocalHandle(local);
      // The local handle starts listening only after the node has been given it as its local
      // handle.
      getTransport().addTransportListener(local);
      _log.info("node " + local + " started");

      if (bootstrap != null) {
        ((SocketNodeHandle) bootstrap).setLocalNode(spn);
        spn.setBootstrap(spn.getNodeHandlePool().coalesce((SocketNodeHandle) bootstrap));
      }
      return spn;
    } catch (Exception ex) {
      // Any failure, including opening the port, becomes unchecked, so newNode declares no
      // exception.
      throw new RuntimeException("Cannot start a node on port " + _port, ex);
    }
  }

  /**
   * Asks the node at address for its node id and returns a handle on it.
   *
   * @param address the address of the node
   * @return the handle, or null if no node answers
   */
  public NodeHandle getNodeHandle(InetSocketAddress address) {
    try {
      List attr = new Vector();
      attr.add(new Attribute("message", new NodeIdRequestMessage()));
      attr.add(new Attribute("address", getLocalAddress()));

      NodeId nid;
      synchronized (this) {
        // Clearing before the send means that only an answer arriving after it can end the wait.
        // Any NodeIdResponseMessage counts, whoever sent it.
        _nodeId = null;
        getTransport().send(EventFactory.getSerializedEvent(attr).toBytes(), new SocketAddress(address));

        // The deadline holds across wakeups, so the total wait is NODE_ID_TIMEOUT, 5000 ms by
        // default, at most.
        long end = System.currentTimeMillis() + NODE_ID_TIMEOUT;
        while (_nodeId == null && System.currentTimeMillis() < end) {
          // The wait is at least 1 ms, because wait(0) would block until notified.
          wait(Math.max(1, end - System.currentTimeMillis()));
        }
        nid = _nodeId;
      }

      // No answer in time gives the caller null, not an exception.
      if (nid == null) {
        _log.error("No node id from " + address);
        return null;
      }
      // This handle has no local node; newNode sets one when the handle is used as a bootstrap.
      return new SocketNodeHandle(getProtocol(), address, nid);
    } catch (Exception ex) {
      // Send and serialization failures also give null.
      _log.error("Cannot reach node at " + address, ex);
      return null;
    }
  }

  /**
   * Takes the node id from a NodeIdResponseMessage.
   *
   * @param adu the event received
   * @param header its header
   */
  public void dataReceived(Adu adu, Header header) {
    // Every received Adu is cast to Event; a message of any other type is ignored.
    Object obj = ((Event) adu).getValue("message");
    if (obj instanceof NodeIdResponseMessage) {
      synchronized (this) {
        _nodeId = ((NodeIdResponseMessage) obj).getNodeId();
        // This wakes every waiting getNodeHandle, and each takes the latest id.
        notifyAll();
      }
    }
  }

  /**
   * Handle connectionOpened event.
   *
   * @param peer Address of peer.
   */
  public void connectionOpened(Address peer) {}

  /**
   * Handle connectionClosed event.
   *
   * @param peer Address of peer.
   */
  public void connectionClosed(Address peer) {}

  /**
   * Constructor.
   *
   * @param nf the factory of node ids
   * @param port the port the nodes' transport listens on
   */
  public TcpPastryNodeFactory(NodeIdFactory nf, int port) {
    // The transport is not opened here; the first getTransport call opens it.
    _nf = nf;
    _port = port;
  }
}
