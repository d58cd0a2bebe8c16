package rice.pastry.socket;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.dist.DistNodeHandle;
import rice.pastry.messaging.Message;
import rice.pastry.wire.messaging.socket.NodeIdRequestMessage;
import rice.pastry.wire.messaging.socket.NodeIdResponseMessage;
import rice.pastry.wire.messaging.socket.SocketCommandMessage;
import rice.pastry.wire.messaging.socket.SocketTransportMessage;

import solar.api.Address;
import solar.api.Adu;
import solar.api.Attribute;
import solar.api.Event;
import solar.impl.EventFactory;
import solar.service.transport.Header;
import solar.service.transport.SocketAddress;
import solar.service.transport.Transport;
import solar.service.transport.TransportListener;

/**
 * NodeHandle to represent any PastryNode, on this or any other Node, using sockets.
 *
 */

public class SocketNodeHandle extends DistNodeHandle implements TransportListener {

  // ----- CONSTANTS -----

  public static int PING_THROTTLE = 5;                 // only ping proximity every X seconds

  // ----- TRANSIENT FIELDS -----

  protected transient long lastpingtime;              // time of last ping

  /**
   * Passed on to handles created for nodes that greet this one.
   */
  protected transient int _protocol;

  protected transient EventFactory _factory;          // event factory

  /**
   * Transient, so a deserialized handle starts ungreeted and sends a hello again.
   */
  protected transient boolean _greeted;
  
  // ----- METHODS -----

  /**
   * Method which gets invoked when data is received from the corresponding
   * remote node.
   *
   * @param adu the data Unit of Communication received.
   * @param header the accompanying header for this data.
   */
  public void dataReceived(Adu adu, Header header) {
    // Dispatches on the type of the "message" value. Every exception is printed and swallowed, so
    // a bad event never propagates back into the transport.
    try {
      Event evt = (Event)adu;
      Transport transport = ((SocketPastryNode)getLocalNode()).getTransport();
      SocketPastryNode localNode = (SocketPastryNode)getLocalNode();
  
      Object obj = evt.getValue("message");   
      
      debug("SocketNodeHandle: "+obj);
      
      // Replies with this handle's nodeId to the address carried in the event.
      if (obj instanceof NodeIdRequestMessage) {
        InetSocketAddress dest = (InetSocketAddress)evt.getValue("address");        
        // _attr is shared by this handle's sends, so it is cleared before each reuse.
        _attr.clear();       
        _attr.add(new Attribute("message", new NodeIdResponseMessage(nodeId)));
        transport.send(EventFactory.getSerializedEvent(_attr).toBytes(), new SocketAddress(dest));        
      } else if (obj instanceof HelloMessage) {
        debug("********** got hello *********");
      
        HelloMessage hm = (HelloMessage)obj;
        // Creates and pools a handle the first time a node greets us, so later lookups by its id
        // find it.
        SocketNodeHandle handle = ((SocketNodeHandlePool)localNode.getNodeHandlePool()).get(hm.getNodeId());
        
        if (handle == null) {
          handle = new SocketNodeHandle(_protocol, hm.getAddress(), hm.getNodeId(), localNode);        
          handle = (SocketNodeHandle)localNode.getNodeHandlePool().coalesce(handle);
        }
              
        _attr.clear();       
        _attr.add(new Attribute("message", hm.getResponse(localNode)));
        // The response goes to the address given in the hello itself.
        transport.send(EventFactory.getSerializedEvent(_attr).toBytes(), new SocketAddress(hm.getAddress()));
        
        debug("********* sent hello response *********");
      } else if (obj instanceof HelloResponseMessage) {
        debug("********* got hello response *********");
      } else if (obj instanceof SocketTransportMessage) {
        SocketTransportMessage stm = (SocketTransportMessage)obj;
        // The payload is delivered through receiveMessageImpl. A local handle hands it to the
        // node; a remote one sends it on.
        receiveMessageImpl((Message)(stm.getObject()));      
      } else {
        System.err.println("Unknown message for SocketNodeHandle: "+obj);
      }
    } catch(Exception ex) {
        ex.printStackTrace();
        debug(ex.toString());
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
   * Prints a socket command message that reaches this handle.
   *
   * @param message The socket command message
   */
  public void receiveSocketMessage(SocketCommandMessage message) {
    System.err.println("receiveSocketMessage: "+message);
  }

  /**
   * Delivers a message to the node, locally or over the transport.
   *
   * @param msg The message to receive
   */
  public void receiveMessageImpl(Message msg) {
    // Requires a local node to be set.
    assertLocalNode();

    SocketPastryNode spn = (SocketPastryNode) getLocalNode();

    if (isLocal) {
      debug("Sending message "+msg+" locally");

      spn.receiveMessage(msg);      
    }
    else {
      debug("Passing message "+msg+" for socket writing");
      
      try {
        Transport transport = ((SocketPastryNode)getLocalNode()).getTransport();     
        List attr = new Vector();

        // greet the remote node before the first message
        if (!_greeted) {
          attr.add(new Attribute("message", new HelloMessage((SocketPastryNode)getLocalNode(), nodeId)));
          transport.send(EventFactory.getSerializedEvent(attr).toBytes(), new SocketAddress(address));            
          
          _greeted = true;
        }
        
        // The same list is reused for the payload event, so the hello attribute must be cleared
        // first.
        attr.clear();
        attr.add(new Attribute("message", new SocketTransportMessage(msg, nodeId)));
        transport.send(EventFactory.getSerializedEvent(attr).toBytes(), new SocketAddress(address));
      } catch(Exception ex) {
        debug(ex.toString());
      }
    }
  }

  /**
   * INTERNAL METHOD: Ping this node, and return whether or not it is alive.
   *
   * @return whether or not this node is alive
   */
  public boolean pingImpl() {
    if (isLocal) {
      setProximity(0);
      return alive;
    }
    else if (getLocalNode() != null && ((SocketNodeHandle)getLocalNode().getLocalHandle()).getAddress().getAddress().equals(address.getAddress())) {
      setProximity(1);
      return alive;
    }
    else {
      long now = System.currentTimeMillis();

      // Within PING_THROTTLE seconds of the last ping, the cached value is returned. With 5 this
      // is 5000 ms.
      if (now - lastpingtime < PING_THROTTLE*1000)
        return alive;
      else
        lastpingtime = now;

      if (getLocalNode() != null) {
      }

      // No probe is sent here; alive is returned unchanged.
      return alive;
    }
  }

  /**
   * Returns a string representation of this object.
   *
   * @return a string representation
   */
  public String toStringImpl() {
    return nodeId + " (" + address.getAddress().getHostAddress() + ":" + address.getPort() + ")";
  }

  /**
   * For external creation.
   *
   * @param proto The protocol
   * @param address The node's address
   * @param nid The node's id
   */
  public SocketNodeHandle(int proto, InetSocketAddress address, NodeId nid) {
    super(nid, address);
    debug("creating Socket handle for node: "+nid+" address: "+address);
    // Zero means the first ping is not throttled.
    lastpingtime = 0;
    _protocol = proto;
    _factory = new EventFactory();
  }

  /**
   * For internal creation.
   *
   * @param proto The protocol
   * @param address The node's address
   * @param nid The node's id
   * @param pn The node's pastry node
   */
  public SocketNodeHandle(int proto, InetSocketAddress address, NodeId nid, PastryNode pn) {
    this(proto, address, nid);
    setLocalNode(pn);
  }
  
  // attribute list reused for outgoing events
  protected transient Object _lock = new Object();
  protected transient List _attr = new Vector();
}
