package solar.service.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import solar.api.Address;
import solar.util.NetUtil;

/**
 * The SocketAddress stores an ip:port combination.
 */

public class SocketAddress implements Address {

    private InetAddress _inetAddress;

    private int _port;

    /**
     * The string representation form. 
     * This is an optimization so that the string does 
     * not has to be regenerated anytime it is requested.
     */
    protected String _string;

    /**
     * The hashcode for this object.
     */
    protected int _hashcode;

    private final void construction() {
        _string = NetUtil.getIpAddress(_inetAddress) + ":" + _port;

        // The port is shifted 8 bits and XORed in. Port 80, for example, contributes 0x5000.
        _hashcode = _inetAddress.hashCode() ^ (_port << 8);
    }

    /**
     * Write the readable ip:port pair.
     */
    public String toString() {
        return _string;
    }

    /**
     * Write the data according to the following specification:
     *
     * <ul>
     *   <li> 1st Byte   = encoding type (-128..127)
     *   <li> 2nd - EOS:   encoded data 
     * </ul>
     */ 
    public byte[] toBytes() {
        // The payload is the ip:port text. AddressFactory turns it back into an address through
        // SocketAddress(String).
        byte[] cnt = toString().getBytes();

        byte[] ret = new byte[cnt.length+1];
        ret[0] = (byte) getEncoding();
        System.arraycopy(cnt, 0, ret, 1, cnt.length);

        return ret;
    }

    /**
     * Return the encoding for this address.
     */
    public int getEncoding() {
        return TransportConstants.SOCKET_ADDRESS;
    }

    /**
     * Checks whether two SocketAddress are equal to each other.
     *
     * @return true if the readable representations match,
     * false otherwise.
     */
    public boolean equals(Object obj) {
        boolean res = false;

        if ((obj != null) && (obj instanceof SocketAddress)) {
            SocketAddress other = (SocketAddress) obj;
            // Compared by the ip:port string, so addresses built through different constructors
            // are equal when their text matches.
            res = _string.equals(other._string);
        }

        return res;
    }

    /**
     * Returns the hashcode.
     */
    public int hashCode() {
        return _hashcode;
    }

    public InetAddress getInetAddress() {
        return _inetAddress;
    }

    /**
     * Returns the port number of the hostname passed to the constructor.
     *
     * @return The port number as an integer.
     */
    public int getPort() {
        return _port;
    }

    /**
     * Creates the address from a host name and a port.
     *
     * @param host The host to resolve.
     * @param port The port number.
     */
    public SocketAddress(String host, int port) throws Exception {
        _inetAddress = NetUtil.getInetAddress(host);
        _port = port;

        construction();
    }

    /**
     * Creates the address from an InetAddress and a port.
     *
     * @param addr The internet address.
     * @param port The port number.
     */
    public SocketAddress(InetAddress addr, int port) throws Exception {
        _inetAddress = addr;
        _port = port;

        construction();
    }

    public SocketAddress(InetSocketAddress saddr) {
        _inetAddress = saddr.getAddress();
        _port = saddr.getPort();

        construction();
    }

    public SocketAddress(String pair) throws Exception {
        int p = pair.lastIndexOf(":");

        if (p == -1) 
            throw new Exception("port number not specified.");

        _inetAddress = NetUtil.getInetAddress(pair.substring(0, p));
        _port = Integer.parseInt(pair.substring(p+1));

        construction();
    }
}
