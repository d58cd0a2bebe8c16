package solar.service.dispatch;

import java.util.Iterator;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Adu;
import solar.api.Event;
import solar.api.Id;
import solar.service.BaseService;
import solar.service.Service;
import solar.service.ServiceException;
import solar.service.transport.Header;
import solar.service.transport.TransportListener;
import solar.service.transport.TransportService;

/**
 * Dispatch over the transport services of its manager. An event is sent
 * with the handler's name as its multiplex Id; what a transport service
 * receives goes, as a DispatchUnit, to the local service of that name.
 */
public class SolarDispatchService extends BaseService
	implements DispatchService, TransportListener {
	private static Logger _log = Logger.getLogger(SolarDispatchService.class);

	/**
	 * Listens on every transport service of the manager.
	 */
	public void initDependents() throws ServiceException {
		// Only the transports present in the manager now are listened to. Data from a transport
		// added later never reaches this service.
		Iterator itr = getServiceManager().getServices().iterator();
		while (itr.hasNext()) {
			Object service = itr.next();
			if (service instanceof TransportService)
				((TransportService) service).addTransportListener(this);
		}
		super.initDependents();
	}

	public void dispatchEvent(Event evt, Address dest, String handler, String transport)
		throws ServiceException {
		// The handler's name travels as the multiplex Id. At the destination, dataReceived looks
		// up the local service of that same name.
		getTransportService(transport).send(evt, dest, new Id(handler));
	}

	public Address getTransportAddress(String transport) throws ServiceException {
		return getTransportService(transport).getLocalAddress();
	}

	private final TransportService getTransportService(String name)
		throws ServiceException {
		Service ret = getServiceManager().getService(name);
		// A missing service and a service that is not a transport give the same error.
		if (!(ret instanceof TransportService))
			throw new ServiceException("No transport service " + name + ".");
		return (TransportService) ret;
	}

	/**
	 * Hands the data to the service its multiplex Id names.
	 */
	public void dataReceived(Adu adu, Header header) {
		Id handler = header.getMultiplexId();
		// Data with no multiplex Id, or naming no local service, is logged and dropped; the sender
		// is not told.
		Service service = (handler == null) ? null
			: getServiceManager().getService(handler.toString());
		if (service == null) {
			_log.warn("No handler " + handler + " for data " + header + ".");
			return;
		}
		// A handler's failure is logged, not thrown, so it cannot stop the transport delivering
		// later data.
		try {
			service.handleDispatchUnit(new DispatchUnit(adu, header));
		} catch (Exception ex) {
			_log.error("Handler " + handler + " failed.", ex);
		}
	}

	/**
	 * Connection changes need no action here.
	 */
	public void connectionOpened(Address peer) {
	}

	public void connectionClosed(Address peer) {
	}
}
