package solar.service.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.util.Iterator;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Adu;
import solar.api.Id;
import solar.impl.ByteArrayAdu;
import solar.util.SerialUtil;

/**
 * UDP transport layer which uses java object for data marshalling.
 *
 *
 */
public class UdpObjectTransport extends UdpTransport 
  implements TransportConstants {

  /**
   * Creates an instance of this class and binds to a local port.
   */
  public UdpObjectTransport() throws Exception {
    super();
    _log = Logger.getLogger(UdpObjectTransport.class);
  }

  /**
   * Creates an instance of this class and binds to specified port.
   */
  public UdpObjectTransport(int port) throws Exception {
    super(port);
    _log = Logger.getLogger(UdpObjectTransport.class);
  }

  /**
   * Creates an instance of this class and binds to specified port.
   */
  public UdpObjectTransport(String hostname, int port) throws Exception {
    super(hostname, port);
    _log = Logger.getLogger(UdpObjectTransport.class);
  }

  public void send(byte[] data, Address dest) throws TransportException {
    send(data, dest, null);
  }

  public void send(byte[] data, Address dest, Id multiplex) 
    throws TransportException {
    send(new ByteArrayAdu(data), dest, multiplex);
  }

  public void send(Adu adu, Address dest) throws TransportException {
    send(adu, dest, null);
  }

  /**
   * One datagram per message: header, then the ADU, both through one ObjectOutputStream, in the
   * order run() reads them. Anything larger than TRANSPORT_UDP_MSS is cut off on receipt and
   * cannot be read.
   */
  public void send(Adu adu, Address dest, Id multiplex) 
    throws TransportException {
    try {
      Header header = new Header(multiplex);
      header.setSource(_laddr);
      header.setDestination(dest);
      ByteArrayOutputStream bout=new ByteArrayOutputStream();
      ObjectOutputStream out=new ObjectOutputStream(bout);
      header.write(out);
      out.writeObject(adu);
      byte[] data=bout.toByteArray();
      SocketAddress rdest=(SocketAddress)dest;
      // dest must be a SocketAddress; any other type ends up as TransportException.
      DatagramPacket dp=new DatagramPacket(data, data.length, rdest.getInetAddress(), rdest.getPort());
      _ssock.send(dp); // send asynchronously
      bout.close();
      out.close();
    } catch (Exception ex) {
      throw new TransportException("Failed to send UDP packet.", ex);
    }
  }

  // Notifies data to each listener.
  private final void notifyDataReceived(Adu adu, Header header) {
    if(_listeners==null) return;
    Iterator itr=_listeners.iterator();
    while(itr.hasNext()){
      TransportListener l=(TransportListener)itr.next();
      l.dataReceived(adu, header);
    }
  }

  /**
   * One buffer is reused for every datagram. Errors on a single datagram are logged, and receiving
   * goes on until the transport is stopped.
   */
  public void run() {
    byte[] ret=new byte[TRANSPORT_UDP_MSS];
    DatagramPacket dp=new DatagramPacket(ret, TRANSPORT_UDP_MSS);
    while(true){
      try {
        dp.setLength(ret.length); // reset the length shrunk by the previous receive
        _ssock.receive(dp); // this method blocks
        ret=dp.getData(); // use big buffer size to read
        // The stream spans the whole buffer; leftover bytes from a longer earlier datagram are not
        // read, because the header and the object delimit themselves.
        ObjectInputStream in=new ObjectInputStream(new ByteArrayInputStream(dp.getData()));
        // Set before the first read, so the ADU object passes SerialUtil.FILTER.
        in.setObjectInputFilter(SerialUtil.FILTER);
        Header header=new Header();
        header.read(in);
        Adu adu=(Adu)in.readObject();
        in.close();
        notifyDataReceived(adu, header);
      } catch (Exception ex){
        if (_ssock == null) return; // transport was stopped
        _log.error(ex);
        ex.printStackTrace();
      }
    }
  }
}
