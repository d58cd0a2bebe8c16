/*
 * Holds an address and a set of ids as the attributes "address" and "ids" of a serialized event,
 * which the getters read back with a cast. The second constructor copies both values out of any
 * event, so a generic event received from elsewhere can be viewed as a ping.
 */
package solar.service.rmtobj.comm;

import java.util.Set;
import java.util.Vector;

import solar.api.Address;
import solar.api.Attribute;
import solar.api.Event;
import solar.impl.SerializedEvent;
import solar.service.rmtobj.RemoteObjectConstants;

/**
 * Event carrying an address and the set of ids known at that address.
 */
public class PingEvent extends SerializedEvent implements RemoteObjectConstants {
    public Address getAddress() {
        return (Address)getValue("address");
    }

    public Set getIds() {
        return (Set)getValue("ids");
    }

    public static boolean isPingEvent(Event evt) {
        // Only "ids" is tested, so an event that has ids but no address still counts as a ping.
        return (evt.getValue("ids")!=null);
    }

    public PingEvent(Address address, Set ids) {
        super(new Vector());
        _attributes.add(new Attribute("address", address));
        _attributes.add(new Attribute("ids", ids));
    }

    public PingEvent(Event evt) {
        super(new Vector());
        _attributes.add(new Attribute("address",
                    evt.getValue("address")));
        _attributes.add(new Attribute("ids", evt.getValue("ids")));
    }
}
