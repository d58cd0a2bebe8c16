package solar.service.transport;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import rice.pastry.PastryNode;
import rice.pastry.client.CommonAPIAppl;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.security.Credentials;
import rice.pastry.security.PermissiveCredentials;
import rice.pastry.socket.SocketPastryNode;

import solar.api.Id;

public class PastryTransport extends CommonAPIAppl implements Transport {

    protected static Logger _log = Logger.getLogger(PastryTransport.class);

    /**
     * One static application address is shared by every instance. All MultiplexAddress instances
     * are equal, so the same application matches on every node.
     */
    protected static Address _maddr = new MultiplexAddress();

    protected static Credentials _cred = new PermissiveCredentials();

    protected PastryNode _pnode;

    /**
     * The applications control communications with its peers.
     */
    protected List _listeners = new Vector();

    /**
     * The address of this endpoint.
     * This is a unique identifier that other nodes can use to send data to.
     */
    protected solar.api.Address _laddr;

    /**
     * The factory for generating App Data Units to marshal/unmarshal
     * data.
     */
    protected solar.api.AduFactory _aduFactory;

    public PastryTransport(PastryNode pn) {
        super(pn);
        _pnode = pn;
        // Built from the Pastry node id, which is the key that messages to this node are routed
        // by.
        _laddr = new PastryAddress(getNodeId());

        _log.info("Pastry transport started at local address: " + _laddr);
    }

    public PastryNode getPastryNode() {
        return _pnode;
    }

    public void setAduFactory(solar.api.AduFactory aduFactory) {
        _aduFactory = aduFactory;
    }

    public solar.api.Address getLocalAddress() {
        return _laddr;
    }

    public solar.api.Address getAddressByKey(String key) 
    throws TransportException 
    {
        // The key's bytes, in the platform default charset, become the node id bytes as they are.
        return new PastryAddress(key.getBytes());
    }

    /**
     * Send data to dest node.
     *
     * @param data The data send to <code>dest</code>.
     * @param dest The destination the data is send to.
     */
    public void send(byte[] data, solar.api.Address dest) throws TransportException {
        send(data, dest, null);
    }

    /**
     * Send data to dest node.
     *
     * @param data The data send to <code>dest</code>.
     * @param dest The destination the data is send to.
     * @param multiplex The multiplex ID to send data with.
     */
    public void send(byte[] data, solar.api.Address dest, Id multiplex) throws TransportException {
        // dest must be a PastryAddress or this throws ClassCastException. The message is routed by
        // node id while the header records the full source and destination.
        rice.pastry.Id destNodeId = ((PastryAddress) dest).getNodeId();
        PastryMessage msg = new PastryMessage(data, _maddr);

        Header header = new Header(multiplex);
        header.setSource(_laddr);
        header.setDestination(dest);
        msg.setHeader(header);

        route(destNodeId, msg, null);
    }

    /**
     * Send data to dest node.
     *
     * @param adu The App Data Unit send to <code>dest</code>.
     * @param dest The destination the data is send to.
     */
    public void send(solar.api.Adu adu, solar.api.Address dest) throws TransportException {
        send(adu, dest, null);
    }

    /**
     * Send data to dest node.
     *
     * @param adu The App Data Unit send to <code>dest</code>.
     * @param dest The destination the data is send to.
     * @param multiplex The multiplex ID to send data with.
     */
    public void send(solar.api.Adu adu, solar.api.Address dest, Id multiplex) throws TransportException {
        // The Adu is flattened to bytes here. deliver rebuilds it through _aduFactory, or as a
        // ByteArrayAdu when there is none.
        send(adu.toBytes(), dest, multiplex);
    }

    /**
     * Add the specified TransportListener to this transport service.
     * When data is received from the network, it is first routed by
     * the transport service, then passed to the application.
     *
     * @param listener The listener to add to this transport service.
     */
    public void addTransportListener(TransportListener listener) {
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
        _listeners.remove(listener);
    }

    /**
     * Stop this transport.
     */
    public void stop() {
        // Only socket-based nodes expose a transport to stop here. Clearing the list afterwards
        // means no listener is notified of later deliveries.
        if (_pnode instanceof SocketPastryNode) {
            ((SocketPastryNode) _pnode).getTransport().stop();
        }
        _listeners.clear();
    }

    /**
     * This method is responsible for notifying all the listeners 
     * about the received data.
     */
    protected void notifyDataReceived(solar.api.Adu adu, Header header) {
        // Listener exceptions reach the caller. deliver catches them.
        Iterator itr = _listeners.iterator();
        while (itr.hasNext()) {
            TransportListener tl = (TransportListener) itr.next();
            tl.dataReceived(adu, header);
        }
    }

    /**
     * This is a unique identifier for the application, it is
     * used to differentiate between multiple applications running on
     * the same node.
     */
    public Address getAddress() {
        return _maddr;
    }

    /**
     * Returns an instance of credentials. This should be called once to
     * get the credentials, and then these credentials should be used for
     * all messages forwarded. Generally, these credentials represent some
     * sort of proof that this node is correct, and is not violating any
     * security constraints.
     *
     * @return Credentials to be attached to all outgoing messages.
     */
    public Credentials getCredentials() {
        return _cred;
    }

    /**
     * This method is invoked when a message is delivered to a route.
     *
     * @param key The destination ID of the message.
     * @param msg The message that was delivered.
     */
    public void deliver(rice.pastry.Id key, Message msg) {
        // Any failure in parsing or in a listener is logged, and that message is dropped.
        PastryMessage p = (PastryMessage)msg;
        Header header = p.getHeader();

        try {
            byte[] data = p.getBytes();

            solar.api.Adu adu;
            if (_aduFactory != null) {
                adu = _aduFactory.parse(data);
            } else {
                adu = new solar.impl.ByteArrayAdu(data);
            }

            notifyDataReceived(adu, header);
        } catch (Exception ex) {
            ex.printStackTrace();
            _log.error(ex);
        }
    }

    private static class MultiplexAddress implements Address {

        /**
         * Since every instance is equal to every other, a fixed hash keeps hashCode consistent
         * with equals.
         */
        private int myCode = 0x1984abcd;

        public int hashCode() { return myCode; }

        public boolean equals(Object obj) { return obj instanceof MultiplexAddress; }

        public String toString() { return "[TransportAddress]"; }

        MultiplexAddress() {}
    }

}
