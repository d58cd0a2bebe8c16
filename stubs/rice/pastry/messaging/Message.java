/*
 * Stand-in for rice.pastry.messaging.Message of the overlay library that no
 * registry serves: a message for the application at its destination address.
 */
package rice.pastry.messaging;

import java.io.Serializable;

/**
 * A message for the application at its destination address.
 */
public class Message implements Serializable {

	private Address _dest;

	/**
	 * A message for the application at dest.
	 */
	public Message(Address dest) {
		_dest = dest;
	}

	/**
	 * The address of the application the message is for.
	 */
	public Address getDestination() {
		return _dest;
	}
}
