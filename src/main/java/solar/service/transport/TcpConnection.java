/*
 * Carries messages over one TCP socket, either as pairs of Java-serialized Header and Adu objects
 * or as binary frames, with the mode fixed at construction. A connecting side calls init, which
 * starts a receiver thread running run, and then sendLocalAddress. An accepting side calls
 * receivePeerAddress before init, so the handshake is read before the receiver starts. The
 * receiver passes each message to the transport; when the stream ends or fails, it destroys the
 * connection and reports the peer as closed.
 */
package solar.service.transport;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;


import solar.api.Adu;
import solar.api.AduFactory;
import solar.impl.ByteArrayAdu;
import solar.util.NetUtil;
import solar.util.SerialUtil;

/**
 * Data channel based on TCP socket.
 *
 *
 */
class TcpConnection implements Runnable {

    /**
     * Handshake prefix that sendLocalAddress writes first; receivePeerAddress rejects any stream
     * whose first bytes differ from it.
     */
    private final byte[] COOKIE = new byte[]{
        'j', 'i', 't', 't', 'e', 'r'
    };
    private TcpTransport _transport;
    private Socket _sock;
    private SocketAddress _peer;
    private Thread _receiver;
    private DataInputStream _datain;
    private DataOutputStream _dataout;
    private ObjectInputStream _objin;
    private ObjectOutputStream _objout;
    /**
     * These alias the stream pair of the chosen mode, so the handshake code reads and writes the
     * same way in both modes.
     */
    private DataInput _in;
    private DataOutput _out;
    private boolean _serialize;
    private AduFactory _aduFactory;

    public void init(TcpTransport transport) {
        _transport = transport;
        _aduFactory = transport.getAduFactory();
        _receiver = new Thread(this);
        _receiver.start();
    }

    public void destroy() {
        try {
            _sock.close(); // close IO streams too
            if (_serialize) {
                _objin.close();
                _objout.close();
            } else {
                _datain.close();
                _dataout.close();
            }
        } catch (Exception ex) {
            // An exception is expected when the remote process closes the
            // connection.
            _transport.getLogger().warn(ex);
        }
        _receiver = null; // cause the receiver thread to stop
    }

    public SocketAddress receivePeerAddress() throws Exception {
        byte[] cookie = new byte[COOKIE.length];
        initCookie(cookie);
        _in.readFully(cookie, 0, cookie.length);
        if (!matchCookie(cookie)) {
            throw new SocketException("cookie does not match.");
        }
        // The port is the sender's listening port, not this socket's remote port, so the accepting
        // transport keys the connection by the address its own sends to that peer would use.
        String peer_ip = _in.readUTF();
        int peer_port = _in.readInt();
        _peer = new SocketAddress(peer_ip, peer_port);
        return _peer;
    }

    public void sendLocalAddress(SocketAddress addr) throws Exception {
        if (addr == null) {
            throw new SocketException("Null local address to send.");
        }
        _out.write(COOKIE, 0, COOKIE.length);
        _out.writeUTF(NetUtil.getIpAddress(addr.getInetAddress()));
        _out.writeInt(_transport.getPort());
        // In object mode the written bytes stay in the ObjectOutputStream's buffer until flushed,
        // so the flush must go to the stream that is in use.
        if (_serialize) {
            _objout.flush();
        } else {
            _dataout.flush();
        }
    }

    public void send(byte[] data, Header header) throws Exception {
        send(new ByteArrayAdu(data), header);
    }

    /**
     * Synchronized so that concurrent senders cannot interleave frames. A failed write is retried
     * once; if the retry also fails, its exception is thrown and the first one is dropped.
     */
    public synchronized void send(Adu adu, Header header) throws Exception {
        Exception ex = null;
        try {
            doSend(adu, header);
        } catch (Exception e) {
            try { // try again if error occurs
                doSend(adu, header);
            } catch (Exception e2) {
                ex = e2;
            }
        }

        if (ex != null) {
            throw ex;
        }
    }

    private final void doSend(Adu adu, Header header) throws Exception {
        if (_serialize) {
            _objout.writeObject(header);
            _objout.writeObject(adu);
            _objout.flush();
        } else {
            // A binary frame is the header fields, a 4-byte length, then the payload. For example,
            // a 5-byte ADU becomes the header, the int 5 and 5 bytes, which run reads back in that
            // order.
            header.write(_dataout);
            byte[] data = adu.toBytes();
            _dataout.writeInt(data.length);
            _dataout.write(data, 0, data.length);
            _dataout.flush();
        }
    }

    private final void initCookie(byte[] cookie) {
        if (cookie != null) {
            for (int i = 0; i < cookie.length; i++) {
                cookie[i] = (byte) 0;
            }
        }
    }

    private final boolean matchCookie(byte[] cookie) {
        if ((cookie == null)
                || (cookie.length != COOKIE.length)) {
            return false;
        }
        for (int i = 0; i < COOKIE.length; i++) {
            if (cookie[i] != COOKIE[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Implements the method defined in Runnable.
     */
    public void run() {
        while (_receiver != null) {
            try {
                Header header = new Header();
                Adu adu = null;
                if (_serialize) {
                    header = (Header) _objin.readObject();
                    adu = (Adu) _objin.readObject();
                } else {
                    header.read(_datain);
                    // read as the bytes arrive; a negative length ends the connection
                    byte[] data = Header.readBytes(_datain, _in.readInt());
                    if (_aduFactory != null) {
                        adu = _aduFactory.parse(data);
                    } else {
                        adu = new ByteArrayAdu(data);
                    }
                }
                _transport.notifyDataReceived(adu, header);
            } catch (OutOfMemoryError oome) {
                _transport.getLogger().warn(oome);
                break; // exit
            } catch (EOFException eofe) {
                _transport.getLogger().info(eofe); // get EOFException when remote process stops
                break; // exit
            } catch (IOException ioe) {
                _transport.getLogger().info(ioe);
                // Socket closed.
                break; // exit
            } catch (Exception ex) {
                _transport.getLogger().warn(ex);
            }
        }
        // This runs however the loop ended. notifyConnectionClosed also removes this connection
        // from the transport's table and destroys it a second time.
        destroy();
        _transport.notifyConnectionClosed(_peer);
    }

    /**
     * Constructor for creating a new connection from an existing socket.
     */
    public TcpConnection(boolean serialize, Socket sock, SocketAddress peer) throws Exception {
        _serialize = serialize;
        _sock = sock;
        _peer = peer;
        // ObjectInputStream's constructor reads the peer's stream header, so the two ends open
        // their streams in opposite orders: the accepting side, with a null peer, opens output
        // first, and the connecting side opens input first.
        if (_serialize) {
            if (peer == null) {
                _objout = new ObjectOutputStream(_sock.getOutputStream());
                _objin = new ObjectInputStream(_sock.getInputStream());
            } else {
                _objin = new ObjectInputStream(_sock.getInputStream());
                _objout = new ObjectOutputStream(_sock.getOutputStream());
            }
            _objin.setObjectInputFilter(SerialUtil.FILTER);
            _in = _objin;
            _out = _objout;
        } else {
            _datain = new DataInputStream(_sock.getInputStream());
            _dataout = new DataOutputStream(_sock.getOutputStream());
            _in = _datain;
            _out = _dataout;
        }
    }

}
