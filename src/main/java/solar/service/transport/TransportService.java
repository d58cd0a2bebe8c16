package solar.service.transport;

import solar.api.Address;
import solar.api.Adu;
import solar.api.Id;
import solar.service.Service;

/**
 * All transport service players should implement this interface.
 *
 *
 */
public interface TransportService extends Service {
  
  /**
   * Returns local transport address.
   */
  public Address getLocalAddress();
  
  /**
   * Returns the DHT address of specified key.
   */
  public Address getAddressByKey(String key) throws TransportException;
  
  /**
   * Returns the underlying transport layer.
   */
  public Transport getTransport();
  
  /**
   * Sends ADU to specified destination.
   */
  public void send(Adu adu, Address dest) 
    throws TransportException;
  
  /**
   * Sends ADU to specified destination.
   */
  public void send(Adu adu, Address dest, Id multiplex) 
    throws TransportException;
  
  /**
   * Adds a listener to receive data from underlying transport layer.
   */
  public void addTransportListener(TransportListener listener);
  
  /**
   * Removes a specified listener from list.
   */
  public void removeTransportListener(TransportListener listener);
  
}
