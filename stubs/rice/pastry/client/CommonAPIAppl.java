/*
 * Stand-in for rice.pastry.client.CommonAPIAppl of the overlay library that
 * no registry serves: an application on a node, registered under its
 * address, that routes messages to keys and gets those delivered to it.
 */
package rice.pastry.client;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

/**
 * An application on a node.
 */
public abstract class CommonAPIAppl {

	protected PastryNode thePastryNode;

	/**
	 * An application on pn, registered there under getAddress().
	 */
	public CommonAPIAppl(PastryNode pn) {
		thePastryNode = pn;
		pn.registerReceiver(getAddress(), this);
	}

	/**
	 * The id of the node.
	 */
	public NodeId getNodeId() {
		return thePastryNode.getNodeId();
	}

	/**
	 * Routes msg to the root of key; the hint is not used.
	 */
	public void route(Id key, Message msg, NodeHandle hint) {
		thePastryNode.route(key, msg);
	}

	/**
	 * Takes a message routed to key, at the root of key.
	 */
	public abstract void deliver(Id key, Message msg);

	/**
	 * The address the application is registered under.
	 */
	public abstract Address getAddress();
}
