package solar.api;

import java.io.Serializable;

/**
 * The base of requests sent to a service; it carries the address that sent it.
 */
public class Request implements Serializable {
	protected Address _source;

	/**
	 * The address the request came from.
	 */
	public Address getSourceAddress() {
		return _source;
	}

	/**
	 * Set the address the request came from.
	 */
	public void setSourceAddress(Address source) {
		// The source is null until set; this class never sets it itself.
		_source = source;
	}
}
