/*
 * Stand-in for rice.pastry.NodeIdFactory of the overlay library that no
 * registry serves: makes the id of a new node.
 */
package rice.pastry;

/**
 * Makes the ids of new nodes.
 */
public interface NodeIdFactory {

	/**
	 * The id of a new node.
	 */
	public NodeId generateNodeId();
}
