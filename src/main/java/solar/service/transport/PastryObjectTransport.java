package solar.service.transport;

import rice.pastry.PastryNode;
import rice.pastry.messaging.Message;

import solar.api.Id;

/**
 * Puts the Adu object itself into the Pastry message instead of its bytes. PastryTransportService
 * picks this class when serialize is on.
 */
public class PastryObjectTransport extends PastryTransport {

    public PastryObjectTransport(PastryNode pn) {
        super(pn);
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
        // Wraps the bytes as a ByteArrayAdu so that both send paths carry an Adu object.
        send(new solar.impl.ByteArrayAdu(data), dest, multiplex);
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
        // dest must be a PastryAddress; any other Address throws ClassCastException. Routing goes
        // by node id, and the header keeps the full addresses.
        rice.pastry.Id destNodeId = ((PastryAddress) dest).getNodeId();
        PastryMessage msg = new PastryMessage(adu, _maddr);

        Header header = new Header(multiplex);
        header.setSource(_laddr);
        header.setDestination(dest);
        msg.setHeader(header);

        route(destNodeId, msg, null);
    }

    /**
     * This method is invoked when a message is delivered to a route.
     *
     * @param key The destination ID of the message.
     * @param msg The message that was delivered.
     */
    public void deliver(rice.pastry.Id key, Message msg) {
        // Messages from send above carry no bytes, so the Adu is passed on as is and no AduFactory
        // is used. Unlike the superclass, listener exceptions are not caught here.
        PastryMessage p = (PastryMessage)msg;
        Header header = p.getHeader();
        solar.api.Adu adu = p.getAdu();

        notifyDataReceived(adu, header);
    }
}
