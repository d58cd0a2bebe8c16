/*
 * Stand-in for rice.pastry.security.PermissiveCredentials of the overlay
 * library that no registry serves: credentials that allow everything.
 */
package rice.pastry.security;

/**
 * Credentials that allow everything.
 */
public class PermissiveCredentials implements Credentials {
}
