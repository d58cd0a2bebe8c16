package solar.service.routing;

import solar.api.Address;
import solar.service.Service;

/**
 * Implemented by those services which provide next-hop routing of
 * events to remote addresses.
 */
public interface RoutingService extends Service {
    /**
     * Returns the next hop address for the outgoing event.
     */
    public Address getNextHop(Address dest) throws RoutingException;
}
