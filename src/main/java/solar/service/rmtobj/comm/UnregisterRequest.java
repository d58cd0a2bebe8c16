package solar.service.rmtobj.comm;

import solar.api.Id;
import solar.api.Request;

/**
 * A request to unregister an id.
 */
public class UnregisterRequest extends Request {
    /**
     * The id to unregister; the constructor does not check it for null.
     */
    protected Id _id;

    public Id getId() {
        return _id;
    }

    public UnregisterRequest(Id id) {
        _id = id;
    }
}
