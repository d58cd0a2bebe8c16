/*
 * Subscribes a Profiler under subid to publisher pubid through a PackClient. The policy applies
 * the same RANDOM filter, with percent 5, at the cool, warm and hot levels. The Profiler reads the
 * tstamp and counter values that PackSender puts in its events. It either prints each event's
 * latency or, in summary mode, prints a line after every 100 events.
 */
package solar.test;

import java.io.FileInputStream;

import serp.util.Options;

import solar.api.Event;
import solar.api.Id;
import solar.service.pack.PackPolicy;
import solar.service.pack.client.PackClient;
import solar.service.pack.lang.FilterConfig;
import solar.service.pubsub.Subscriber;

/**
 * Test Packs.
 *
 */
public class PackReceiver {

    class Profiler implements Subscriber {
	/**
	 * Stays -1 until the first event, then holds that event's counter as the start of the span.
	 */
	int _scount = -1;

	int _tcount = 0;
	/**
	 * The compound assignment narrows each long latency into this int total.
	 */
	int _tlatency = 0;

	boolean _summary = true;

	public void handleEvent(Event evt)
	    throws Exception {
	    long tstamp =
		Long.parseLong((String)evt.getValue("tstamp"));
	    long latency = (System.currentTimeMillis() - tstamp);
	    int counter =
		Integer.parseInt((String)evt.getValue("counter"));

	    if (_summary) {
		if (_scount == -1) {
		    _scount = counter;
		}
		_tcount++;
		_tlatency += latency;
		
		if (_tcount % 100 == 0) {
		    // If the first counter was 0, the current one is 1999 and 100 events arrived, then
		    // total is 2000: 1900 are lost, the loss rate is 0.95, and the average latency is the
		    // sum divided by 100.
		    int total = counter - _scount + 1;
		    double lossrate = (total - _tcount)/(total*1.0);

		    // lost count, loss rate, average latency
		    System.out.println((total - _tcount) + " " +
				       lossrate + " " +
				       _tlatency/(_tcount*1.0));
		}
	    } else {
		System.out.println("counter " + counter + " latency " + latency);
	    }
	}

	public Profiler(boolean summary) {
	    _summary = summary;
	}
    }

    public void run(PackClient client, Options opts)
	throws Exception {
	boolean summary = opts.getBooleanProperty("summary", true);
	Profiler profiler = new Profiler(summary);
	Id pubid = new Id(opts.getProperty("pubid", "pack-pub"));
	Id subid = new Id(opts.getProperty("subid", "pack-sub"));
	client.attachSubscriber(subid, profiler);
	client.subscribe(pubid, subid, getPolicy());
    }

    private final PackPolicy getPolicy() {
	FilterConfig fc = new FilterConfig();
	fc.setName("RANDOM");
	fc.addArgument("percent", "5");
	
	PackPolicy policy = new PackPolicy();
	policy.setCoolFilter(fc);
	policy.setWarmFilter(fc);
	policy.setHotFilter(fc);
	return policy;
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
            // Reparsing the command line gives its values priority over the file.
            opts.setFromCmdLine(args);
        }

	String host = opts.getProperty("host", "localhost");
	int port = opts.getIntProperty("port", 5470);
	PackClient client = new PackClient(host, port, opts);
	new PackReceiver().run(client, opts);
    }
}
