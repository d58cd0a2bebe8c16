/*
 * Holds the destination, source and optional multiplex Id of a message. It encodes them either as
 * length-prefixed bytes over Data streams or as three objects over Object streams. Each write and
 * read pair uses the order destination, source, multiplex, and both ends must use the matching
 * pair.
 */
package solar.service.transport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import solar.SolarConstants;
import solar.api.Address;
import solar.api.Id;
import solar.api.ParsingException;

/**
 * The header contains all info for the transport service to send
 * the data to the correct location.
 * <p>
 * The data is received from a source destination and send off to 
 * a destination.
 */
public class Header implements Serializable, SolarConstants {

    private static final long serialVersionUID = 322254233454L;

    /**
     * The data is identified by the specified multiplex Id.
     */
    protected Id _multiplex;

    /**
     * The address from which the data is received.
     */
    protected Address _src;

    /**
     * The address to which the data is send.
     */
    protected Address _dest;

    public Header(Id multiplex) {
        _multiplex = multiplex;
    }

    public Header() {}

    public Id getMultiplexId() {
        return _multiplex;
    }

    public void setMultiplexId(Id multiplex) {
        _multiplex = multiplex;
    }

    public Address getDestination() {
        return _dest;
    }

    public void setDestination(Address dest) {
        _dest = dest;
    }

    public Address getSource() {
        return _src;
    }
    
    public void setSource(Address src) {
        _src = src;
    }

    public String toString() {
        return "from " + _src.toString() + " to " + _dest.toString();
    }

    /**
     * Each address goes out as an int length followed by its own bytes, which begin with its
     * encoding byte. Both addresses must be set before this is called.
     */
    public void write(DataOutputStream out) throws IOException {
        byte[] data;

        data = _dest.toBytes();
        out.writeInt(data.length);
        out.write(data, 0, data.length);

        data = _src.toBytes();
        out.writeInt(data.length);
        out.write(data, 0, data.length);

        // A length of zero stands for no multiplex, so an Id whose bytes are empty would also read
        // back as absent.
        if (_multiplex == null) {
            out.writeInt(0);
        } else { 
            data = _multiplex.toBytes();
            out.writeInt(data.length);
            out.write(data, 0, data.length);
        }
    }

    public void read(DataInputStream in) throws IOException {
        try {
            int len;
            byte[] data;
        
            len = in.readInt();
            data = readBytes(in, len);

            // An empty field fails in AddressFactory as an invalid length and surfaces here as an
            // IOException.
            _dest = AddressFactory.parseAddress(data);
            
            len = in.readInt();
            data = readBytes(in, len);

            _src = AddressFactory.parseAddress(data);
                
            len = in.readInt();
            // On zero the multiplex field is left as it was, which is null for a newly made
            // header.
            if (len == 0) 
                return;

            data = readBytes(in, len);

            _multiplex = new Id(data);
        } catch (ParsingException pe) {
            throw new IOException(pe.toString());
        }
    }

    /**
     * Reads exactly len bytes, looping because one read may return fewer. The buffer and chunk
     * start at no more than 4096 bytes, so a large declared length grows memory only as bytes
     * actually arrive; e.g. len 10000 needs at least three reads of 4096, 4096 and 1808.
     */
    static byte[] readBytes(DataInputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid field length: " + len);
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 4096));
        byte[] chunk = new byte[Math.min(len, 4096)];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // Running out of stream before len bytes is an error, not a short result.
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }

        return buf.toByteArray();
    }

    public void write(ObjectOutputStream out) throws IOException {
        out.writeObject(_dest);    
        out.writeObject(_src);    
        out.writeObject(_multiplex);
    }

    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        _dest = (Address) in.readObject();
        _src = (Address) in.readObject();
        _multiplex = (Id) in.readObject();
    }
}
