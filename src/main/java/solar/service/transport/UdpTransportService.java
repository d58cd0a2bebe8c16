/*
 * Creates this service's UDP transport from its named config entry: hostname, port defaulting to
 * TRANSPORT_UDP_PORT, and a serialize flag. When serialize is true (the default) it uses a
 * UdpObjectTransport; otherwise it uses a raw UdpTransport. The service then registers itself as
 * the transport's listener.
 */
package solar.service.transport;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.service.ServiceException;

/**
 * Service facade to expose UDP transport.
 *
 */
public class UdpTransportService
    extends BaseTransportService
    implements TransportConstants {
    
    /**
     * Init service.
     */
    public void init()
	throws ServiceException {
	_log = Logger.getLogger(UdpTransportService.class);

	try {
	    Options config = getServiceManager().getServiceConfig(getName());    
	    String hostname = config.getProperty("hostname");
	    int port = config.getIntProperty("port", TRANSPORT_UDP_PORT);
	    boolean serialize = config.getBooleanProperty("serialize", true);
	    if (serialize) {
		_transport = new UdpObjectTransport(hostname, port);
	    } else {
		_transport = new UdpTransport(hostname, port);
		// Only the raw transport gets the service's ADU factory for wrapping received bytes.
		_transport.setAduFactory(_aduFactory);
	    }
	    _log.debug("got transport: " + _transport);
	    _transport.addTransportListener(this);
	} catch (ServiceException se) {
	    // Service errors pass through unchanged; anything else is wrapped.
	    throw se;
	} catch (Exception ex) {
	    throw new ServiceException(ex);
	}
    }

    public void initDependents()
	throws ServiceException {
	super.initDependents();
    }
}
