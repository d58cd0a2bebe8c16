package solar.service.routing;

/**
 * Constants used by routing implementations.
 */
public interface RoutingConstants {
    // announcement interval, in millis
    public static final int ROUTING_INTERVAL = 5000;
    
    // attribute key for source address of a routing event
    public static final String ROUTING_SOURCE = "source";
    
    // attribute key for host address of a routing event
    public static final String ROUTING_HOST = "host";
    
    // attribute key for last hop address of a routing event
    public static final String ROUTING_LASTHOP = "lasthop";
}
