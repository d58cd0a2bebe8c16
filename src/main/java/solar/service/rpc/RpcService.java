package solar.service.rpc;

import solar.api.Address;
import solar.api.Request;
import solar.service.Service;

/**
 * Defines an interface for Solar's "remote procedure call" service,
 * which sits on top of an event dispatcher and requires that this
 * dispatch have configured a transport protocol.  A typical RPC
 * invocation within Solar looks as follows:
 * <ol>
 * <li>The client service makes an RPC request to the RpcService instance
 *     using the method {@link #invoke(Address, String, Request)}.  The
 *     'handler' parameter is the local name of the service to call on
 *     the remote end once the request has been delivered.
 * <li>The receiving RpcService handles the {@link Request} by calling
 *     the service bound to the given name, and sending back its
 *     result, or an {@link Exception} in case the request could not be
 *     processed.  Be careful about the choice of locks and blocks in the
 *     handling service, as this is a blocking synchronous call!
 * <li>If the client service does not specify an RPC timeout on the
 *     {@link #invoke(Address, String, Request)} call, the call waits
 *     for the reply without a time limit.
 * </ol>
 */
public interface RpcService extends Service {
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
        throws RpcException;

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
        throws RpcException;
}
