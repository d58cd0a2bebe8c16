/*
 * Turns the bytes written by an address's toBytes back into an address. The first byte selects the
 * kind, and the remaining bytes carry its data.
 */
package solar.service.transport;

import solar.api.Address;
import solar.api.ParsingException;

public class AddressFactory {

    public static Address parseAddress(byte[] bytes) throws ParsingException {
        return parseAddress(bytes, 0, bytes.length);
    }

    public static Address parseAddress(byte[] bytes, int offset, int len) throws ParsingException {
        Address ret;

        // Written as offset > length - len so that offset + len cannot overflow; e.g. length 5,
        // offset 2, len 4 gives 2 > 1 and throws.
        if (offset < 0 || len < 1 || offset > bytes.length - len) {
            throw new ParsingException("Invalid address length.");
        }

        int encoding = bytes[offset];
        switch (encoding) {
            case TransportConstants.SOCKET_ADDRESS:
                // The remaining bytes are decoded with the platform charset and parsed as a
                // host:port pair.
                String str = new String(bytes, offset + 1, len - 1);
                try {
                    ret = new SocketAddress(str);
                } catch (Exception ex) {
                    throw new ParsingException("Error parsing socket address.", ex);
                }

                break;
            case TransportConstants.PASTRY_ADDRESS:
                // A lone encoding byte gives an empty node id array.
                byte[] id = new byte[len - 1];
                System.arraycopy(bytes, offset + 1, id, 0, len - 1);

                ret = new PastryAddress(id);
                break;
            default:
                throw new ParsingException("Unknown address type : " + Integer.toString(encoding));
        }

        return ret;
    }

}
