/*
 * Stand-in for rice.pastry.messaging.Address of the overlay library that no
 * registry serves: the address of an application on a node; messages carry
 * it to the application they are for.
 */
package rice.pastry.messaging;

import java.io.Serializable;

/**
 * The address of an application; equal addresses name the same one.
 */
public interface Address extends Serializable {
}
