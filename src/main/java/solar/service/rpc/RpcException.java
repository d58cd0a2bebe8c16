package solar.service.rpc;

import solar.service.ServiceException;

/**
 * A remote procedure call that failed: not sent, timed out, or thrown by
 * the remote service.
 */
public class RpcException extends ServiceException {
	public RpcException(String msg) {
		super(msg);
	}

	/**
	 * nested keeps the cause, such as what the remote service threw.
	 */
	public RpcException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
