package solar.service.transport;

import solar.api.Address;
import solar.api.Adu;
import solar.api.AduFactory;
import solar.api.Id;

/**
 * All transport layer players should implement this interface.
 *
 *
 */
public interface Transport {
  
  /**
   * Sets the ADU factory to use when processing incoming ADUs.
   */
  public void setAduFactory(AduFactory factory);
  
  /**
   * Returns the local address (i.e., my address)
   */
  public Address getLocalAddress();
  
  /**
   * Gets the key corresponding address for the specified key. (only in P2P tranport)
   */
  public Address getAddressByKey(String key) throws TransportException;
  
  /**
   * Sends data to specified destination.
   */
  public void send(byte[] data, Address dest) throws TransportException;
  
  /**
   * Sends data to specified destination.
   * @param multiplex multiplexing id used by upper level to demultiplex from source.
   */
  public void send(byte[] data, Address dest, Id multiplex) 
    throws TransportException;
  
  /**
   * Sends ADU to specified destination.
   */
  public void send(Adu adu, Address dest) throws TransportException;
  
  /**
   * Sends ADU to specified destination.
   * @param multiplex multiplexing id used by upper level to demultiplex from source.
   */
  public void send(Adu adu, Address dest, Id multiplex) throws TransportException;
  
  /**
   * Adds a listener to receive data from transport layer.
   */
  public void addTransportListener(TransportListener listener);
  
  /**
   * Removes a specified listener from transport.
   */
  public void removeTransportListener(TransportListener listener);
  
  /**
   * Stop the transport service.
   */
  public void stop();
  
}
