package solar.service.pack.comm;

import solar.api.Id;
import solar.api.Request;

/**
 * Attach a publisher, of a client, under an id; the reply is its session.
 */
public class AttachPublisherRequest extends Request {
    /**
     * The same id names this publisher in a later DetachPublisherRequest.
     */
    protected Id _pubId;

    /**
     * The id.
     */
    public Id getPubId() {
	return _pubId;
    }

    public AttachPublisherRequest(Id pubId) {
	_pubId = pubId;
    }
}
