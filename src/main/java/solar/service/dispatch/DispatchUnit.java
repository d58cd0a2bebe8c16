package solar.service.dispatch;

import solar.api.Address;
import solar.api.Adu;
import solar.service.transport.Header;

/**
 * What a transport received for a service: the data unit and its header.
 */
public class DispatchUnit {
	protected Adu _adu;
	protected Header _header;

	/**
	 * A unit of the given data and header.
	 */
	public DispatchUnit(Adu adu, Header header) {
		_adu = adu;
		_header = header;
	}

	/**
	 * The data unit received.
	 */
	public Adu getAdu() {
		return _adu;
	}

	/**
	 * The address that sent it.
	 */
	public Address getSourceAddress() {
		// The header is read only here, so a unit built with a null header fails on this call, not
		// at construction.
		return _header.getSource();
	}
}
