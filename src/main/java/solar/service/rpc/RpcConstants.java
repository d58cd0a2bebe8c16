package solar.service.rpc;

/**
 * Constants used for Solar's RPC mechanisms.
 */
public interface RpcConstants {
    // default RPC timeout to wait for reply if a timeout was not specified
    public static final long RPC_TIMEOUT = 5000L;

    // request event request attribute key
    public static final String RPC_REQUEST = "RPC_REQUEST";

    // request event handler attribute key
    public static final String RPC_HANDLER = "RPC_HANDLER";

    // request and reply event block attribute key
    public static final String RPC_BLOCK = "RPC_BLOCK";

    // reply event reply attribute key
    public static final String RPC_REPLY = "RPC_REPLY";
}
