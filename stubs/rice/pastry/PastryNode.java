/*
 * Stand-in for rice.pastry.PastryNode of the overlay library that no
 * registry serves: a node of the overlay. Its routing rule, the same at
 * every node: the root of a key is the node of that id, where the key is a
 * node's own id, and else the overlay's first node (the one started without
 * a bootstrap). A node that is not the root passes a routed message on to
 * the node of the key when it knows that node, else to its bootstrap. At
 * the root a message is delivered to the application registered under the
 * message's destination address.
 */
package rice.pastry;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import rice.pastry.client.CommonAPIAppl;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

/**
 * A node of the overlay.
 */
public class PastryNode {

	private static Logger _log = Logger.getLogger(PastryNode.class);

	protected NodeId _nodeId;

	protected NodeHandle _localHandle;

	/**
	 * The next node towards the root; null at the root.
	 */
	protected NodeHandle _bootstrap;

	/**
	 * Address to the application registered under it.
	 */
	protected Hashtable _apps = new Hashtable();

	/**
	 * A node of the given id.
	 */
	public PastryNode(NodeId nodeId) {
		_nodeId = nodeId;
	}

	/**
	 * The id of this node.
	 */
	public NodeId getNodeId() {
		return _nodeId;
	}

	/**
	 * The handle of this node.
	 */
	public NodeHandle getLocalHandle() {
		return _localHandle;
	}

	/**
	 * Sets the handle of this node.
	 */
	public void setLocalHandle(NodeHandle handle) {
		_localHandle = handle;
	}

	/**
	 * Joins the overlay of the node behind bootstrap: a join request (a
	 * routed message without payload, keyed by this node's id) goes to the
	 * root. A node given no bootstrap is the root of a new overlay.
	 */
	public void setBootstrap(NodeHandle bootstrap) {
		_bootstrap = bootstrap;
		if (bootstrap != null) {
			route(_nodeId, null);
		}
	}

	/**
	 * Registers app under address: messages for address go to it.
	 */
	public void registerReceiver(Address address, CommonAPIAppl app) {
		_apps.put(address, app);
	}

	/**
	 * Routes msg to the root of key.
	 */
	public void route(Id key, Message msg) {
		receiveMessage(new RouteMessage(key, msg));
	}

	/**
	 * Takes a routed message: passes it on towards the root, or, at the
	 * root, delivers it.
	 */
	public void receiveMessage(Message msg) {
		RouteMessage rm = (RouteMessage) msg;
		// a join request always goes on to the root
		boolean mine = rm._msg != null && _nodeId.equals(rm._key);
		NodeHandle known = (rm._msg == null || mine) ? null : getNodeHandle(rm._key);
		if (known != null) {
			known.receiveMessage(rm);
		} else if (_bootstrap != null && !mine) {
			_bootstrap.receiveMessage(rm);
		} else if (rm._msg == null) {
			_log.info("node " + rm._key + " joined the overlay of root " + _nodeId);
		} else {
			CommonAPIAppl app = (CommonAPIAppl) _apps.get(rm._msg.getDestination());
			if (app == null) {
				_log.warn("no application at " + rm._msg.getDestination() + " for " + rm._msg);
			} else {
				app.deliver(rm._key, rm._msg);
			}
		}
	}

	/**
	 * The handle of the node of the given id, if this node knows it; none by
	 * default.
	 */
	protected NodeHandle getNodeHandle(Id nodeId) {
		return null;
	}

	/**
	 * A message on its way to the root of its key.
	 */
	private static class RouteMessage extends Message {

		private Id _key;

		private Message _msg;

		RouteMessage(Id key, Message msg) {
			super(null);
			_key = key;
			_msg = msg;
		}

		public String toString() {
			return "route to " + _key + ": " + (_msg == null ? "join request" : _msg.toString());
		}
	}
}
