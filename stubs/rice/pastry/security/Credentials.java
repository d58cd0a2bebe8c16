/*
 * Stand-in for rice.pastry.security.Credentials of the overlay library that
 * no registry serves: what an application shows for its messages.
 */
package rice.pastry.security;

/**
 * Credentials of an application.
 */
public interface Credentials {
}
