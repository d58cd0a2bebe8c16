package solar.service.transport;

import java.util.Random;

import rice.pastry.Id;

import solar.api.Address;

/**
 * The PastryAddress stores the Pastry node ID of a host.
 */
public class PastryAddress implements Address {

    /**
     * The node ID associated with the host.
     */
    protected Id _nodeId;

    /**
     * The hashcode for this object.
     */
    protected int _hashcode;

    /**
     * The hash is computed once, so _nodeId must not change after construction.
     */
    private final void construction() {
        _hashcode = _nodeId.hashCode();
    }

    /**
     * Write the full readable node ID.
     */
    public String toString() {
        return _nodeId.toStringFull();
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
        // A tag byte followed by the node id bytes. AddressFactory reads this back through
        // PastryAddress(byte[]).
        byte[] cnt = _nodeId.copy();

        byte[] ret = new byte[cnt.length+1];
        ret[0] = (byte) getEncoding();
        System.arraycopy(cnt, 0, ret, 1, cnt.length);

        return ret;
    }

    /**
     * Return the encoding for this address.
     */
    public int getEncoding() {
        return TransportConstants.PASTRY_ADDRESS;
    }

    /**
     * Checks whether two PastryAddress are equal to each other.
     *
     * @return true if the node IDs match, false otherwise.
     */
    public boolean equals(Object obj) {
        boolean res = false;

        if ((obj != null) && (obj instanceof PastryAddress)) {
            PastryAddress other = (PastryAddress) obj;
            res = _nodeId.equals(other._nodeId);
        }

        return res;
    }

    /**
     * Returns the hashcode.
     */
    public int hashCode() {
        return _hashcode;
    }

    public Id getNodeId() {
        return _nodeId;
    }

    public PastryAddress(Id id) {
        _nodeId = id;
        construction();
    }

    public PastryAddress(byte[] id) {
        _nodeId = new Id(id);
        construction();
    }

    public PastryAddress() {
        // The Random is seeded with the current millisecond. Seeds from the same millisecond give
        // the same sequence.
        _nodeId = Id.makeRandomId(new Random(System.currentTimeMillis()));
        construction();
    }

}
