package solar.service.transport;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Adu;
import solar.api.AduFactory;
import solar.api.Id;
import solar.impl.EventFactory;
import solar.service.BaseService;
import solar.service.routing.RoutingException;
import solar.service.routing.RoutingService;

/**
 * Contains the logic for sending data to remote nodes.
 */
public class BaseTransportService extends BaseService 
    implements TransportService, TransportListener {

    protected Logger _log = Logger.getLogger(BaseTransportService.class);

    protected Transport _transport;
    protected RoutingService _routing;

    /**
     * The factory for generating App Data Units to marshal/unmarshal
     * data.
     */
    protected AduFactory _aduFactory = new EventFactory();

    /**
     * The applications control communications with its peers.
     */
    protected List _listeners = new Vector();

    /**
     * Add the specified TransportListener to this transport service.
     * When data is received from the network, it is first routed by
     * the transport service, then passed to the application.
     *
     * @param listener The listener to add to this transport service.
     */
    public void addTransportListener(TransportListener listener) {
        // Rebuilds the list if it has been set to null, which removeTransportListener also
        // tolerates.
        if (_listeners == null) {
            _listeners = new Vector();
        }

        _listeners.add(listener);
    }

    /**
     * Remove the specified TransportListener from this transport 
     * service.
     *
     * @param listener The listener to remove from this transport 
     * serivce.
     */
    public void removeTransportListener(TransportListener listener) {
        if (_listeners != null) {
            _listeners.remove(listener);
        }
    }

    /**
     * This method gets called when App Data Unit is received from
     * the peer.
     * Data that is sent to the applications is considered as final
     * destination data, which means this node should handle data 
     * from now on.
     *
     * @param adu    The App Data Unit that was received from the peer.
     * @param header The header that holds information for the 
     * transport mechanism to get the data to the final destination.
     */
    public void dataReceived(Adu adu, Header header) {
        // A listener exception is logged here and does not reach the caller. Listeners after the
        // one that threw are skipped for this data.
        try {
            notifyDataReceived(adu, header);
        } catch (Exception ex) {
            ex.printStackTrace();
            _log.error(ex);
        }
    }

    /**
     * This method gets called when a connection to a peer was established.
     *
     * @param peer The remote address that the connection was opened to.
     */
    public void connectionOpened(solar.api.Address peer) {
        // Unlike dataReceived, an exception from a listener here reaches the caller, and later
        // listeners are not told.
        Iterator itr = _listeners.iterator();
        while (itr.hasNext()) {
            TransportListener tl = (TransportListener) itr.next();
            tl.connectionOpened(peer);
        }
    }

    /**
     * This method gets called when a connection to a peer is terminated.
     *
     * @param peer The remote address that the connection was closed to.
     */
    public void connectionClosed(solar.api.Address peer) {
        Iterator itr = _listeners.iterator();
        while (itr.hasNext()) {
            TransportListener tl = (TransportListener) itr.next();
            tl.connectionClosed(peer);
        }
    }

    /**
     * This method is responsible for notifying all the listeners 
     * about the received data.
     * Data that is sent to the applications is considered as final
     * destination data, which means this node should handle data 
     * from now on.
     *
     * @param adu    The App Data Unit that was received from the peer.
     * @param header The header that holds information for the 
     * transport mechanism to get the data to the final destination.
     *
     * @see #dataReceived
     */
    protected void notifyDataReceived(Adu adu, Header header) {
        Iterator itr = _listeners.iterator();
        while (itr.hasNext()) {
            TransportListener tl = (TransportListener) itr.next();
            tl.dataReceived(adu, header);
        }
    }

    /**
     * Sends data to the remote address.
     *
     * @param adu The App Data Unit to send.
     * @param dest The remote address that the data should be send to.
     * @param multiplex The multiplex ID to send data with.
     *
     * @throws TransportException
     */
    private final void doSend(Adu adu, Address dest, Id multiplex) throws TransportException {
        // With no routing service the transport gets dest itself. Otherwise it gets the next hop
        // returned for dest.
        Address rdest = dest;

        if (_routing != null) {
            try {
                rdest = _routing.getNextHop(dest);
            } catch (RoutingException re) {
                // Wrapped so callers of send only ever see TransportException.
                throw new TransportException("No route to reach " + dest + ".", re);
            }
        }

        _transport.send(adu, rdest, multiplex);
    }

    /**
     * Routes through the service named by the config key "routing", if any.
     */
    public void initDependents() throws solar.service.ServiceException {
        super.initDependents();
        // When this yields null, doSend skips the next-hop lookup.
        _routing = (RoutingService) getDependentService("routing", null);
    }

    /**
     * Returns the local address for this transport.
     */
    public Address getLocalAddress() {
        return _transport.getLocalAddress();
    }

    /**
     * Return the remote address given the key.
     * This is useful in case you want to select an arbitrary
     * address for communication.
     */
    public Address getAddressByKey(String key) throws TransportException {
        return _transport.getAddressByKey(key);
    }

    public Transport getTransport() {
        return _transport;
    }

    /**
     * Send data to dest node.
     *
     * @param adu The App Data Unit send to <code>dest</code>.
     * @param dest The destination the data is send to.
     */
    public void send(Adu adu, Address dest) throws TransportException {
        // A null multiplex is written as a zero-length field by Header.write and read back as
        // absent.
        send(adu, dest, null);
    }

    /**
     * Send data to dest node.
     *
     * @param adu The App Data Unit send to <code>dest</code>.
     * @param dest The destination the data is send to.
     * @param multiplex The multiplex ID to send data with.
     */
    public void send(Adu adu, Address dest, Id multiplex) throws TransportException {
        // Checked before doSend, which uses the _transport that subclasses create during init.
        assertInited();

        doSend(adu, dest, multiplex);
    }
}
