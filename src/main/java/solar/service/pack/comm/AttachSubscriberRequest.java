package solar.service.pack.comm;

import solar.api.Id;
import solar.api.Request;

/**
 * Attach a subscriber, of a client, under an id; the reply is its session.
 */
public class AttachSubscriberRequest extends Request {
    /**
     * The same id names this subscriber in a later DetachSubscriberRequest.
     */
    protected Id _subId;

    /**
     * The id.
     */
    public Id getSubId() {
	return _subId;
    }

    public AttachSubscriberRequest(Id subId) {
	_subId = subId;
    }
}
