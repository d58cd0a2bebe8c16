/*
 * Subscribes through a PubSubClient to publisher pubid (default pubsub-pub) under a fixed
 * subscriber id, passing null as the last subscribe argument. Each event's counter is printed
 * together with its delay, which is the current time minus its tstamp attribute.
 */
package solar.test;

import java.io.FileInputStream;

import serp.util.Options;

import solar.api.Event;
import solar.api.Id;
import solar.service.pubsub.Subscriber;
import solar.service.pubsub.client.PubSubClient;

/**
 * Run this with PubSubClient.
 *
 */
public class ScribeReceiver {

    class Profiler implements Subscriber {
	public void handleEvent(Event evt)
	    throws Exception {
	    // tstamp must be a decimal millisecond string; otherwise the parse error is thrown from
	    // handleEvent.
	    long tstamp = Long.parseLong((String)evt.getValue("tstamp"));
	    System.out.println("Counter: " + evt.getValue("counter") +
			       " Delayed: " + (System.currentTimeMillis() - tstamp));
	}
    }

    public void run(PubSubClient client, Options opts)
	throws Exception {
	Id pubid = new Id(opts.getProperty("pubid", "pubsub-pub"));
	// Unlike pubid, the subscriber id cannot be set from the options.
	Id subid = new Id("pubsub-sub");
	client.addSubscriber(subid, new Profiler());
	client.subscribe(pubid, subid, null);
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
            // Command-line values override those loaded from the file.
            opts.setFromCmdLine(args);
        }

	String host = opts.getProperty("host", "localhost");
	int port = opts.getIntProperty("port", 5470);
	PubSubClient client = new PubSubClient(host, port, opts);
	new ScribeReceiver().run(client, opts);
    }
}
