/*
 * Stand-in for rice.pastry.NodeId of the overlay library that no registry
 * serves: the id of a node. Only the members this project calls are here.
 */
package rice.pastry;

/**
 * The id of a node in the overlay's id space.
 */
public class NodeId extends Id {

	/**
	 * The node id of the given bytes.
	 */
	public NodeId(byte[] bytes) {
		super(bytes);
	}
}
