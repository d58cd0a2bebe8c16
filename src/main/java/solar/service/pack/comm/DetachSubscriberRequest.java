package solar.service.pack.comm;

import solar.api.Id;
import solar.api.Request;

/**
 * Detach the subscriber of an id.
 */
public class DetachSubscriberRequest extends Request {
    /**
     * Id given when the subscriber was attached.
     */
    protected Id _subId;

    /**
     * The id.
     */
    public Id getSubId() {
	return _subId;
    }

    public DetachSubscriberRequest(Id subId) {
	_subId = subId;
    }
}
