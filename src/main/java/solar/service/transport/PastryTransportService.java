/*
 * Builds the Pastry transport from this service's configuration. init reads the port, protocol,
 * debug, serialize and bootstrap settings, then getPastryTransport creates a node with the
 * matching factory, joining through the bootstrap node if one is given. The service registers
 * itself as a listener on the transport, so received data flows through dataReceived to the
 * service's own listeners.
 */
package solar.service.transport;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

import rice.pastry.Log;
import rice.pastry.PastryNode;
import rice.pastry.dist.DistPastryNodeFactory;
import rice.pastry.dist.NewDistPastryNodeFactory;
import rice.pastry.standard.IPNodeIdFactory;

import serp.util.Options;

import solar.service.ServiceException;

/**
 * Contains the logic for sending data to remote nodes.
 */
public class PastryTransportService extends BaseTransportService
    implements TransportConstants {

    /**
     * These defaults hold until init replaces them; getPastryTransport relies on init having set
     * the protocol first.
     */
    protected int _port = TRANSPORT_PASTRY_PORT;
    protected String _protocol = null;
    protected boolean _debug = false;
    protected boolean _serialize = true;

    public void init() throws ServiceException {

        _log = Logger.getLogger(PastryTransportService.class);

        try {
            Options config =
                getServiceManager().getServiceConfig(getName());

            _port = config.getIntProperty("port",
                TRANSPORT_PASTRY_PORT);

            _protocol = config.getProperty("protocol",
                "wire");

            _debug = config.getBooleanProperty(
                    "debug", false);

            _serialize = config.getBooleanProperty(
                    "serialize", true);

            // Setup pastry debugging..
            if (_debug) {
                Log.init(new String[] { "-verbose" });
            }

            // Create a new pastry connection...
            SocketAddress bootstrap = null;

            String bootstrapS = config.getProperty("bootstrap");
            
            if (bootstrapS == null) {
                _transport = getPastryTransport(null);
            } else {
                // A bootstrap without a colon gets the default port, e.g. host becomes host:
                // followed by TRANSPORT_PASTRY_PORT; the configured port is not used for it.
                bootstrapS = (bootstrapS.indexOf(":") == -1)
                    ? bootstrapS + ":" + Integer.toString(TRANSPORT_PASTRY_PORT)
                    : bootstrapS;

                bootstrap = new SocketAddress(bootstrapS);

                _transport = getPastryTransport(bootstrap);
            }

            // Without this registration, data delivered by the node would never reach this
            // service's listeners.
            _transport.addTransportListener(this);

            // Set the ADU factory for converting byte[] into ADU's.
            // We only do this if we receive generic byte[] Objects.
            if (!_serialize) {
                // The byte-carrying transport parses each delivery with this factory and falls
                // back to plain byte arrays without it. The object transport receives Adus
                // directly.
                _transport.setAduFactory(_aduFactory);
            }

            _log.debug("got transport: "+
                _transport);
        } catch (ServiceException se) {
            // Rethrown as is to avoid a second wrap; any other failure, including an unknown
            // protocol, becomes a ServiceException.
            throw se;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    private final PastryTransport getPastryTransport(SocketAddress bootstrap) throws Exception {
        _log.debug("Pastry bootstrap: " + bootstrap);

        IPNodeIdFactory idFactory = new IPNodeIdFactory(_port);

        DistPastryNodeFactory factory = null;
        // wire and rmi use the older factory; tcp and udp use the newer one, which also takes the
        // serialize flag.
        if (_protocol.equals("wire")) {
            factory = DistPastryNodeFactory.getFactory(idFactory, DistPastryNodeFactory.PROTOCOL_WIRE, _port);
        } else if (_protocol.equals("rmi")) {
            factory = DistPastryNodeFactory.getFactory(idFactory, DistPastryNodeFactory.PROTOCOL_RMI, _port);
        } else
        if (_protocol.equals("tcp")) {
            factory = NewDistPastryNodeFactory.getFactory(_serialize, idFactory, NewDistPastryNodeFactory.PROTOCOL_TCP, _port);
        } else
        if (_protocol.equals("udp")) {
            factory = NewDistPastryNodeFactory.getFactory(_serialize, idFactory, NewDistPastryNodeFactory.PROTOCOL_UDP, _port);
        } else {
            throw new IllegalArgumentException("Unsupported Pastry protocol " + _protocol);
        }
 
        // Construct a PastryNode
        PastryNode node = null;

        InetSocketAddress address = null;
        if (bootstrap != null) {
            address = new InetSocketAddress(bootstrap.getInetAddress(), bootstrap.getPort());
            // Joins through the bootstrap node's handle; with null the node starts without a peer
            // to join.
            node  = factory.newNode(factory.getNodeHandle(address));
        } else {
            node = factory.newNode(null);
        }

        // With serialize on, Adus travel inside messages as objects; otherwise they are sent as
        // bytes and parsed on delivery.
        if (_serialize) {
            return new PastryObjectTransport(node);
        } else {
            return new PastryTransport(node);
        }
    }

}
