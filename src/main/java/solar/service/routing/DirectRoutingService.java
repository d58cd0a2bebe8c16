package solar.service.routing;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.api.Address;
import solar.service.ServiceException;

/**
 * A more static routing service that does not include routing propagation,
 * sending all traffic directly to its destination.  Will optionally include
 * manual routing propagation via a bootstrap host (the functionality of
 * {@link ManualRoutingService}).
 */
public class DirectRoutingService extends ManualRoutingService {
    protected boolean _rtable = true; // include manual routing?

    public void init() throws ServiceException {
        // log under this class's own logger
        _log = Logger.getLogger(DirectRoutingService.class);
        Options config = getServiceManager().getServiceConfig(getName());
        // Defaults to true; when false, neither parent init step runs, so no caches, timers or
        // dispatch are set up.
        _rtable = config.getBooleanProperty("rtable", true);
        if (_rtable) {
            super.init();
        }
    }

    public void initDependents() throws ServiceException {
        // without a routing table, only mark the service as inited
        setInited(true);
        if (_rtable) {
            super.initDependents();
        }
    }

    /**
     * Always the destination itself, even when the manual table is running; the caches then only
     * drive beacon propagation.
     */
    public Address getNextHop(Address dest) throws RoutingException {
        return dest;
    }
}
