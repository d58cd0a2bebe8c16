package solar.service.rmtobj.comm;

import solar.api.Id;
import solar.api.Request;

/**
 * A request to register an id.
 */
public class RegisterRequest extends Request {
    /**
     * The id to register; the constructor does not check it for null.
     */
    protected Id _id;

    public Id getId() {
        return _id;
    }

    public RegisterRequest(Id id) {
        _id = id;
    }
}
