package solar.service.pack;

import java.util.Hashtable;

import solar.api.Address;
import solar.api.Id;

/**
 * Keeps the publishers and subscribers attached to a pack service: per id,
 * the address of its client (null for a local endpoint) and the local
 * endpoint object (null for a client's).
 */
public class EndPointManager {
    /**
     * Id to EndPoint.
     */
    protected Hashtable _endpoints = new Hashtable();

    /**
     * Attach an endpoint, replacing what was attached under its id.
     */
    public void attach(Id id, Id session, Address address, Object endpoint) {
	// The session is not kept. An existing entry is silently replaced, so callers that need
	// uniqueness check assertNotAttached first.
	_endpoints.put(id, new EndPoint(address, endpoint));
    }

    /**
     * Detach the endpoint of an id.
     */
    public void detach(Id id) {
	// Removing an id that is not attached does nothing.
	_endpoints.remove(id);
    }

    /**
     * Whether an endpoint is attached under the id.
     */
    public boolean contains(Id id) {
	return _endpoints.containsKey(id);
    }

    /**
     * The client address of the id's endpoint, or null.
     */
    public Address getAddress(Id id) {
	EndPoint ep = (EndPoint)_endpoints.get(id);
	// Null both for an unattached id and for a local endpoint; use contains to tell them apart.
	return (ep == null) ? null : ep._address;
    }

    /**
     * The local endpoint object of the id, or null.
     */
    public Object getEndPoint(Id id) {
	EndPoint ep = (EndPoint)_endpoints.get(id);
	// Null both for an unattached id and for a client's endpoint.
	return (ep == null) ? null : ep._endpoint;
    }

    /**
     * @throws PackException unless the id is attached.
     */
    public void assertAttached(Id id) throws PackException {
	if (!contains(id)) {
	    throw new PackException("Endpoint " + id + " is not attached.");
	}
    }

    /**
     * @throws PackException if the id is attached.
     */
    public void assertNotAttached(Id id) throws PackException {
	if (contains(id)) {
	    throw new PackException("Endpoint " + id + " is already attached.");
	}
    }

    static class EndPoint {
	Address _address;
	Object _endpoint;

	EndPoint(Address address, Object endpoint) {
	    _address = address;
	    _endpoint = endpoint;
	}
    }
}
