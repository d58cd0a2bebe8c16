/*
 * Builds the TCP transport from this service's configuration and registers the service as its
 * listener. Missing settings fall back to the default TCP port and to object serialization. Only
 * the binary TcpTransport gets the ADU factory, because the object transport receives ADUs as
 * serialized objects.
 */
package solar.service.transport;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.service.ServiceException;

/**
 * TCP transport service. This class works as a factory to create
 * TCP object or binary transport layer and provide it to the dispatcher.
 *
 *
 */
public class TcpTransportService extends BaseTransportService implements TransportConstants {

    public void init() throws ServiceException {
        _log = Logger.getLogger(TcpTransportService.class);
        try {
            Options config = getServiceManager().getServiceConfig(getName());
            String hostname = config.getProperty("hostname");
            int port = config.getIntProperty("port", TRANSPORT_TCP_PORT);
            boolean serialize = config.getBooleanProperty("serialize", true);
            if (serialize) {
                _transport = new TcpObjectTransport(hostname, port);
            } else {
                _transport = new TcpTransport(hostname, port);
                _transport.setAduFactory(_aduFactory);
            }
            _log.debug("got transport: " + _transport);
            _transport.addTransportListener(this);
        } catch (ServiceException se) {
            throw se;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    public void initDependents() throws ServiceException {
        super.initDependents();
    }
}
