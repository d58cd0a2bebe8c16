package solar.service.transport;

/**
 * Contains all global transport layer constants. 
 *
 *
 */
public interface TransportConstants {

  // Address kinds.
  public static final int SOCKET_ADDRESS=0x01;
  public static final int PASTRY_ADDRESS=0x02;

  public static final int TRANSPORT_UDP_PORT=5460;
  /**
   * TCP and UDP have separate port spaces, so sharing this number does not clash.
   */
  public static final int TRANSPORT_TCP_PORT=5460;
  public static final int TRANSPORT_PASTRY_PORT=5009;

  // Maximum UDP packet size used for receive buffers.
  public static final int TRANSPORT_UDP_MSS=0x8000;
  
}
