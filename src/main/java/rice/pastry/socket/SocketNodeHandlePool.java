package rice.pastry.socket;

import java.util.HashMap;
import java.util.Iterator;

import rice.pastry.Log;
import rice.pastry.NodeId;
import rice.pastry.dist.DistNodeHandle;
import rice.pastry.dist.DistNodeHandlePool;

/**
 * SocketNodeHandlePool.
 *
 */
public class SocketNodeHandlePool extends DistNodeHandlePool {

  private HashMap handles;              // nodeid -> node handle
  private SocketPastryNode pastryNode;  // the pastry node

  /**
   * Coalesce a new handle into the pool.
   *
   * @param handle the new handle
   * @return the handle held by the pool for this node id
   */
  public synchronized DistNodeHandle coalesce(DistNodeHandle handle) {
    // The first handle for an id wins, and re-adding the same instance keeps it. A different
    // instance for a pooled id is marked not in pool. Callers must use the returned handle, not
    // their argument.
    if ((handles.get(handle.getNodeId()) == null) || (handles.get(handle.getNodeId()) == handle)) {
      handles.put(handle.getNodeId(), handle);
      handle.setIsInPool(true);
    } else {
      handle.setIsInPool(false);
    }

    return (DistNodeHandle) handles.get(handle.getNodeId());
  }

  /**
   * Returns a handle if contained in pool, otherwise null.
   */
  public SocketNodeHandle get(NodeId nodeId) {
    return (SocketNodeHandle) handles.get(nodeId);
  }

  /**
   * Debugging output.
   *
   * @param s the string to print
   */
  private final void debug(String s) {
    if (Log.ifp(6))
      System.out.println(pastryNode.getNodeId() + " (P): " + s);
  }

  /**
   * debugging.
   */
  public String toString() {
    String s = "";

    Iterator i = handles.keySet().iterator();

    while (i.hasNext()) {
      Object o = i.next();

      // One "id -> handle" line per entry, in HashMap order.
      s = s + o + "\t->\t" + handles.get(o) +  "\n";
    }

    return s;
  }

  /**
   * Constructor.
   *
   * @param spn the pastry node
   */
  public SocketNodeHandlePool(SocketPastryNode spn) {
    this.pastryNode = spn;
    this.handles = new HashMap();
  }

}
