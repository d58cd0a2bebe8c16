package solar.service.pack;

import solar.service.ServiceException;

/**
 * A pack service call that failed: an endpoint in the wrong attach state, or
 * an error beneath.
 */
public class PackException extends ServiceException {
    public PackException(String msg) {
	super(msg);
    }

    /**
     * Wraps a failure from beneath, such as an rpc or dispatch error.
     */
    public PackException(Throwable nested) {
	super(nested);
    }
}
