/*
 * Exercises a TcpObjectTransport bound on host:port, logging each received ADU with a running
 * count, its string length and its Java-serialized size. With server=false it also sends random
 * hex-string ADUs to serverhost:serverport. Sends happen either at a fixed interval (traffic=uni)
 * or in on/off phases whose lengths are drawn from an exponential distribution (traffic=exp). Any
 * other traffic value throws.
 */
package solar.test;

import cern.jet.random.Exponential;
import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;

import edu.cornell.lassp.houle.RngPack.Ranlux;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.Planet;
import solar.api.Address;
import solar.api.Adu;
import solar.impl.StringAdu;
import solar.service.transport.Header;
import solar.service.transport.SocketAddress;
import solar.service.transport.TcpObjectTransport;
import solar.service.transport.Transport;
import solar.service.transport.TransportListener;

/**
 * Test individual Transport implementations.
 *
 */
public class GroundHog
    implements TransportListener {

    protected static Logger _log = Logger.getLogger("solar");
    /**
     * Digits indexed by _unigen when building payload strings.
     */
    protected static String[] _hex = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
    /**
     * Static, so the received count is shared by all instances.
     */
    static int counter = 0;

    protected Options _opts;
    protected Uniform _unigen;
    protected Transport _transport;

    /**
     * Receive event.
     */
    public void dataReceived(Adu adu, Header header) {
	try {
	    // Any exception from logging or measuring is swallowed, so dataReceived never throws.
	    _log.debug(++counter +
		       " evtlen [" + adu.toString().length() +
		       "]" +
		       " adusize [" + getAduSize(adu) + "]");
	} catch (Exception ex) {
	    // ignore
	}
    }

    /**
     * Ignore.
     */
    public void connectionOpened(Address peer) {

    }

    /**
     * Ignore.
     */
    public void connectionClosed(Address peer) {

    }

    /**
     * Start.
     */
    public void run()
	throws Exception {
	int port = _opts.getIntProperty("port", 5460);
	String hostname =
	    _opts.getProperty("host", "localhost");
	
	_transport = new TcpObjectTransport(hostname, port);
	_transport.addTransportListener(this);

	boolean server = _opts.getBooleanProperty("server", true);
	// With server true, run returns right after registering the listener and sends nothing.
	if (!server) {
	    String serverhost =
		_opts.getProperty("serverhost", "localhost");
	    int serverport = _opts.getIntProperty("serverport", 5460);
	    Address dest = new SocketAddress(serverhost, serverport);
	    int evtlen = _opts.getIntProperty("evtlen", 50);
	    String tra = _opts.getProperty("traffic", "uni");
	    int interval = _opts.getIntProperty("interval", 3000);

	    if (tra.equals("uni")) {
		goUniform(evtlen, dest, interval);
	    } else if (tra.equals("exp")) {
		double lambda = _opts.getDoubleProperty("lambda", 0.1);
		goExponential(evtlen, dest, lambda, interval);
	    } else {
		throw new Exception("Unsupported traffic type: " + tra);
	    }
	}
    }

    private final void goUniform(int evtlen, Address dest, int interval)
	throws Exception {
	int cnt = 0;

	while(true) {
	    long start = System.currentTimeMillis();
	    Adu adu = getAdu(evtlen);
	    _transport.send(adu, dest);

	    // Sleeps for the rest of the interval; with interval 3000 and a 200 ms send it sleeps 2800
	    // ms, and a send that takes longer than the interval is followed at once by the next.
	    long sleep = interval - (System.currentTimeMillis() - start);
	    if (sleep > 0)
		Thread.sleep(sleep);
	}
    }

    private final void goExponential(int evtlen, 
				     Address dest, 
				     double lambda, 
				     int interval)
	throws Exception {
	Exponential exp = new Exponential(lambda, new Ranlux());
	int cnt = 0;
	long fliptime;
	boolean on = true;

	while (true) {
	    fliptime = getNextInterval(exp);
	    _log.debug("exp: " + fliptime);

	    // Phases alternate, starting with on: an on phase sends at the interval pace for fliptime
	    // ms, and an off phase only sleeps.
	    if (on) {
		long flipstart = System.currentTimeMillis();
		while (System.currentTimeMillis() - flipstart < fliptime) {
		    long start = System.currentTimeMillis();
		    Adu adu = getAdu(evtlen);
		    _transport.send(adu, dest);

		    long sleep = interval - (System.currentTimeMillis() - start);
		    if (sleep > 0)
			Thread.sleep(sleep);
		}
	    } else {
		Thread.sleep(fliptime);
	    }

	    on = !on;
	}
    }

    private final long getNextInterval(Exponential exp) {
	// The cast truncates before multiplying, so a draw of 2.7 gives 2000 ms and any draw below 1
	// gives 0.
	return ((long)exp.nextDouble())*1000;
    }

    private final Adu getAdu(int evtlen) {
	StringBuffer ret = new StringBuffer();

	for (int i = 0; i < evtlen; i++) {
	    // Each character is drawn uniformly from the 16 digits, so evtlen 50 yields a 50-character
	    // string.
	    ret.append(_hex[_unigen.nextIntFromTo(0, _hex.length - 1)]);
	}

	return new StringAdu(ret.toString());
    }

    private final int getAduSize(Adu adu)
	throws Exception {
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	// The size counts the whole object stream, including its header, not just the text.
	ObjectOutputStream out = new ObjectOutputStream(bout);
	out.writeObject(adu);
	int ret = bout.size();
	out.close();
	bout.close();
	return ret;
    }

    /**
     * Entry point.
     */
    public static void main(String[] args)
	throws Exception {
	Options opts = new Options();
	opts.setFromCmdLine(args);
	Planet.configLogger(_log, opts);
	new GroundHog(opts).run();
    }

    /**
     * Constructor.
     */
    public GroundHog(Options opts) {
	_opts = opts;
	// The Mersenne Twister engine uses its default seed.
	_unigen = new Uniform(new MersenneTwister());
    }
}
