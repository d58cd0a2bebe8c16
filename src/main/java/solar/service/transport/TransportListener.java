package solar.service.transport;

import solar.api.Address;
import solar.api.Adu;

/**
 * Anything that wants to receive data from transport layer
 * has to register with transport layer a listener 
 * implementing this interface.
 *
 *
 */
public interface TransportListener {
  
  /**
   * Handles data received from transport layer.
   */
  public void dataReceived(Adu data, Header header);
  
  /**
   * Handles peer connection opened event.
   */
  public void connectionOpened(Address peer);
  
  /**
   * Handles peer connection closed event.
   */
  public void connectionClosed(Address peer);
  
}
