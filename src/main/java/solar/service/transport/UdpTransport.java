/*
 * Sends and receives byte payloads as single UDP datagrams, each framed as a written Header, a
 * four-byte payload length and the payload bytes. Construction binds the socket, choosing a random
 * free port when none is given, and starts a receiver thread that executes run(). That thread
 * decodes each datagram and hands the payload to every registered listener, wrapped by the
 * AduFactory if one is set and as a ByteArrayAdu otherwise. The Adu send overloads convert to
 * bytes and go through the byte[] send. stop() nulls and closes the shared socket, which ends the
 * receiver loop.
 */
package solar.service.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Adu;
import solar.api.AduFactory;
import solar.api.Id;
import solar.impl.ByteArrayAdu;

/**
 * UDP-based transport.
 *
 */
public class UdpTransport
    implements Transport, Runnable, TransportConstants {

    /**
     * Static, so it is shared by all instances and reassigned by every constructor call.
     */
    protected static Logger _log;

    protected String _hostname;
    protected int _port;
    /**
     * Volatile so the receiver thread sees the null written by stop().
     */
    protected volatile DatagramSocket _ssock;
    protected Thread _receiver;
    protected List _listeners = new Vector();
    /**
     * Built in start() from the hostname, or localhost, and the bound port; null again after
     * stop().
     */
    protected Address _laddr;
    protected AduFactory _aduFactory;

    public void setAduFactory(AduFactory factory) {
	_aduFactory = factory;
    }

    public Address getLocalAddress() {
	return _laddr;
    }

    public Address getAddressByKey(String key)
	throws TransportException {

	// Key lookups are not offered by this transport; every call throws.
	throw new TransportException("DHT function not supported.");
    }

    public void send(byte[] data, Address dest)
	throws TransportException {

	send(data, dest, null);
    }

    public void send(byte[] data, Address dest, Id multiplex)
	throws TransportException {

	try {
	    // The multiplex id is null when one of the shorter send overloads is used.
	    Header header = new Header(multiplex);
	    header.setSource(_laddr);
	    header.setDestination(dest);
	
	    ByteArrayOutputStream bout =
		new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bout);
	    header.write(out);
	    // The length prefix lets run() check and read exactly the payload; a 10-byte payload goes
	    // out as the header bytes, then 4 bytes, then 10 bytes.
	    out.writeInt(data.length);
	    out.write(data, 0, data.length);
	    out.flush();
	    data = bout.toByteArray();

	    // The destination must be a SocketAddress; any other Address fails the cast and is
	    // reported as a TransportException like every other send failure.
	    SocketAddress rdest = (SocketAddress)dest;
	    DatagramPacket dp =
		new DatagramPacket(data,
				   data.length,
				   rdest.getInetAddress(),
				   rdest.getPort());
	    _ssock.send(dp);
	    bout.close();
	    out.close();
	} catch (Exception ex) {
	    throw new TransportException("Failed to send UDP packet.", ex);
	}
    }

    public void send(Adu adu, Address dest)
	throws TransportException {

	send(adu, dest, null);
    }

    public void send(Adu adu, Address dest, Id multiplex)
	throws TransportException {

	send(adu.toBytes(), dest, multiplex);
    }

    public void addTransportListener(TransportListener listener) {
	_listeners.add(listener);
    }

    public void removeTransportListener(TransportListener listener) {
	_listeners.remove(listener);
    }

    /**
     * The socket is set to null before it is closed, so run() sees null when its blocked receive
     * fails on the closed socket and exits instead of logging.
     */
    public void stop() {
	if (_ssock != null) {
	    try {
		DatagramSocket ssock = _ssock;
		_ssock = null;
		ssock.close();
		_receiver.interrupt();
	    } catch (Exception ex) {
		// ignore
	    }
	}

	_laddr = null;
	_listeners.clear();
    }

    private final void start()
	throws Exception {
	Random ran = new Random(System.currentTimeMillis());
	
	if (_port <= 0) {
	    // With no usable port given, the first try is a random port from 1050 to 1549.
	    _port = 1050 + ran.nextInt(500);
	    
	    while (true) {
		try {
		    if (_hostname == null) {
			_ssock = new DatagramSocket(_port);
			break;
		    } else {
			_ssock = new DatagramSocket(_port,
						    InetAddress.
						    getByName(_hostname));
			break;
		    }
		} catch (BindException be) {
		    // On a bind conflict the port moves up by 0 to 99 and binding is tried again; other
		    // exceptions leave start().
		    _port += ran.nextInt(100);
		}
	    }
	} else {
	    if (_hostname == null) {
		// An explicit port is tried once, so a bind failure reaches the constructor's caller.
		_ssock = new DatagramSocket(_port);
	    } else {
		_ssock = new DatagramSocket(_port,
					    InetAddress.
					    getByName(_hostname));
	    }
	}
	_receiver = new Thread(this);
	_receiver.start();
	// Falls back to localhost so _laddr always has a host name.
	_hostname = (_hostname == null ?
		     "localhost" : _hostname);
	_laddr = new SocketAddress(_hostname, _port);
	_log.info("UDP transport started at local address: "+ _laddr);
    }

    private final void notifyDataReceived(Adu adu, Header header) {
	Iterator itr = _listeners.iterator();

	while(itr.hasNext()) {
	    TransportListener l  = (TransportListener)itr.next();
	    l.dataReceived(adu, header);
	}
    }

    public void run() {
	// One buffer of TRANSPORT_UDP_MSS bytes is reused for every datagram.
	byte[] ret = new byte[TRANSPORT_UDP_MSS];
	DatagramPacket dp =
	    new DatagramPacket(ret, TRANSPORT_UDP_MSS);

	// The outer loop re-enters receiving after a logged failure, so one bad datagram does not end
	// the thread.
	while (true) {
	    try {
		while(true) {
		    _ssock.receive(dp);
		    byte[] data = dp.getData();

		    ByteArrayInputStream bin =
			new ByteArrayInputStream(data, dp.getOffset(),
						 dp.getLength());
		    DataInputStream in =
			new DataInputStream(bin);

		    Header header = new Header();
		    header.read(in);

		    int len = in.readInt();
		    // A declared length of 500 with only 300 bytes left after the header is rejected here,
		    // logged, and receiving continues.
		    if (len < 0 || len > in.available()) {
			throw new IOException("Invalid UDP payload length: "
					      + len);
		    }
		    data = new byte[len];
		    in.readFully(data);

		    if (_aduFactory != null) {
			notifyDataReceived(_aduFactory.parse(data), header);
		    } else {
			notifyDataReceived(new ByteArrayAdu(data), header);
		    }
		    bin.close();
		    in.close();
		}
	    } catch (Exception ex) {
		// transport was stopped
		if (_ssock == null) {
		    return;
		}
		// log and continue with next event
		ex.printStackTrace();
		_log.error(ex);
	    }
	}
    }

    public UdpTransport()
	throws Exception {
	// Port 0 means a random port on any local address.
	this(null, 0);
    }

    public UdpTransport(int port)
	throws Exception {
	this(null, port);
    }

    public UdpTransport(String hostname, int port)
	throws Exception {
	_log = Logger.getLogger(UdpTransport.class);
	_hostname = hostname;
	_port = port;
	// Binds and starts the receiver; any failure is thrown out of the constructor.
	start();
    }
}
