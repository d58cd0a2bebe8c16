package solar.service.pack.comm;

import solar.api.Id;
import solar.api.Request;

/**
 * Detach the publisher of an id.
 */
public class DetachPublisherRequest extends Request {
    /**
     * Id given when the publisher was attached.
     */
    protected Id _pubId;

    /**
     * The id.
     */
    public Id getPubId() {
	return _pubId;
    }

    public DetachPublisherRequest(Id pubId) {
	_pubId = pubId;
    }
}
