package solar.service.pack;

import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import rice.pastry.PastryNode;
import rice.pastry.client.CommonAPIAppl;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.security.Credentials;

import solar.api.Id;
import solar.service.transport.PastryAddress;

/**
 * Multicast trees of topics over the overlay, one tree per publisher or
 * subscriber id. The root of a topic is the node the overlay routes the
 * topic's key to (the key is the SHA-1 of the id's name); a node joins a
 * topic by routing a join message to that key, and the root keeps the nodes
 * that joined as the topic's children. The parent of a node that is not the
 * root is the node the key routes to.
 */
public class ScribeManager extends CommonAPIAppl {
    protected static Logger _log = Logger.getLogger(ScribeManager.class);

    /**
     * The address of every node's ScribeManager.
     */
    protected static Address _address = new ScribeAddress();

    protected Credentials _cred;

    /**
     * Topic id to its List of children's addresses, for the topics this node
     * is the root of.
     */
    protected Hashtable _topics = new Hashtable();

    /**
     * Whether this node is the root of the id's topic: a message routed to
     * its key is delivered here, at once.
     */
    public boolean isRoot(Id id) {
	// The message is new for each call, so _delivered reflects only this routing.
	RootMessage msg = new RootMessage();
	// This relies on route delivering the message in this call when this node is the key's root.
	// If the message is routed away, _delivered stays false.
	route(makeKey(id), msg, null);
	return msg._delivered;
    }

    /**
     * Create the id's topic at its root.
     */
    public void create(Id id) {
	// Only makes the empty children list; no message is sent.
	getTopic(id);
    }

    /**
     * Join the id's topic.
     */
    public void join(Id id) {
	// The join is handled only at the root, which records this node as a child. The root ignores
	// its own join.
	route(makeKey(id), new JoinMessage(id, getNodeId()), null);
    }

    /**
     * The address of this node's parent in the id's tree, or null at its
     * root.
     */
    public solar.api.Address getParent(Id id) {
	// Below the root, the parent is the address routing to the key, which is the root itself.
	// Children are only ever recorded at the root.
	return isRoot(id) ? null : getNodeAddress(id);
    }

    /**
     * The addresses of the nodes that joined the id's topic at this root.
     */
    public List getChildren(Id id) {
	List children = getTopic(id);
	synchronized(children) {
	    // The copy is taken under the list's lock, so callers can iterate it while joins keep
	    // adding.
	    return new Vector(children);
	}
    }

    /**
     * The core transport address that routes to the root of the id.
     */
    public solar.api.Address getNodeAddress(Id id) {
	return new PastryAddress(makeKey(id));
    }

    /**
     * Takes the messages routed to keys this node is the root of.
     */
    public void deliver(rice.pastry.Id key, Message msg) {
	if (msg instanceof RootMessage) {
	    ((RootMessage)msg)._delivered = true;
	} else if (msg instanceof JoinMessage) {
	    JoinMessage jm = (JoinMessage)msg;
	    // the root is in its own tree already
	    if (jm._joiner.equals(getNodeId())) {
		return;
	    }
	    PastryAddress child = new PastryAddress(jm._joiner);
	    List children = getTopic(jm._topic);
	    synchronized(children) {
		// A repeated join adds nothing. Duplicates are found with List.contains, that is, with
		// PastryAddress.equals.
		if (!children.contains(child)) {
		    children.add(child);
		    _log.debug(child + " joined " + jm._topic);
		}
	    }
	}
    }

    public Address getAddress() {
	return _address;
    }

    public Credentials getCredentials() {
	return _cred;
    }

    private final List getTopic(Id id) {
	// Lookup and insert happen under one lock, so two threads never make two lists for one topic.
	synchronized(_topics) {
	    List children = (List)_topics.get(id);
	    if (children == null) {
		children = new Vector();
		_topics.put(id, children);
	    }
	    return children;
	}
    }

    private static final rice.pastry.Id makeKey(Id id) {
	try {
	    // The key is the SHA-1 digest of the id's bytes. The same id gives the same key on every
	    // node, so all nodes agree on its root.
	    return new rice.pastry.Id(MessageDigest.getInstance("SHA-1").
				      digest(id.toBytes()));
	} catch(Exception ex) {
	    // Reached only if SHA-1 is unavailable, and every Java platform is required to provide it.
	    throw new IllegalStateException(ex.toString());
	}
    }

    /**
     * The manager of a node, registered on it.
     */
    public ScribeManager(PastryNode node, Credentials cred) {
	super(node);
	_cred = cred;
    }

    private static class ScribeAddress implements Address {
	/**
	 * All ScribeAddress instances are equal, so the hash must be a constant.
	 */
	public int hashCode() { return 0x5c71be; }

	public boolean equals(Object obj) { return obj instanceof ScribeAddress; }

	public String toString() { return "[ScribeAddress]"; }
    }

    /**
     * Routed to a key to learn whether it is delivered here.
     */
    private static class RootMessage extends Message {
	/**
	 * Set by deliver on this node when the routing ends here.
	 */
	boolean _delivered;

	RootMessage() {
	    super(_address);
	}
    }

    /**
     * Routed to a topic's key by a node that joins it.
     */
    private static class JoinMessage extends Message {
	Id _topic;
	rice.pastry.NodeId _joiner;

	JoinMessage(Id topic, rice.pastry.NodeId joiner) {
	    super(_address);
	    _topic = topic;
	    _joiner = joiner;
	}
    }
}
