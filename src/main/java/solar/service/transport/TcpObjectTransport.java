package solar.service.transport;

import java.net.Socket;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Adu;
import solar.api.Id;
import solar.impl.ByteArrayAdu;

/**
 * TCP transport layer based on Java Object.
 *
 *
 */
public class TcpObjectTransport extends TcpTransport {

    /**
     * Creates an instance of this class and binds to a local port.
     */
    public TcpObjectTransport() throws Exception {
        this(0);
    }

    /**
     * Creates an instance of this class and binds to a local port.
     */
    public TcpObjectTransport(int port) throws Exception {
        super(port);
        // _log is static, so this replaces the logger for every TcpTransport. The super
        // constructor has already started and logged through the TcpTransport logger.
        _log = Logger.getLogger(TcpObjectTransport.class);
    }

    /**
     * Creates an instance of this class and binds to a local port.
     */
    public TcpObjectTransport(String hostname, int port) throws Exception {
        super(hostname, port);
        _log = Logger.getLogger(TcpObjectTransport.class);
    }

    /**
     * @see TcpTransport
     */
    protected TcpConnection makeTcpConnection(Socket socket, SocketAddress peer) throws Exception {
        // true selects Java serialization for this transport's connections.
        return new TcpConnection(true, socket, peer);
    }

    public void send(byte[] data, Address dest) throws TransportException {
        send(data, dest, null);
    }

    public void send(byte[] data, Address dest, Id multiplex) throws TransportException {
        send(new ByteArrayAdu(data), dest, multiplex);
    }

    public void send(Adu adu, Address dest) throws TransportException {
        send(adu, dest, null);
    }

    /**
     * Unlike TcpTransport, the Adu object itself is serialized rather than its bytes.
     */
    public void send(Adu adu, Address dest, Id multiplex) throws TransportException {
        // dest must be a SocketAddress; any other type throws ClassCastException outside the try,
        // not TransportException.
        SocketAddress rdest = (SocketAddress) dest;

        TcpConnection conn = getConnection(rdest);
        try {
            if (conn == null) {
                conn = openConnection(rdest);
            }
            Header header = new Header(multiplex);
            header.setSource(_laddr);
            header.setDestination(dest);
            conn.send(adu, header);
        } catch (Exception ex) {
            throw new TransportException("Error sending TCP data.", ex);
        }
    }
}
