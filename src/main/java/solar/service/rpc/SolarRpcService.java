package solar.service.rpc;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.api.Address;
import solar.api.Event;
import solar.api.Id;
import solar.api.Request;
import solar.service.BaseService;
import solar.service.ServiceException;
import solar.service.ServiceManager;
import solar.service.dispatch.DispatchService;
import solar.service.dispatch.DispatchUnit;
import solar.service.rpc.comm.ReplyEvent;
import solar.service.rpc.comm.RequestEvent;

/**
 * A service which provides a RPC mechanism using Java's <code>wait/notify</code>
 * for communication, and relying on <code>dispatch</code>, which
 * is built on top of whatever event transport is configured.
 */
public class SolarRpcService extends BaseService implements RpcService {
    protected static Logger _log = Logger.getLogger(SolarRpcService.class);

    // if a service does not return a value to a client, this is sent back
    // so the caller knows that the request was actually handled
    protected static final RpcAck _rpcAck = new RpcAck();

    protected DispatchService _dispatch; // dispatch to remote place
    protected ServiceManager _manager;  // handles local requests
    protected String _rpcName;          // name of rpc instance
    protected String _transportName;    // transport for events

    public void init() throws ServiceException {
        _rpcName = getName();
        Options config = getServiceManager().getServiceConfig(_rpcName);
        _transportName = config.getProperty("transport",
                "transport");
    }

    public void initDependents() throws ServiceException {
        super.initDependents();
        _manager = getServiceManager();
        _dispatch = (DispatchService)getDependentService("dispatch",
                "dispatch");
    }

    /**
     * Typed events are handled directly; generic events are recognized by their attributes and
     * wrapped first, requests before replies.
     */
    public void handleDispatchUnit(DispatchUnit dunit) throws Exception {
        Event evt = (Event)dunit.getAdu();
        if (evt instanceof RequestEvent)
            doHandleRequest((RequestEvent)evt, dunit.getSourceAddress());
        else if (evt instanceof ReplyEvent)
            dohandleReply((ReplyEvent)evt);
        else if (RequestEvent.isRequestEvent(evt))
            doHandleRequest(new RequestEvent(evt), dunit.getSourceAddress());
        else if (ReplyEvent.isReplyEvent(evt))
            dohandleReply(new ReplyEvent(evt));
        else
            _log.error("Unexpected RPC event: "+evt);
    }

    /**
     * Not expecting this, since the SolarRpcService only gets events
     * from dispatch.
     */
    public Object handleRequest(Request req) throws Exception {
        _log.warn("Dropping received request for rpc itself: "+req);
        throw new IllegalStateException("Not expected to handle request.");
    }

    /**
     * Handle an incoming reply event.
     */
    private final void dohandleReply(ReplyEvent evt) {
        _log.debug("Receiving RPC reply "+evt);
        Id block = evt.getBlock();

        try {
            // The reply's block id is equal to, but not the same object as, the one invoke waits
            // on; this swaps in the stored instance. A reply with no pending block, as after a
            // timeout, is logged and dropped.
            block = (Id)Block.getBlock(block);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            _log.error(iae);
            return;
        }

        Object ret = evt.getReply();
        // Same lock order as invoke: block monitor, then _blocks inside wakeBlock.
        synchronized (block) { // must synchronize before waking
            Block.wakeBlock(block, ret);
        }
    }

    /**
     * Handle an incoming request event.
     */
    private final void doHandleRequest(RequestEvent evt, Address source) {
        _log.debug("Receiving RPC request "+evt);
        // don't handle request in the current thread!
        RpcWorker worker = new RpcWorker(this, evt, source);
        worker.start();
    }

    /**
     * Makes a remote procedure call to an associated address, and converts
     * abstract RPC exceptions into RpcExceptions which can be used to
     * distinguish the cause of an exception.
     *
     * @param handler the name of the RPC server to handle, as in
     *        the static name on the remote address to invoke
     *        RPC.
     * @return the object returned by the remote method.
     * @throw RpcException if remote metod throws an exception, or
     * if there is a problem in delivery of the request
     */
    public Object invoke(Address dest, String handler, Request req)
        throws RpcException {
        // Zero means wait without a time limit.
        return invoke(dest, handler, req, 0);
    }

    /**
     * Makes a remote procedure call to an associated address, and converts
     * abstract RPC exceptions into RpcExceptions which can be used to
     * distinguish the cause of an exception.
     *
     * @param handler the name of the RPC server to handle, as in
     *        the static name on the remote address to invoke
     *        RPC.
     * @return the object returned by the remote method.
     * @throw RpcException if remote metod throws an exception, if there
     * is a problem with request delivery, or if the request times out.
     */
    public Object invoke(Address dest, String handler, Request req, long timeout)
        throws RpcException {
        assertInited();

        Id block = Id.makeId("block-");
        // Registered before sending, so even an immediate reply finds a pending block.
        Block.putBlock(block); // place it in our blocking list

        RequestEvent re = new RequestEvent(req, handler, block);
        Object reply = null;
        // Held from before the send until wait releases it, so a reply cannot be delivered before
        // this thread is waiting.
        synchronized (block) { // hold the block's lock before waiting on it
            // send off our request ...
            try {
                _dispatch.dispatchEvent(re, dest, _rpcName, _transportName);
            } catch (Exception ex) {
                throw new RpcException("Failed to send RPC request.", ex);
            }
            reply = Block.waitBlock(block, timeout);
        }
        // Remote null results come back as RpcAck, so null here only means no reply arrived.
        if (reply == null)
            throw new RpcException("Timed out for RPC request.");
        // Remote failures arrive as an Exception whose message holds the stack trace text.
        if (reply instanceof Throwable)
            throw new RpcException("Remote exception for RPC request.", 
                    (Throwable)reply);
        return (reply instanceof RpcAck ? null : reply);
    }

    // Handles one RPC request on its own thread and sends back the reply.
    static class RpcWorker extends Thread {
        protected Address _source;
        protected RequestEvent _evt;

        public void run() {
            Id block = _evt.getBlock();
            String handler = _evt.getHandler();
            Request req = _evt.getRequest();
            Object ret = null;

            try {
                // try to handle the request
                ret = owner._manager.getService(handler).handleRequest(req);
            } catch (Exception ex) {
                // fill in the return value with the exception's stack trace
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.flush();
                ex.printStackTrace(pw);
                String msg = sw.toString();
                // truncate the message to 500 characters
                if (msg.length() > 500)
                    msg = msg.substring(0, 500);
                ret = new Exception(msg);
            }

            // if result is null, set it to ack
            ret = (ret == null ? _rpcAck : ret);

            ReplyEvent re = new ReplyEvent(ret, block);
            try {
                // Sent back to the requester's source address; a failure is only logged, leaving
                // the caller to time out or, with timeout zero, wait indefinitely.
                owner._dispatch.dispatchEvent(re, _source, owner._rpcName, 
                        owner._transportName);
            } catch (Exception ex) {
                ex.printStackTrace();
                _log.error("Failed to send RPC reply.", ex);
            }
        }

        public RpcWorker(SolarRpcService service, RequestEvent evt,
                Address source) {
            super("rpc-worker");
            owner = service;
            _evt = evt;
            _source = source;
        }

        private final SolarRpcService owner;
    }
}
