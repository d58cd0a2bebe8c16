package solar.service.transport;

import solar.service.ServiceException;

/**
 * Data that a transport cannot send.
 */
public class TransportException extends ServiceException {
	public TransportException(String msg) {
		super(msg);
	}

	/**
	 * nested keeps the cause of the failed send.
	 */
	public TransportException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
