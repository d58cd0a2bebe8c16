package solar.service.routing;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.api.Address;
import solar.api.Event;
import solar.module.cache.Cache;
import solar.module.cache.CacheException;
import solar.module.cache.CachedObject;
import solar.module.cache.RefreshableCache;
import solar.service.BaseService;
import solar.service.ServiceException;
import solar.service.dispatch.DispatchService;
import solar.service.routing.comm.RoutingEvent;
import solar.service.transport.SocketAddress;

/**
 * A service which implements a "manual" routing algorithm.  That is, the
 * routing service sends beacon routing events containing its address to
 * all of the neighbors in its neighbor cache.  Neighbors that
 * respond are added to the neighbor cache.  Any routing beacons received
 * that are directed to a node other than the sender are forwarded to all
 * neighbors.  A "remote" table keeps track of remote connections.
 */
public class ManualRoutingService
    extends BaseService
    implements RoutingService, Cache.CacheListener, RoutingConstants {

    protected Logger _log = Logger.getLogger(ManualRoutingService.class);

    protected Address _peer;          // bootstrap address, if any
    protected long _interval;         // announce interval, in millis
    protected Cache _nearby;          // cache of nearby nodes
    protected Cache _remote;          // cache of remote connections
    protected String _routingName;    // name of this service
    protected String _transportName;  // name of the transport service
    protected Address _transportAddress;
    protected Timer _timer = new Timer();
    protected DispatchService _dispatch;

    public void init() throws ServiceException {
        _routingName = getName();
        Options config = getServiceManager().getServiceConfig(getName());
        _interval = config.getLongProperty("interval",
                    ROUTING_INTERVAL);
        _transportName = config.getProperty("transport",
                "transport");

        // If "bootstrap" is absent, _peer stays null and no peer is placeholded; an unparseable
        // address fails init.
        String peer = "";
        try {
            // get a bootstrap address to contact, if any
            peer = config.getProperty("bootstrap");
            if (peer != null)
                _peer = new SocketAddress(peer);
        } catch(Exception ex) {
            throw new ServiceException(ex);
        }
    }

    public void initDependents() throws ServiceException {
        super.initDependents();

        _dispatch = (DispatchService)getDependentService("dispatch",
                "dispatch");
        _transportAddress = _dispatch.getTransportAddress(_transportName);

        // setup the neighbor and route caches
        _nearby = new RefreshableCache(20, _interval * 3);
        _remote = new RefreshableCache(200, _interval * 5);
        try {
            // placehold the peer in the nearby cache
            if (_peer != null) {
                // Keyed and valued by its own address like any neighbor, so getNextHop returns it
                // directly and the first beacon reaches it.
                _nearby.addObject(_peer, _peer);
                _log.debug ("added peer ["+_peer+"] to host list.");
            }

            // register to get our caches updated
            _nearby.addListener(this);
            _remote.addListener(this);

            // Assumes each cache is also a TimerTask; both refresh every interval after a 1 s
            // delay.
            _timer.schedule((TimerTask)_nearby, 1000L, _interval);
            _timer.schedule((TimerTask)_remote, 1000L, _interval);
            
        } catch (CacheException ce) {
            throw new ServiceException(ce);
        }

        // schedule our routing task
        RoutingTask rtask = new RoutingTask(this);
        // Beacons run on their own timer, starting at 500 ms, before the first cache refresh at 1
        // s.
        Timer timer = new Timer();
        timer.schedule(rtask, 500L, _interval);
    }

    static class RoutingTask extends TimerTask {
        private final ManualRoutingService owner;

        public synchronized void run() {
            // Catches everything because an exception escaping a TimerTask would end the timer's
            // thread and stop all later beacons.
            try {
                // send out routing event to each neighbor
                Event evt = new RoutingEvent(owner._transportAddress,
                        owner._transportAddress, owner._transportAddress);

                Iterator itr = owner._nearby.getObjects().iterator();
                Address dest;
                while (itr.hasNext()) {
                    // One failed dispatch ends this run; the remaining neighbors miss the beacon
                    // until the next interval.
                    dest = (Address)itr.next();
                    owner._dispatch.dispatchEvent(evt, dest, owner._routingName,
                            owner._transportName);
                }
            } catch (Exception ex) {
                owner._log.error(ex);
                ex.printStackTrace();
            }
        }

        RoutingTask(ManualRoutingService service) {
            owner = service;
        }
    }

    /**
     * Called for expirations from both caches. A host still nearby needs nothing; otherwise the
     * first remote address routed through it is promoted to a neighbor, so it is beaconed
     * directly. Only one is promoted per expiry.
     */
    public void notifyObjectExpired(CachedObject co) {
        Address host = (Address)co.getObjectId();
        _log.debug ("host ["+host+"] expired and removed from host list.");
        try {
            // no need to do anything if we have the host address nearby
            if (_nearby.getObjectIds().contains(host))
                return;

            // pick the first remote item that uses that host to get
            // connected in the first place ...
            Iterator itr = _remote.getCachedObjects().iterator();
            Address nearby, remote;
            while (itr.hasNext()) {
                co = (CachedObject)itr.next();
                nearby = (Address)co.getObject();
                if (host.equals(nearby)) {
                    remote = (Address)co.getObjectId();
                    _nearby.addObject(remote, remote);
                    _log.debug ("recover through new neighbor ["+remote+"].");
                    return;
                }
            }
        } catch (Exception ex) {
            _log.error(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized with getNextHop so cache updates from events and lookups do not interleave.
     */
    public synchronized void handleEvent(Event evt) throws Exception {
        // possibility that we've received a routing event, so
        // convert the abstract event into a routing event
        RoutingEvent revt = (evt instanceof RoutingEvent ? (RoutingEvent)evt :
                new RoutingEvent(evt));
        Address source = revt.getSource();
        Address host = revt.getHost();
        Address lasthop = revt.getLastHop();
        // Rejected with an exception rather than ignored, so the dispatcher sees malformed events.
        if (host == null || source == null || lasthop == null)
            throw new Exception("routing event has missing fields.");

        // always add source to our nearby list
        if (_nearby.getObject(source) == null)
            _log.debug ("adding host ["+source+"] to nearby list.");
        // Re-adding refreshes the entry, so a sender that keeps beaconing never expires.
        _nearby.addObject(source, source);

        // if the host or last hop is me, I'm done
        if (_transportAddress.equals(host) || _transportAddress.equals(lasthop))
            return;

        // if the host is not nearby, we need to add it
        if (_nearby.getObject(host) == null) {
            if (_remote.getObject(host) == null)
                _log.debug ("adding host ["+host+"] to remote list.");
            // Maps the host to the neighbor that delivered it; getNextHop returns that neighbor. A
            // later sender overwrites an earlier one.
            _remote.addObject(host, source);
        }

        // now we recreate and forward the event
        revt = new RoutingEvent(_transportAddress, host, source);
        Iterator itr = _nearby.getObjects().iterator();
        Address dest;
        while (itr.hasNext()) {
            dest = (Address)itr.next();
            // A dispatch failure propagates and skips the remaining neighbors.
            _dispatch.dispatchEvent(revt, dest, _routingName, _transportName);
        }
    }

    public synchronized Address getNextHop(Address dest) throws RoutingException {
        // A direct neighbor wins over any remote entry for the same address.
        if (_nearby.getObjectIds().contains(dest))
            return dest;

        Address nextHop = (Address)_remote.getObject(dest);
        if (nextHop == null)
            throw new RoutingException("No route discovered to address ["+
                    dest + "]");
        return nextHop;
    }
}
