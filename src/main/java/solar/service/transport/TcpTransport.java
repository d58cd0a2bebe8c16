/*
 * Listens on a TCP port and keeps one TcpConnection per peer in a table keyed by the peer's
 * listening address. start binds the server socket and runs run on its own thread, which accepts
 * sockets, reads each peer's handshake and registers the connection unless that peer already has
 * one. Sends reuse the table entry or open a new connection, which is registered only after its
 * handshake is sent. Connections report received data and closures through the notify methods to
 * the registered listeners, and stop closes the server socket and every connection.
 */
package solar.service.transport;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Adu;
import solar.api.AduFactory;
import solar.api.Id;
import solar.util.NetUtil;

/**
 * TCP transport layer.
 *
 *
 */
public class TcpTransport implements Transport, Runnable {

    /**
     * Static, so each constructor call, including a subclass's, replaces the logger for every
     * instance.
     */
    protected static Logger _log;
    protected String _hostname;
    protected int _port;
    protected volatile ServerSocket _ssock = null;
    protected Thread _server;
    /**
     * Maps a peer SocketAddress to its TcpConnection and is only touched through the synchronized
     * get, add, remove and clear methods.
     */
    protected Hashtable _flows;
    protected List _listeners = new Vector();
    protected Address _laddr;
    protected AduFactory _aduFactory;

    private final void start() throws Exception {
        _ssock = new ServerSocket();
        // A null hostname binds to localhost, and that name is also what the local address
        // advertises.
        _hostname = (_hostname == null ? "localhost" : _hostname);
        InetAddress tobind = NetUtil.getInetAddress(_hostname);
        Random ran = new Random(System.currentTimeMillis());
        if (_port <= 0) {
            // pick a random port and move on until one can be bound
            _port = 1050 + ran.nextInt(500);
            while (true) {
                try {
                    _ssock.bind(new InetSocketAddress(tobind, _port));
                    break;
                } catch (BindException be) {
                    // a socket whose listen failed stays bound: take a new one
                    _ssock.close();
                    _ssock = new ServerSocket();
                    _port += (ran.nextInt(100));
                }
            }
        } else {
            _ssock.bind(new InetSocketAddress(tobind, _port));
        }
        _server = new Thread(this);
        _server.start();

        // _port now holds the port that was actually bound; getPort returns it and connections
        // send it in their handshake.
        _laddr = new SocketAddress(_hostname, _port);
        _log.info("TCP transport started at local address: " + _laddr);
    }

    /**
     * Sets the ADU factory used when receiving ADUs.
     */
    public void setAduFactory(AduFactory factory) {
        _aduFactory = factory;
    }

    public Address getLocalAddress() {
        return _laddr;
    }

    public Address getAddressByKey(String key) throws TransportException {
        throw new TransportException("DHT function not supported.");
    }

    public void send(byte[] data, Address dest) throws TransportException {
        send(data, dest, null);
    }

    public void send(byte[] data, Address dest, Id multiplex) throws TransportException {
        SocketAddress rdest = (SocketAddress) dest;

        TcpConnection conn = getConnection(rdest);
        try {
            if (conn == null) {
                conn = openConnection(rdest);
            }
            Header header = new Header(multiplex);
            header.setSource(_laddr);
            header.setDestination(dest);
            conn.send(data, header);
        } catch (Exception ex) {
            throw new TransportException("Error sending TCP data.", ex);
        }
    }

    public void send(Adu adu, Address dest) throws TransportException {
        send(adu, dest, null);
    }

    public void send(Adu adu, Address dest, Id multiplex) throws TransportException {
        // In binary mode the ADU travels as its bytes, and the receiving connection rebuilds it
        // with the ADU factory if one is set.
        send(adu.toBytes(), dest, multiplex);
    }

    public void addTransportListener(TransportListener listener) {
        _listeners.add(listener);
    }

    public void removeTransportListener(TransportListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Stops this transport layer.
     */
    public void stop() {
        if (_ssock != null) {
            try {
                ServerSocket ssock = _ssock;
                _ssock = null; // before the close, so that run() sees it when accept fails
                ssock.close();
                // Interrupting the accept thread is not what ends it; run stops once it sees that
                // _ssock is null.
                _server.interrupt();
            } catch (Exception ex) {
            }
        }
        clearConnections();
        _laddr = null;
        _listeners.clear();
    }

    protected TcpConnection makeTcpConnection(Socket socket, SocketAddress peer) throws Exception {
        return new TcpConnection(false, socket, peer);
    }

    public int getPort() {
        return _port;
    }

    public Logger getLogger() {
        return _log;
    }

    public AduFactory getAduFactory() {
        return _aduFactory;
    }

    public void notifyDataReceived(Adu adu, Header header) {
        Iterator itr = _listeners.iterator();
        while (itr.hasNext()) {
            TransportListener tl = (TransportListener) itr.next();
            tl.dataReceived(adu, header);
        }
    }

    public void notifyConnectionOpened(SocketAddress peer) {
        Iterator itr = _listeners.iterator();
        while (itr.hasNext()) {
            TransportListener tl = (TransportListener) itr.next();
            tl.connectionOpened(peer);
        }
    }

    public void notifyConnectionClosed(SocketAddress peer) {
        // The flow is removed and destroyed before listeners hear of the close, so a send made
        // from a listener opens a new connection.
        removeConnection(peer);
        Iterator itr = _listeners.iterator();
        while (itr.hasNext()) {
            TransportListener tl = (TransportListener) itr.next();
            tl.connectionClosed(peer);
        }
    }

    // Get connection to specified host.
    protected synchronized TcpConnection getConnection(SocketAddress peer) {
        return (TcpConnection) _flows.get(peer);
    }

    // Add connection to specified host.
    protected synchronized void addConnection(SocketAddress peer, TcpConnection conn) {
        _flows.put(peer, conn);
    }

    protected synchronized void removeConnection(SocketAddress peer) {
        TcpConnection conn = (TcpConnection) _flows.remove(peer);
        if (conn != null) {
            conn.destroy();
        }
    }

    protected TcpConnection openConnection(SocketAddress dest) throws Exception {
        Socket sock = new Socket(dest.getInetAddress(), dest.getPort());
        TcpConnection conn = makeTcpConnection(sock, dest);
        try {
            // The receiver starts before the handshake is written; the peer reads that handshake
            // on its accept thread before starting its own receiver.
            conn.init(this);
            // Sends this node's "listening" address to the remote receiver.
            conn.sendLocalAddress((SocketAddress) _laddr);
        } catch (Exception ex) {
            // When init or the handshake fails, the connection is closed and is never registered
            // or announced.
            conn.destroy();
            throw ex;
        }
        addConnection(dest, conn);
        notifyConnectionOpened(dest);
        return conn;
    }

    protected synchronized void clearConnections() {
        Iterator itr = _flows.values().iterator();
        while (itr.hasNext()) {
            TcpConnection conn = (TcpConnection) itr.next();
            conn.destroy();
        }
        _flows.clear();
    }

    public void run() {
        Socket sock = null;
        TcpConnection conn = null;
        SocketAddress peer = null;
        while (_ssock != null) {
            try {
                conn = null; // only this round's connection is destroyed on error
                sock = _ssock.accept();
                conn = makeTcpConnection(sock, null);
                // Blocks on the accept thread until the peer's cookie and listening address
                // arrive. A wrong cookie raises SocketException and is handled by the
                // SocketException branch below.
                peer = conn.receivePeerAddress();
                // ignore this connection if already exists
                if (getConnection(peer) != null) {
                    conn.destroy();
                    continue;
                }
                addConnection(peer, conn);
                // init runs only after the handshake, so the receiver thread never sees the
                // handshake bytes.
                conn.init(this);
                notifyConnectionOpened(peer);
            } catch (SocketException se) {
                _log.warn(se);
                if (conn != null) {
                    conn.destroy(); // destroys half-open connection
                }
                // stop clears _ssock before closing it, so a SocketException caused by that close
                // ends the loop, while other SocketExceptions only drop the current connection.
                if (_ssock != null) {
                    // if server socket is not closed, it can still accept
                    // connections.
                    continue;
                }
                break;
            } catch (Exception ex) {
                _log.error(ex);
                if (conn != null) {
                    conn.destroy(); // destroys half-open connection
                }
            }
        }
        _log.error("TCP transport is stopped due to close of server socket.");
    }

    /**
     * Creates an instance of this class and binds to a local port.
     */
    public TcpTransport() throws Exception {
        this(0);
    }

    /**
     * Creates an instance of this class and binds to a local port.
     */
    public TcpTransport(int port) throws Exception {
        _log = Logger.getLogger(TcpTransport.class);
        _port = port;
        _flows = new Hashtable();
        // The socket is bound and the accept thread started inside the constructor; a port of 0 or
        // below picks a random one.
        start();
    }

    /**
     * Creates an instance of this class and binds to a local port.
     */
    public TcpTransport(String hostname, int port) throws Exception {
        _log = Logger.getLogger(TcpTransport.class);
        _hostname = hostname;
        _port = port;
        _flows = new Hashtable();
        start();
    }
}
