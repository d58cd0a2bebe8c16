/*
 * Runs a publish/subscribe pack service on top of Scribe multicast trees reached over the core
 * transport. Local API calls and RPC requests from remote clients both lead into the do* methods,
 * which register endpoints, look up each id's Scribe root with periodic RootTasks, and set up
 * subscriptions by re-sending SubscribeEvents toward the subscriber's root. A subscription
 * installs entries in buffered protocols at the subscriber root, along the publisher's tree and at
 * the publisher's proxy. Published events flow back through those protocols, drained by five
 * background threads. The tables of roots, proxies, fake ids and timer tasks are each guarded by
 * synchronizing on the table itself, and init must run before any other method.
 */
package solar.service.pack;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.api.Address;
import solar.api.Event;
import solar.api.Guid;
import solar.api.Id;
import solar.api.Request;
import solar.module.protocol.Protocol;
import solar.service.BaseService;
import solar.service.ServiceException;
import solar.service.dispatch.DispatchService;
import solar.service.pack.comm.AttachPublisherRequest;
import solar.service.pack.comm.AttachSubscriberRequest;
import solar.service.pack.comm.DetachPublisherRequest;
import solar.service.pack.comm.DetachSubscriberRequest;
import solar.service.pack.comm.PackEvent;
import solar.service.pack.comm.ScribeRootRequest;
import solar.service.pack.comm.SubscribeEvent;
import solar.service.pack.comm.SubscribeRequest;
import solar.service.pack.proto.BufferedEvent;
import solar.service.pack.proto.ForwardProtocol;
import solar.service.pack.proto.InputProtocol;
import solar.service.pack.proto.OutputProtocol;
import solar.service.pubsub.Publisher;
import solar.service.pubsub.Subscriber;
import solar.service.rpc.RpcConstants;
import solar.service.rpc.RpcException;
import solar.service.rpc.RpcService;
import solar.service.transport.PastryTransport;
import solar.service.transport.TransportService;

/**
 * Pack service implementation using scribe multicast channels.
 */
public class ScribePackService extends BaseService 
    implements PackService, RpcConstants, PackConstants {
	/**
	 * Static so the nested static timer tasks can log through it too.
	 */
	protected static Logger _log = Logger.getLogger(ScribePackService.class);
    /** Name of this pack service. */
    protected String _packName;
    /** Name of the core transport service. */
    protected String _coreTransportName;
    /** Name of the edge transport service. */
    protected String _edgeTransportName;
    /** Local address of core transport. */
    protected Address _coreTransportAddress;
    /** Rpc instance for core channel. */
    protected RpcService _coreRpc;
    /** Dispatching service. */
    protected DispatchService _dispatch;
    /** Core transport service. */
    protected TransportService _coreTransport;
    /** ScribeManager. */
    protected ScribeManager _scribeman;
    /** Scribe roots. */
    protected Hashtable _scribeRoots = new Hashtable();
    /** Scribe proxies. */
    protected Hashtable _scribeProxies = new Hashtable();

    /** Protocol for events delivered to local subscribers. */
    protected InputProtocol _inproto;
    /** Protocol for events to clients. */
    protected OutputProtocol _outproto;
    /** Protocol for forwarding. */
    protected ForwardProtocol _fwdproto;
    /** Protocol for publisher root. */
    protected OutputProtocol _pubrootproto;
    /** Protocol for subscriber root. */
    protected OutputProtocol _subrootproto;
    
    /** Fake publisher ids per publisher, used at subscriber roots. */
    protected Hashtable _fakeids = new Hashtable();
    
    /** EndPoint manager. */
    protected EndPointManager _epman = new EndPointManager();
    
    /** Timer for background tasks. */
    protected Timer _timer = new Timer(true);
    
    /**
     * Maps a publisher id to a Hashtable of subscriber id to SubscribeTask, so a pair has at most
     * one resend task; addSubscribeTask cancels any task it replaces.
     */
    protected Hashtable _subtasks = new Hashtable();
    /**
     * Maps each attached endpoint id to the RootTask that refreshes its Scribe root;
     * removeRootTask cancels it on detach.
     */
    protected Hashtable _roottasks = new Hashtable();
    
	/*  Service implementation  */
	
    public void init() throws ServiceException {
    	// The service name both selects this service's config block and is the name RPC and
    	// dispatch calls address on peer nodes.
    	_packName = getName();
    	Options config = getServiceManager().getServiceConfig(_packName);
    	_coreTransportName = config.getProperty("core_transport", "transport");
    	_edgeTransportName = config.getProperty("edge_transport", "transport");
    	// When the config leaves them unset, the three limits default to 75, 300 and 1000, and the
    	// same three values go to all five protocols.
    	int bt = config.getIntProperty("buffer_limit", 75);
    	int mt = config.getIntProperty("memory_limit", 300);
    	int st = config.getIntProperty("suspend_limit", 1000);
    	_inproto = new InputProtocol(bt, mt, st);
    	_outproto = new OutputProtocol(bt, mt, st);
    	_fwdproto = new ForwardProtocol(bt, mt, st);
    	_pubrootproto = new OutputProtocol(bt, mt, st);
    	_subrootproto = new OutputProtocol(bt, mt, st);
    	// Each thread blocks on one protocol's getEvent: Handler drains _inproto to local
    	// Subscriber objects, Sender drains _outproto to edge clients, and three Forwarders drain
    	// the forward, publisher-root and subscriber-root protocols over the core transport.
    	new Thread(new Handler(), "pack-input").start();
    	new Thread(new Sender(), "pack-output").start();
    	new Thread(new Forwarder(_fwdproto), "pack-forwarder").start();
    	new Thread(new Forwarder(_pubrootproto), "pack-pubroot").start();
    	new Thread(new Forwarder(_subrootproto), "pack-subroot").start();
    	// This runs after the threads start; they only touch _dispatch once an event has been
    	// queued.
    	initDependents();
    }

    /**
     * Get necessary service instances.
     */
    public void initDependents() throws ServiceException {
        super.initDependents();
        _dispatch = (DispatchService) getDependentService("dispatch", "dispatch");
        _coreRpc = (RpcService) getDependentService("core_rpc", "core_rpc");
        _coreTransport = (TransportService) getDependentService("core_transport", "core_transport");
        _coreTransportAddress = _coreTransport.getLocalAddress();
        // The cast requires the core transport to be Pastry based, and a ClassCastException here
        // aborts initialization.
        PastryTransport pastry = (PastryTransport) _coreTransport.getTransport();
        _scribeman = new ScribeManager(pastry.getPastryNode(), pastry.getCredentials());
    }
	
	/*  ServiceHandler implementation  */
	
	/**
	 * Handle pub/sub rpc requests.  Throws exceptions if they are declared
	 * in the API methods.
	 */
	public Object handleRequest(Request request) throws Exception {
		// Attach requests return a fresh session id, a ScribeRootRequest returns this node's core
		// address, and detach and subscribe requests return null.
		Object ret = null;
		if (request instanceof AttachSubscriberRequest) {
			AttachSubscriberRequest asr = (AttachSubscriberRequest) request;
			Id session = makeSession();
			Id subId = asr.getSubId();
			// The requester's source address is stored as the endpoint address, so later
			// subscriptions for this id go through _outproto and reach the client over the edge
			// transport.
			doAttachSubscriber(subId, session, asr.getSourceAddress(), null);
			ret = session;
		}
		else if (request instanceof AttachPublisherRequest) {
			AttachPublisherRequest apr = (AttachPublisherRequest) request;
			Id session = makeSession();
			Id pubId = apr.getPubId();
			doAttachPublisher(pubId, session, apr.getSourceAddress(), null);
			ret = session;
		}
		else if (request instanceof DetachSubscriberRequest) {
			DetachSubscriberRequest dsr = (DetachSubscriberRequest) request;
			Id subId = dsr.getSubId();
			doDetachSubscriber(subId);
		}
		else if (request instanceof DetachPublisherRequest) {
			DetachPublisherRequest dpr = (DetachPublisherRequest) request;
			Id pubId = dpr.getPubId();
			doDetachPublisher(pubId);
		}
		else if (request instanceof SubscribeRequest) {
			SubscribeRequest sr = (SubscribeRequest) request;
			Id pubId = sr.getPubId();
			Id subId = sr.getSubId();
			Object policy = sr.getPolicy();
			doSubscribe(pubId, subId, policy);
		}
		else if (request instanceof ScribeRootRequest) {
			ScribeRootRequest srr = (ScribeRootRequest) request;
			Id id = srr.getId();
			_log.debug("got root request for " + id);
			// A ScribeRootRequest arrives at the node Scribe maps the id to, so this node is that
			// id's root; the sender is recorded as the proxy hosting the endpoint, which
			// sendToProxy later uses.
			addScribeProxy(id, srr.getSourceAddress());
			ret = _coreTransportAddress;
		}
		else {
			throw new RpcException("Unexpected pack request: " + request);
		}
		return ret;
	}
	
	public void handleEvent(Event evt) throws Exception {
		// Events arriving from the wire may be plain Event objects, so they are wrapped in the
		// PackEvent or SubscribeEvent view before handling.
		if (PackEvent.isPackEvent(evt)) {				// handle pack events
			PackEvent pe = (evt instanceof PackEvent) 
				? (PackEvent) evt : new PackEvent(evt);
			handlePackEvent(pe);
		}
		else if (SubscribeEvent.isSubscribeEvent(evt)) { // handle subscribe events
			SubscribeEvent se = (evt instanceof SubscribeEvent)
				? (SubscribeEvent) evt : new SubscribeEvent(evt);
			handleSubscribeEvent(se);
		}
		else {											// unexpected events
			throw new IllegalArgumentException("Unexpected pack event: " + evt);
		}
	}
	
	/**
	 * Handle subscribe events.  We only need to construct the entire path 
	 * from publisher to subscriber *once*.
	 */
	protected void handleSubscribeEvent(SubscribeEvent evt) throws Exception {
		// One node may play several roles for one event: the subscriber-root block runs on its
		// own, then exactly one of the publisher-proxy, publisher-root or intermediate branches
		// runs.
		_log.debug("handle subscribe event");
		Id pubId = evt.getPubId();
		Id subId = evt.getSubId();
		Object policy = evt.getPolicy();
		Address lasthop = evt.getLastHop();
		try {
			// if I am the subscriber's root, then add a fake
			//   publisher to the subroot protocol
			if (_scribeman.isRoot(subId)) {
				_log.debug("subscription reached sub root");
				// Joining the publisher's topic makes this node a child in that tree. The pair is
				// registered under the fake id, for example "p1-s7", with the subscriber's node as
				// destination, so doPublish can copy events for pubId onto it.
				_scribeman.join(pubId);
				Id fakeId = makeFakeId(pubId, subId);
				addFakeId(pubId, fakeId);
				_log.debug("subrootproto: add " + fakeId + " for " + subId);
				_subrootproto.addPublisher(fakeId);
				_subrootproto.addSubscriber(fakeId, subId, policy, lasthop);
				// Re-enables the subscriber in case doDetachSubscriber suspended it earlier.
				// SubscribeTask resends every 5 s, so this block runs repeatedly for the same
				// pair.
				_subrootproto.resumeSubscriber(subId);
			}
			// if I am the publisher's proxy, then add the publisher
			if (_epman.contains(pubId) && !evt.isForwarding()) {
				// don't forward if forwarding...
				//  (otherwise, publisher adds *immediately* after
				//   receiving forwarded subscribe event from parent)
				_log.debug("subscription reached pub proxy");
				_log.debug("pubrootproto: add " + pubId + " from " + lasthop);
				_pubrootproto.addPublisher(pubId);
				// Events from this protocol go to the publisher's recorded Scribe root, or are
				// handled locally by the forwarder if that root is this node.
				_pubrootproto.addSubscriber(pubId, subId, policy, getScribeRoot(pubId));
				// Only RPC-attached publishers have an address; they are sent the subscription
				// itself, while local publishers get nothing.
				Address addr = _epman.getAddress(pubId);
				if (addr != null) {
					sendToClient(addr, evt);
					_log.debug("subscription sent to pub client.");
				}
			} 
			// if I am the publisher's root and not its proxy, then
			//   create the topic and pass the subscription on to the proxy
			else if (_scribeman.isRoot(pubId)) {
				_log.debug("subscription reached pub root");
				// The root creates the topic. An entry in _fwdproto is added only when the
				// subscription came from another node, so nothing is forwarded back to this node.
				_scribeman.create(pubId);
				if (!isLocal(lasthop)) {
					_log.debug("fwdproto: add " + pubId);
					_fwdproto.addPublisher(pubId);
					_fwdproto.addSubscriber(pubId, subId, policy, lasthop);
				}
				// The forwarding flag is false so that the proxy, on receipt, takes the
				// publisher-proxy branch.
				evt = new SubscribeEvent(pubId, subId, policy, _coreTransportAddress, false);
				// sendToProxy returns false when the proxy is this node, and the recursive call
				// then meets the proxy branch. An unknown proxy throws, and the exception is
				// logged below until a later resend.
				if (!sendToProxy(pubId, evt)) {
					handleSubscribeEvent(evt);		// handle it myself if possible
				}
				else {
					_log.debug("subscription sent to pub proxy: " + evt);
				}
			}
			// otherwise add the publisher and pass the subscription to the parent
			else {
				_log.debug("fwdproto: add " + pubId);
				_fwdproto.addPublisher(pubId);
				_fwdproto.addSubscriber(pubId, subId, policy, lasthop);
				// The flag is true here so that a node which is both an intermediate hop and the
				// proxy does not take the proxy branch for this event.
				evt = new SubscribeEvent(pubId, subId, policy, _coreTransportAddress, true);
				sendToParent(pubId, evt);
				_log.debug("subscription sent to pub parent");
			}
		}
		catch (Exception ex) {
			// Failures are only logged; the repeating SubscribeTask retries the whole path.
			_log.warn(ex);
		}
	}
	
	/**
	 * Handle pack events.  Events without a subscriber id go to the
	 * publisher root protocol, all others are published.
	 */
	protected void handlePackEvent(PackEvent evt) throws Exception {
		Id pubId = evt.getPubId();
		Id subId = evt.getSubId();
		// A null subscriber id marks an event meant for the publisher-root protocol. It is
		// rewrapped with pubId in both slots and forwarding false, then queued only if that
		// publisher was registered by a subscription reaching its proxy.
		if (subId == null) {
			// this packevent was intended for the publisher's root protocol
			evt = new PackEvent(pubId, pubId, evt.getEvent(), false);
			if (_pubrootproto.hasPublisher(pubId)) {
				_pubrootproto.putEvent(evt, null);
			}
			else {
				_log.error("Publisher " + pubId + " not found in root protocol.");
			}
		}
		else {
			doPublish(pubId, evt);
		}
	}
	  
	/*  PackService implementation  */
	
    public void attachPublisher(Id pubId, Publisher publisher) throws PackException {
	    // Rejects an id already attached at this node before any root task is started.
	    _epman.assertNotAttached(pubId);
		doAttachPublisher(pubId, makeSession(), null, publisher); 
    }

    public void detachPublisher(Id pubId) throws PackException {
        try {
        	doDetachPublisher(pubId);
        }
        catch (Exception ex) {
        	throw new PackException(ex);
        }
    }

    public void attachSubscriber(Id subId, Subscriber subscriber) throws PackException {
	    _epman.assertNotAttached(subId);
	    doAttachSubscriber(subId, makeSession(), null, subscriber);
    }

    public void detachSubscriber(Id subId) throws PackException {
        try {
        	doDetachSubscriber(subId);
        }
        catch (Exception ex) {
        	throw new PackException(ex);
        }
    }

    public void subscribe(Id pubId, Id subId, Object policy) throws PackException {
	    _epman.assertAttached(subId);
	    doSubscribe(pubId, subId, policy);
    }

    public void publish(Id pubId, Event evt) throws PackException {
	    _epman.assertAttached(pubId);
	    // The publisher id fills both id slots and the event starts out non-forwarding; doPublish
	    // switches it to forwarding at the publisher's root.
	    doPublish(pubId, new PackEvent(pubId, pubId, evt, false));
    }
    
    public Guid makeGuid(Id id) {
    	return new Guid(_coreTransportAddress, id);
    }
    
    public static Id makeFakeId(Id pubId, Id subId) {
    	// For example, publisher "p1" and subscriber "s7" give the fake id "p1-s7", which lets
    	// per-pair protocol entries share one publisher id.
    	return new Id(pubId.toString() + "-" + subId.toString());
    }
    
	/*  Publish/Subscribe Implementation  */
	
	protected void doAttachPublisher(Id pubId, Id session, Address address, Publisher publisher) {
		// Running once synchronously records the root before attach returns. The timer then
		// refreshes it every 30 s, with the first repeat after 30 s.
		RootTask roottask = new RootTask(this, pubId);
		roottask.run();
		_timer.scheduleAtFixedRate(roottask, 30000, 30000);
		_roottasks.put(pubId, roottask);
	    _epman.attach(pubId, session, address, publisher);
	}
	
	/**
	 * Detach first drops the local endpoint, its root-protocol entry and its root task. It then
	 * either asks a remote root to detach the id or, when the root is this node or unknown, drops
	 * the proxy entry directly.
	 */
	protected void doDetachPublisher(Id pubId) throws Exception {
		_epman.detach(pubId);
		_pubrootproto.removePublisher(pubId);
		removeRootTask(pubId);
		Address root = getScribeRoot(pubId);
		if (root != null && !isLocal(root)) {
			callRpc(root, new DetachPublisherRequest(pubId));
		}
		else {
			removeScribeProxy(pubId);
		}
	}

	protected void doAttachSubscriber(Id subId, Id session, Address address, Subscriber subscriber) {
		RootTask roottask = new RootTask(this, subId);
		roottask.run();
		_timer.scheduleAtFixedRate(roottask, 30000, 30000);
		_roottasks.put(subId, roottask);
	    _epman.attach(subId, session, address, subscriber);
	}
	
	/**
	 * Subscriber detach also cancels the resend tasks for every publisher. When this node is or
	 * may be the root, it suspends the subscriber in the subscriber-root protocol, and it finally
	 * forgets the recorded root.
	 */
	protected void doDetachSubscriber(Id subId) throws Exception {
		_epman.detach(subId);
		removeRootTask(subId);
		removeSubscribeTask(subId);
		Address root = getScribeRoot(subId);
		if (root != null && !isLocal(root)) {
			callRpc(root, new DetachSubscriberRequest(subId));
		}
		else {
			_subrootproto.suspendSubscriber(subId);
			removeScribeProxy(subId);
		}
		removeScribeRoot(subId);
	}

	protected void doSubscribe(Id pubId, Id subId, Object policy) 
		throws PackException {
		// A non-null address means the subscriber is an RPC client, served through _outproto and
		// the Sender thread; otherwise it is a local Subscriber served through _inproto and the
		// Handler thread.
		Address client = _epman.getAddress(subId);
		Id fakeId = makeFakeId(pubId, subId);
		if (client != null) {
			_log.debug("outproto: add " + fakeId);
			_outproto.addPublisher(fakeId);			// add fake publisher
			_outproto.addSubscriber(fakeId, subId, policy, client);
		}
		else {
			_log.debug("inproto: add " + fakeId);
			_inproto.addPublisher(fakeId);
			_inproto.addSubscriber(fakeId, subId, policy);
		}
		SubscribeEvent evt = new SubscribeEvent(pubId, subId, policy, 
			_coreTransportAddress, true);
		SubscribeTask subtask = new SubscribeTask(this, subId, evt);
		// The subscription is sent at once and then every 5 s toward the subscriber's root.
		// Subscribing the same pair again replaces and cancels the older task.
		_timer.scheduleAtFixedRate(subtask, 0, 5000);
		addSubscribeTask(pubId, subId, subtask);
	}

	/**
	 * The event is offered to every protocol that knows its publisher id. On a subscriber's node
	 * that id is a fake id such as "p1-s7", matching the entries doSubscribe made in _inproto or
	 * _outproto.
	 */
	protected void doPublish(Id pubId, Event evt) throws PackException {
		PackEvent pe = (PackEvent) evt;
		Id subId = pe.getSubId();
		if (_inproto.hasPublisher(pubId)) {
			_inproto.putEvent(evt, null);
		}
		if (_outproto.hasPublisher(pubId)) {
			_outproto.putEvent(evt, null);
		}
		// At the publisher's root a non-forwarding event is rewrapped as forwarding, so _fwdproto
		// below sends it down the tree.
		if (!pe.isForwarding() && _scribeman.isRoot(pubId)) {
			pe = new PackEvent(pubId, subId, pe.getEvent(), true);
		}
		if (pe.isForwarding() && _fwdproto.hasPublisher(pubId)) {
			_fwdproto.putEvent(pe, null);
		}
		// These fake ids exist only at subscriber roots, where handleSubscribeEvent added them;
		// other nodes return here.
		Set ids = getFakeIds(pubId);
		if (ids == null) return;
		Iterator itr = ids.iterator();
		while (itr.hasNext()) {
			Id fakeId = (Id) itr.next();
			// A fresh non-forwarding event carries the fake id in both slots, so that the
			// subscriber's node matches it in doPublish.
			evt = new PackEvent(fakeId, fakeId, pe.getEvent(), false);
			if (_subrootproto.hasPublisher(fakeId)) {
				_log.debug("subroot: got " + fakeId);
				_subrootproto.putEvent(evt, null);
			}
		}
	}
	
	/*  Helper routines  */
	
    private final Object callRpc(Address dest, Request request) throws Exception {
        // Calls this same pack service by name on the destination node, waiting at most
        // RPC_TIMEOUT.
        return _coreRpc.invoke(dest, _packName, request, RPC_TIMEOUT);
    }
    
    private final boolean isLocal(Address dest) {
    	return _coreTransportAddress.equals(dest);
    }
    
    private final void sendToClient(Address dest, Event evt) throws Exception {
    	// Clients are reached over the edge transport, while peers in the Scribe trees use the
    	// core transport.
    	_dispatch.dispatchEvent(evt, dest, _packName, _edgeTransportName);
    }
    
    private final boolean sendToParent(Id pubId, Event evt) throws Exception {
    	// Returns false when Scribe knows no parent for the topic, and sends nothing.
    	Address parent = _scribeman.getParent(pubId);
    	if (parent == null) {
    		return false;
    	}
    	_dispatch.dispatchEvent(evt, parent, _packName, _coreTransportName);
    	return true;
    }

    private final boolean sendToRoot(Id id, Event evt) throws Exception {
    	// Throws when no RootTask has recorded a root yet. Returns false when the root is this
    	// node, telling the caller to handle the event locally.
    	Address root = getScribeRoot(id);
    	if (root == null) {
    		throw new NullPointerException("Root not found for " + id);
    	}
    	if (isLocal(root)) {
    		return false;
    	}
    	_dispatch.dispatchEvent(evt, root, _packName, _coreTransportName);
    	return true;
    }
    
    private final boolean sendToProxy(Id id, Event evt) throws Exception {
    	// Same contract as sendToRoot, using the proxy recorded from ScribeRootRequests at this
    	// node.
    	Address proxy = getScribeProxy(id);
    	if (proxy == null) {
    		throw new NullPointerException("Proxy not found for " + id);
    	}
    	if (isLocal(proxy)) {
    		return false;
    	}
    	_dispatch.dispatchEvent(evt, proxy, _packName, _coreTransportName);
    	return true;
    }
    
    private final Id makeSession() {
        // The millisecond clock value goes, with a fixed prefix, to Id.makeId.
        String stamp = Long.toString(System.currentTimeMillis());
        return Id.makeId("session-" + stamp + "-");
    }
    
    private final void addRootTask(Id id, RootTask roottask) {
    	synchronized (_roottasks) {
    		_roottasks.put(id, roottask);
    	}
    }
    
    private final void removeRootTask(Id id) {
    	synchronized (_roottasks) {
	    	// Removal and cancel happen under the lock, so a detached id stops refreshing its
	    	// root.
	    	RootTask roottask = (RootTask) _roottasks.remove(id);
	    	if (roottask != null) {
	    		roottask.cancel();
	    	}
    	}
    }
    
    private final void addSubscribeTask(Id pubId, Id subId, SubscribeTask subtask) {
    	synchronized (_subtasks) {
    		// Creates the inner subscriber table the first time a publisher gets a subscription.
    		Hashtable t = (Hashtable) _subtasks.get(pubId);
    		if (t == null) {
    			t = new Hashtable();
    			_subtasks.put(pubId, t);
    		}
    		SubscribeTask old = (SubscribeTask) t.put(subId, subtask);
    		if (old != null) {
    			old.cancel();
    		}
    	}
    }
    
    private final void removeSubscribeTask(Id pubId, Id subId) {
    	synchronized (_subtasks) {
	    	Hashtable t = (Hashtable) _subtasks.get(pubId);
	    	if (t != null) {
				SubscribeTask subtask = (SubscribeTask) t.remove(subId);
				if (subtask != null) {
					subtask.cancel();
				}
	    	}
    	}
    }
    
    private final void removeSubscribeTask(Id subId) {
    	synchronized (_subtasks) {
    		// Scans every publisher's table, because a subscriber may hold resend tasks for
    		// several publishers. Inner tables left empty stay in place.
    		Iterator itr = _subtasks.values().iterator();
    		while (itr.hasNext()) {
    			Hashtable t = (Hashtable) itr.next();
    			SubscribeTask subtask = (SubscribeTask) t.remove(subId);
    			if (subtask != null) {
    				subtask.cancel();
    			}
    		}
    	}
    }
    
    private final void addScribeRoot(Id id, Address root) {
        synchronized (_scribeRoots) {
        	// Filled by RootTask and read to route detach requests, root-protocol events and
        	// subscriptions.
        	_scribeRoots.put(id, root);
        }
    }
    
    private final void removeScribeRoot(Id id) {
        synchronized (_scribeRoots) {
        	_scribeRoots.remove(id);
        }
    }
    
    private final Address getScribeRoot(Id id) {
        synchronized (_scribeRoots) {
        	return (Address) _scribeRoots.get(id);
        }
    }
    
    private final void addScribeProxy(Id id, Address proxy) {
        synchronized (_scribeProxies) {
        	// Filled only on the node that answered a ScribeRootRequest, that is, the id's root.
        	_scribeProxies.put(id, proxy);
        }
    }

    private final void removeScribeProxy(Id id) {
        synchronized (_scribeProxies) {
        	_scribeProxies.remove(id);
        }
    }

    private final Address getScribeProxy(Id id) {
        synchronized (_scribeProxies) {
        	return (Address) _scribeProxies.get(id);
        }
    }
    
    private final void addFakeId(Id pubId, Id fakeId) {
    	synchronized (_fakeids) {
    		// A set, so the repeats that resent subscriptions cause add each fake id once.
    		Set ids = (Set) _fakeids.get(pubId);
    		if (ids == null) {
    			ids = new HashSet();
    			_fakeids.put(pubId, ids);
    		}
    		ids.add(fakeId);
    	}
    }
    
    private final Set getFakeIds(Id pubId) {
    	synchronized (_fakeids) {
    		// A copy, so publishing iterates it while subscriptions add fake ids.
    		Set ids = (Set) _fakeids.get(pubId);
    		return (ids == null) ? null : new HashSet(ids);
    	}
    }

	/*  nested classes  */
	
	static class RootTask extends TimerTask {
		private final ScribePackService service;
		Id _id;
		public RootTask(ScribePackService service, Id id) {this.service = service;
			_id = id;
		}
		public void run() {
			try {
				// The source address lets the answering root record this node as the id's proxy.
				Request request = new ScribeRootRequest(_id);
				request.setSourceAddress(service._coreTransportAddress);
				Address dest = service._scribeman.getNodeAddress(_id);
				// The node Scribe maps the id to answers with its own core address, which is
				// stored as the root. A failure is logged and retried on the next run.
				Address root = (Address) service._coreRpc.invoke(dest, service._packName, request, RPC_TIMEOUT);
				service.addScribeRoot(_id, root);
			}
			catch (Exception ex) {
				_log.warn(ex);
			}
		}
	}
	
	static class SubscribeTask extends TimerTask {
		private final ScribePackService service;
		Id _subId;
		SubscribeEvent _subevt;
		public SubscribeTask(ScribePackService service, Id subId, SubscribeEvent evt) {this.service = service;
			_subId = subId;
			_subevt = evt;
		}
		public void run() {
			try {
				// A false result means this node is the subscriber's root, so the event is handled
				// in place. An unknown root throws, and the task keeps retrying every 5 s.
				if (!service.sendToRoot(_subId, _subevt)) {
					service.handleSubscribeEvent(_subevt);
				}
				else {
					_log.debug("sent subscription to root");
				}
			}
			catch (Exception ex) {
				_log.warn(ex);
			}
		}
	}
	
	/**
	 * Runnable for Protocol Threads.
	 */
	class Forwarder implements Runnable {
	    Protocol _protocol;
	    
	    /**
	     * The loop sits inside the try, so any exception ends this thread and stops its protocol
	     * from draining.
	     */
	    public void run() {
	        try {
		        while (true) {
		            BufferedEvent evt = (BufferedEvent) _protocol.getEvent();
		            Address dest = evt.getDestination();
		            // A null destination fans the event out to every child of the publisher's
		            // Scribe tree on this node.
		            if (dest == null) {
						Id pubId = evt.getPubId();
						Iterator itr = _scribeman.getChildren(pubId).iterator();
						while (itr.hasNext()) {
							Address next = (Address) itr.next();
		            		_dispatch.dispatchEvent(evt.getEvent(), next, _packName, _coreTransportName);
						}
		            }
		            else if (isLocal(dest)) {
		                // A local destination, such as a root on this node, feeds the event back
		                // through handlePackEvent.
		                handlePackEvent((PackEvent) evt.getEvent());
		            }
		            else {
		                _dispatch.dispatchEvent(evt.getEvent(), dest, _packName, _coreTransportName);
		            }
		        }
	        }
	        catch (Exception ex) {
	        	_log.error(ex);
	        }
	    }
	    
	    public Forwarder(Protocol protocol) {
	        _protocol = protocol;
	    }
	}

	/**
	 * Runnable for Protocol Threads.
	 */
	class Sender implements Runnable {
	    
	    public void run() {
	        try {
		        while (true) {
		            BufferedEvent evt = (BufferedEvent) _outproto.getEvent();
		            Address dest = evt.getDestination();
	                // The destination is the client address registered with the subscription in
	                // doSubscribe.
	                _dispatch.dispatchEvent(evt.getEvent(), dest, _packName, _edgeTransportName);
		        }
	        }
	        catch (Exception ex) {
	        	_log.error(ex);
	        }
	    }
	}
	
	/**
	 * Runnable for Protocol Threads.
	 */
	class Handler implements Runnable {
	    
	    public void run() {
	        try {
		        while (true) {
		            BufferedEvent evt = (BufferedEvent) _inproto.getEvent();
		            Id subId = evt.getSubId();
		            // A subscriber detached after its event was queued is no longer found; the
		            // event is then dropped with an error log.
		            Subscriber subscriber = (Subscriber) _epman.getEndPoint(subId);
		            if (subscriber != null) {
		                PackEvent pe = (PackEvent) evt.getEvent();
		                subscriber.handleEvent(pe.getEvent());
		            }
		            else {
		            	_log.error("Received event for non-exist subscriber " + subId);
		            }
		        }
	        }
	        catch (Exception ex) {
	        	_log.error(ex);
	        }
	    }
	}
}
