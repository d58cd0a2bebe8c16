/*
 * Pastry message carrying a header plus either raw bytes or an Adu, chosen by the constructor; the
 * other payload stays null. The header must be set separately before routing.
 */
package solar.service.transport;

import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

class PastryMessage extends Message {

    protected byte[] _bytes;

    protected solar.api.Adu _adu;

    protected Header _header;

    public void setHeader(Header header) {
        _header = header;
    }

    public Header getHeader() {
        return _header;
    }

    public byte[] getBytes() {
        return _bytes;
    }

    public solar.api.Adu getAdu() {
        return _adu;
    }

    public PastryMessage(byte[] data, Address dest) {
        super(dest);
        _bytes = data;
    }

    public PastryMessage(solar.api.Adu adu, Address dest) {
        super(dest);
        _adu = adu;
    }
}
