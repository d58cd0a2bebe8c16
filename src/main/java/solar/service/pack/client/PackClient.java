package solar.service.pack.client;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.api.Address;
import solar.api.Event;
import solar.api.Id;
import solar.api.Request;
import solar.service.BaseService;
import solar.service.ServiceManager;
import solar.service.dispatch.DispatchService;
import solar.service.pack.PackException;
import solar.service.pack.ScribePackService;
import solar.service.pack.comm.AttachPublisherRequest;
import solar.service.pack.comm.AttachSubscriberRequest;
import solar.service.pack.comm.PackEvent;
import solar.service.pack.comm.SubscribeEvent;
import solar.service.pack.comm.SubscribeRequest;
import solar.service.pubsub.Publisher;
import solar.service.pubsub.Subscriber;
import solar.service.rpc.RpcConstants;
import solar.service.rpc.RpcService;
import solar.service.transport.SocketAddress;

/**
 * The client of a Planet's pack service. It runs its own services: a TCP
 * transport on a free port of this host, dispatch, rpc over that transport,
 * and a receiver named as the Planet's pack service. Attaching and
 * subscribing are rpc requests to the pack service; published events go to
 * it as pack events without a subscriber id; the events it sends for this
 * client's subscribers reach the receiver, which hands them to
 * {@link Subscriber#handleEvent}.
 * <p>
 * Options: <code>pack</code> the name of the Planet's pack service
 * (<code>pack</code>), <code>rpc</code> the name of its rpc service over
 * the client transport (<code>rpc</code>), <code>clienthost</code> the
 * address the client transport binds (<code>127.0.0.1</code>).
 */
public class PackClient implements RpcConstants {
    protected static Logger _log = Logger.getLogger(PackClient.class);

    protected ServiceManager _manager = new ServiceManager();
    protected RpcService _rpc;
    protected DispatchService _dispatch;
    protected String _packName;
    /** Address of the Planet's client transport. */
    protected Address _server;
    /** Address of this client's transport. */
    protected Address _local;
    /** Subscriber id to Subscriber. */
    protected Hashtable _subscribers = new Hashtable();
    /** Id of a subscription, as the service marks its events, to subscriber id. */
    protected Hashtable _subscriptions = new Hashtable();

    /**
     * Attach a publisher of this client under an id.
     */
    public void attachPublisher(Id pubId, Publisher publisher)
	throws PackException {
	call(new AttachPublisherRequest(pubId));
    }

    /**
     * Attach a subscriber of this client under an id.
     */
    public void attachSubscriber(Id subId, Subscriber subscriber)
	throws PackException {
	// Put before the request, so events that arrive before the reply find the subscriber. It stays
	// put if the request fails.
	_subscribers.put(subId, subscriber);
	call(new AttachSubscriberRequest(subId));
    }

    /**
     * Subscribe a subscriber to a publisher's events, packed with the policy.
     */
    public void subscribe(Id pubId, Id subId, Object policy)
	throws PackException {
	// Keyed by the same makeFakeId the service marks its events with. It is put before the request
	// so early events resolve.
	_subscriptions.put(ScribePackService.makeFakeId(pubId, subId), subId);
	call(new SubscribeRequest(pubId, subId, policy));
    }

    /**
     * Publish an event of a publisher.
     */
    public void publish(Id pubId, Event evt) throws PackException {
	try {
	    // A null subscriber id marks the event as published. This is a one-way send, so only send
	    // failures reach the catch, never the service's handling.
	    _dispatch.dispatchEvent(new PackEvent(pubId, null, evt, false),
				    _server, _packName, "transport");
	} catch(Exception ex) {
	    throw new PackException(ex);
	}
    }

    /**
     * Hand an event of the service to the subscriber it is for.
     */
    protected void handleEvent(Event evt) throws Exception {
	if (PackEvent.isPackEvent(evt)) {
	    // An event arriving as a plain Event is wrapped, so its pack attributes can be read.
	    PackEvent pe = (evt instanceof PackEvent)
		? (PackEvent)evt : new PackEvent(evt);
	    // An unknown subscription, or a subscriber that is not in the table, is logged and the
	    // event dropped.
	    Id subId = (Id)_subscriptions.get(pe.getSubId());
	    Subscriber subscriber = (subId == null) ? null
		: (Subscriber)_subscribers.get(subId);
	    if (subscriber != null) {
		subscriber.handleEvent(pe.getEvent());
	    } else {
		_log.warn("No subscriber for " + pe.getSubId());
	    }
	} else if (SubscribeEvent.isSubscribeEvent(evt)) {
	    SubscribeEvent se = (evt instanceof SubscribeEvent)
		? (SubscribeEvent)evt : new SubscribeEvent(evt);
	    _log.debug(se.getSubId() + " subscribed to " + se.getPubId());
	} else {
	    _log.warn("Unexpected pack event: " + evt);
	}
    }

    private final Object call(Request request) throws PackException {
	// Tells the service which client transport to answer and to send events to.
	request.setSourceAddress(_local);
	try {
	    // The service looks up the id's root, itself an rpc of up to
	    // RPC_TIMEOUT, before it replies.
	    return _rpc.invoke(_server, _packName, request, 2 * RPC_TIMEOUT);
	} catch(Exception ex) {
	    throw new PackException(ex);
	}
    }

    /**
     * A client of the pack service of the Planet at host:port.
     */
    public PackClient(String host, int port, Options opts) throws Exception {
	// The receiver must use the same name as the Planet's pack service. The service's events carry
	// that name as their multiplex Id, and dispatch hands them to the local service of that name.
	_packName = opts.getProperty("pack", "pack");
	String rpcName = opts.getProperty("rpc", "rpc");
	Options sopts = new Options();
	sopts.setProperty("services", "transport, dispatch, " + rpcName + ", "
			  + _packName);
	sopts.setProperty("transport.class",
			  "solar.service.transport.TcpTransportService");
	sopts.setProperty("transport.hostname",
			  opts.getProperty("clienthost", "127.0.0.1"));
	// Port 0 lets the system pick a free port; the bound address is read back after init.
	sopts.setProperty("transport.port", "0");
	sopts.setProperty("dispatch.class",
			  "solar.service.dispatch.SolarDispatchService");
	sopts.setProperty(rpcName + ".class", "solar.service.rpc.SolarRpcService");
	sopts.setProperty(rpcName + ".transport", "transport");
	sopts.setProperty(_packName + ".class", Receiver.class.getName());
	_manager.init(sopts);
	((Receiver)_manager.getService(_packName))._client = this;
	_rpc = (RpcService)_manager.getService(rpcName);
	_dispatch = (DispatchService)_manager.getService("dispatch");
	// Read after init, once the transport is bound and its actual port is known.
	_local = _dispatch.getTransportAddress("transport");
	// No request can reach the Planet before this, because call and publish send to _server.
	_server = new SocketAddress(host, port);
    }

    /**
     * The service of a client that takes the events its pack service sends.
     */
    public static class Receiver extends BaseService {
	PackClient _client;

	public void handleEvent(Event evt) throws Exception {
	    // Exceptions from the client propagate to the dispatch service, which logs them.
	    _client.handleEvent(evt);
	}
    }
}
