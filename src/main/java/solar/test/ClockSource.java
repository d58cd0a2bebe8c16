/*
 * Test source that publishes an endless series of PlainEvents such as [cnt=0,timer=<current
 * millis>], pausing between them. main reads options from the command line, optionally merged with
 * a config file, and advertises the source through a Client.
 */
package solar.test;

import java.io.FileInputStream;

import serp.util.Options;

import solar.Client;
import solar.api.Request;
import solar.impl.PlainEvent;

/**
 * Test source that periodically publishes
 * the system clock.
 *
 */
public class ClockSource
    extends solar.service.dan.Source {

    protected int _sleep = 0;

    /**
     * Send clock tick when started.
     */
    public void run()
	throws Exception {
	int cnt = 0;

	while(true) {
	    String evt = "[cnt=" + Integer.toString(cnt++) +
		"," + "timer=" + Long.toString(System.currentTimeMillis()) +
		"]";
	    publish(new PlainEvent(evt));
	    // A sleep of zero or less publishes with no pause at all.
	    if (_sleep > 0) {
		Thread.sleep(_sleep);
	    }
	}
    }

    /**
     * Nothing returned.
     */
    public Object handleQuery(Request query)
	throws Exception {
	return null;
    }

    /**
     * Entry point.
     */
    public static void main(String[] args)
	throws Exception {
	Options opts = new Options();
	opts.setFromCmdLine(args);

        // Allow for the specified config name.
        String cfg = opts.getProperty("cfg");
        if (cfg != null) {
            FileInputStream in = new FileInputStream(cfg);
            opts.load(in);
            in.close();
            // Parsing the command line again after loading the file lets command-line values
            // override the file.
            opts.setFromCmdLine(args);
        }

	String host = opts.getProperty("host",
				       "localhost");
	int port = opts.getIntProperty("port", 5470);
	String name = opts.getProperty("name", "[source=clock]");
	// The default pause between events is 2000 ms.
	int sleep = opts.getIntProperty("sleep", 2000);
	
	Client client = new Client(host, port, opts);
	client.advertise(name, "nullobj", new ClockSource(sleep));
    }

    /**
     * Constructor.
     */
    public ClockSource(int sleep) {
	_sleep = sleep;
    }
}
