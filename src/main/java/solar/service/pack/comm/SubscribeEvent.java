package solar.service.pack.comm;

import java.util.Vector;

import solar.api.Address;
import solar.api.Attribute;
import solar.api.Event;
import solar.api.Id;
import solar.impl.SerializedEvent;
import solar.service.pack.PackConstants;

/**
 * A subscription on its way from the subscriber's root to the publisher:
 * publisher and subscriber ids, the policy, the core address of the last
 * hop, and whether it is forwarded up the publisher's tree.
 */
public class SubscribeEvent extends SerializedEvent implements PackConstants {

    public Id getPubId() {
	return (Id)getValue(SUBSCRIBE_PUBID);
    }

    public Id getSubId() {
	return (Id)getValue(SUBSCRIBE_SUBID);
    }

    public Object getPolicy() {
	return getValue(SUBSCRIBE_POLICY);
    }

    public Address getLastHop() {
	// Core address of the node that last passed this subscription on.
	return (Address)getValue(SUBSCRIBE_LASTHOP);
    }

    public boolean isForwarding() {
	return ((Boolean)getValue(SUBSCRIBE_FORWARDING)).booleanValue();
    }

    public static boolean isSubscribeEvent(Event evt) {
	// Tests the subscriber id only, so a subscription built with a null subId is not recognised
	// here.
	return (evt.getValue(SUBSCRIBE_SUBID) != null);
    }

    public SubscribeEvent(Id pubId, Id subId, Object policy, Address lasthop,
			  boolean forwarding) {
	// A fresh attribute vector is filled with the five values the getters read.
	super(new Vector());
	_attributes.add(new Attribute(SUBSCRIBE_PUBID, pubId));
	_attributes.add(new Attribute(SUBSCRIBE_SUBID, subId));
	_attributes.add(new Attribute(SUBSCRIBE_POLICY, policy));
	_attributes.add(new Attribute(SUBSCRIBE_LASTHOP, lasthop));
	// Boxed, and isForwarding unboxes it, so the flag is always set here.
	_attributes.add(new Attribute(SUBSCRIBE_FORWARDING, Boolean.valueOf(forwarding)));
    }

    public SubscribeEvent(Event evt) {
	super(evt);
    }
}
