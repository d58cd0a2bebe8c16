package solar.service.routing;

import solar.service.ServiceException;

/**
 * Exception to represent routing failure. This exception is thrown when a
 * requested route service does not know how to reach the given address.
 */
public class RoutingException extends ServiceException {

    /**
     * Thrown with a message naming the unreachable address when neither cache has a route.
     */
    public RoutingException(String s) {
        super(s);
    }

    public RoutingException(Throwable t) {
        super(t);
    }

    public RoutingException(String s, Throwable t) {
        super(s, t);
    }
}
