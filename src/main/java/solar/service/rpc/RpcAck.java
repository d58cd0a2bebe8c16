package solar.service.rpc;

import java.io.Serializable;

import solar.SolarConstants;

/**
 * Utility class which can be used as an "ACK" to a {@link Request}
 * in the event that a {@link Service} simply does not return a value,
 * so that an RPC point knows that the request was actually handled.
 */
public class RpcAck implements Serializable, SolarConstants {
    /**
     * Stands in for a null result so the caller can tell "handled, no value" from no reply.
     */
    private static final long serialVersionUID = 313486778243L;
}
