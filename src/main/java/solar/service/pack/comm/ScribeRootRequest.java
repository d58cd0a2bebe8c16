package solar.service.pack.comm;

import solar.api.Id;
import solar.api.Request;

/**
 * Ask the node an id routes to to be its root; the reply is that node's core address.
 */
public class ScribeRootRequest extends Request {
    /**
     * The id that is routed on; the node it reaches replies as root.
     */
    protected Id _id;

    /**
     * The id.
     */
    public Id getId() {
	return _id;
    }

    public ScribeRootRequest(Id id) {
	_id = id;
    }
}
