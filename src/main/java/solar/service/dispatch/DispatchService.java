package solar.service.dispatch;

import solar.api.Address;
import solar.api.Event;
import solar.service.Service;
import solar.service.ServiceException;

/**
 * Sends events to the service of a name at another address, over a named
 * transport service, and hands what arrives to the local service it names.
 */
public interface DispatchService extends Service {
	/**
	 * Send evt to the service named handler at dest, over the transport
	 * service named transport.
	 */
	public void dispatchEvent(Event evt, Address dest, String handler, String transport)
		throws ServiceException;

	/**
	 * The local address of the named transport service.
	 */
	public Address getTransportAddress(String transport) throws ServiceException;
}
