package rice.pastry.socket;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.dist.DistNodeHandlePool;

import solar.service.transport.Transport;

/**
 * PastryNode that talks to other nodes through a solar Transport: its
 * SocketNodeHandles send events over it, and its local handle listens on it.
 */
public class SocketPastryNode extends PastryNode {

  protected Transport _transport;

  protected SocketNodeHandlePool _pool;

  /**
   * Returns the transport to other nodes.
   *
   * @return the transport
   */
  public Transport getTransport() {
    return _transport;
  }

  /**
   * Returns the pool of handles on other nodes.
   *
   * @return the handle pool
   */
  public DistNodeHandlePool getNodeHandlePool() {
    return _pool;
  }

  /**
   * Returns the pooled handle of the node of the given id, or null.
   *
   * @param nodeId the id of the node
   * @return its handle
   */
  protected NodeHandle getNodeHandle(Id nodeId) {
    // The lookup is by a NodeId built from the id, not by the Id itself.
    return _pool.get(new NodeId(nodeId.copy()));
  }

  /**
   * Constructor.
   *
   * @param nodeId the id of this node
   * @param transport the transport to other nodes
   */
  public SocketPastryNode(NodeId nodeId, Transport transport) {
    super(nodeId);
    _transport = transport;
    // The pool is given this node while the constructor still runs, and only the node id and the
    // transport are set by then.
    _pool = new SocketNodeHandlePool(this);
  }
}
