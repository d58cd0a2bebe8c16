package solar.service;

import solar.util.SolarException;

/**
 * A service that fails to start or to serve.
 */
public class ServiceException extends SolarException {
	/**
	 * The constructors pass their arguments straight to SolarException.
	 */
	public ServiceException(String msg) {
		super(msg);
	}

	public ServiceException(Throwable nested) {
		super(nested);
	}

	public ServiceException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
