/*
 * Stores a routing beacon's source, host and last hop as three attributes of a serialized event,
 * keyed by the routing constants. The routing service builds one from three addresses to send to
 * its neighbors, and turns a received generic event into one with the copying constructor before
 * reading the three fields.
 */
package solar.service.routing.comm;

import java.util.Vector;

import solar.api.Address;
import solar.api.Attribute;
import solar.api.Event;
import solar.impl.SerializedEvent;
import solar.service.routing.RoutingConstants;

/**
 * RoutingEvent is an adaptor wrapper for routing event data.
 */

public class RoutingEvent extends SerializedEvent implements RoutingConstants {
    public Address getSource() {
        return (Address)getValue(ROUTING_SOURCE);
    }

    public Address getHost() {
        return (Address)getValue(ROUTING_HOST);
    }

    public Address getLastHop() {
        return (Address)getValue(ROUTING_LASTHOP);
    }

    public static boolean isRoutingEvent(Event evt) {
        // Only the last hop is checked, so a generic event that passes this test may still lack
        // its source or host, and any of the getters can return null.
        return (evt.getValue(ROUTING_LASTHOP)!=null);
    }

    public RoutingEvent(Address source, Address host, Address lasthop) {
        super(new Vector());
        _attributes.add(new Attribute(ROUTING_SOURCE, source));
        _attributes.add(new Attribute(ROUTING_HOST, host));
        _attributes.add(new Attribute(ROUTING_LASTHOP, lasthop));
    }

    public RoutingEvent(Event evt) {
        super(new Vector());
        _attributes.add(new Attribute(ROUTING_SOURCE,
                    evt.getValue(ROUTING_SOURCE)));
        _attributes.add(new Attribute(ROUTING_HOST, evt.getValue(ROUTING_HOST)));
        _attributes.add(new Attribute(ROUTING_LASTHOP,
                    evt.getValue(ROUTING_LASTHOP)));
    }
}
