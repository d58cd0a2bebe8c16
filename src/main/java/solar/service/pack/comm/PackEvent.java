package solar.service.pack.comm;

import java.util.Vector;

import solar.api.Attribute;
import solar.api.Event;
import solar.api.Id;
import solar.impl.SerializedEvent;
import solar.service.pack.PackConstants;

/**
 * An event of a publisher on its way to subscribers: the publisher id, the
 * subscriber id (null for all), the event and whether it flows down the
 * publisher's tree.
 */
public class PackEvent extends SerializedEvent implements PackConstants {

    public Id getPubId() {
	// Each getter reads its attribute by name and casts it, so the attribute must hold that type.
	return (Id)getValue(PACK_PUBID);
    }

    public Id getSubId() {
	return (Id)getValue(PACK_SUBID);
    }

    public Event getEvent() {
	return (Event)getValue(PACK_EVENT);
    }

    public boolean isForwarding() {
	// Unboxes the stored Boolean, so the forwarding attribute must be present.
	return ((Boolean)getValue(PACK_FORWARDING)).booleanValue();
    }

    public static boolean isPackEvent(Event evt) {
	// Tests only the wrapped event, so a PackEvent built with a null event is not recognised here.
	return (evt.getValue(PACK_EVENT) != null);
    }

    public PackEvent(Id pubId, Id subId, Event evt, boolean forwarding) {
	super(new Vector());
	_attributes.add(new Attribute(PACK_PUBID, pubId));
	_attributes.add(new Attribute(PACK_SUBID, subId));
	_attributes.add(new Attribute(PACK_EVENT, evt));
	// Boxed with Boolean.valueOf, since attributes hold objects.
	_attributes.add(new Attribute(PACK_FORWARDING, Boolean.valueOf(forwarding)));
    }

    public PackEvent(Event evt) {
	super(evt);
    }
}
