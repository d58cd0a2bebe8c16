package solar.service.pack.proto;

import solar.api.Address;
import solar.api.Event;
import solar.api.Id;

/**
 * An event taken from a buffer handle, with its publisher and where it goes:
 * a destination address (null for the publisher's tree children) or a local
 * subscriber id.
 */
public class BufferedEvent
{
    protected Id _pubId;
    protected Id _subId;
    /**
     * Only one of _dest and _subId is set, by the constructor used. With _subId null, a null _dest
     * means the publisher's tree children.
     */
    protected Address _dest;
    protected Event _evt;

    /**
     * The publisher id.
     */
    public Id getPubId() {
	return _pubId;
    }

    /**
     * The local subscriber id, or null.
     */
    public Id getSubId() {
	return _subId;
    }

    /**
     * The destination address, or null.
     */
    public Address getDestination() {
	return _dest;
    }

    /**
     * The event.
     */
    public Event getEvent() {
	return _evt;
    }

    /**
     * An event for a destination address.
     */
    public BufferedEvent(Id pubId, Address dest, Event evt) {
	// Passing a bare null for dest is ambiguous with the Id constructor and needs a cast.
	_pubId = pubId;
	_dest = dest;
	_evt = evt;
    }

    /**
     * An event for a local subscriber.
     */
    public BufferedEvent(Id pubId, Id subId, Event evt) {
	_pubId = pubId;
	_subId = subId;
	_evt = evt;
    }
}
