package solar.service.pack.comm;

import solar.api.Id;
import solar.api.Request;

/**
 * Subscribe a client's subscriber to a publisher's events, packed with a
 * policy.
 */
public class SubscribeRequest extends Request {
    protected Id _pubId;
    protected Id _subId;
    /**
     * Kept as given. BaseProtocol.addSubscriber takes a PackPolicy, its text form or null, and
     * null keeps every event.
     */
    protected Object _policy;

    /**
     * The publisher id.
     */
    public Id getPubId() {
	return _pubId;
    }

    /**
     * The subscriber id.
     */
    public Id getSubId() {
	return _subId;
    }

    /**
     * The packing policy.
     */
    public Object getPolicy() {
	return _policy;
    }

    public SubscribeRequest(Id pubId, Id subId, Object policy) {
	_pubId = pubId;
	_subId = subId;
	_policy = policy;
    }
}
