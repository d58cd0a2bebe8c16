/*
 * Stand-in for rice.pastry.dist.DistNodeHandlePool of the overlay library
 * that no registry serves: the handles a node holds, one per node id.
 */
package rice.pastry.dist;

/**
 * The handles a node holds, one per node id.
 */
public abstract class DistNodeHandlePool {

	/**
	 * The pool's handle for the node of handle, which becomes it if the pool
	 * had none.
	 */
	public abstract DistNodeHandle coalesce(DistNodeHandle handle);
}
