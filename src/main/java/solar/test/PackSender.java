/*
 * Publishes batches of generated events to pubid through a PackClient, attached first as that id's
 * publisher. Each batch has `batch` events (default 50) that share one tstamp. Each event carries
 * a counter that keeps rising across batches and a uniform random value from 0 to 1000. Batches go
 * out every interval ms (traffic=uni), or only during exponential on phases that alternate with
 * silent off phases (traffic=exp). Other traffic values throw.
 */
package solar.test;

import cern.jet.random.Exponential;
import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;

import edu.cornell.lassp.houle.RngPack.Ranlux;

import java.io.FileInputStream;

import serp.util.Options;

import solar.api.Event;
import solar.api.Id;
import solar.impl.EventFactory;
import solar.service.pack.client.PackClient;
import solar.service.pubsub.Publisher;

/**
 * Test Pack.
 *
 */
public class PackSender implements Publisher{

    protected Uniform _unigen = new Uniform(new MersenneTwister());
    protected int _batch;
    /**
     * Never reset, so counters keep rising across batches; PackReceiver derives losses from the
     * gaps.
     */
    protected int _counter;
    protected Id _pubId;
    protected PackClient _client;

    public void run(PackClient client, Options opts)
	throws Exception {
	Id pubId = new Id(opts.getProperty("pubid", "pack-pub"));
	_pubId = pubId;
	_client = client;
	_client.attachPublisher(pubId, this);
	_batch = opts.getIntProperty("batch", 50);
	String tra = opts.getProperty("traffic", "uni");
	int interval = opts.getIntProperty("interval", 3000);
	
	if (tra.equals("uni")) {
	    goUniform(interval);
	} else if (tra.equals("exp")) {
	    double lambda = opts.getDoubleProperty("lambda", 0.1);
	    goExponential(lambda, interval);
	} else {
	    throw new Exception("Unsupported traffic type: " + tra);
	}
    }

    private final void goUniform(int interval)
	throws Exception {
	int cnt = 0;

	while(true) {
	    long start = System.currentTimeMillis();
	    
	    publish(start);

	    // The batch's send time is taken from the interval, and a batch that runs longer than the
	    // interval is followed at once.
	    long sleep = interval - (System.currentTimeMillis() - start);
	    if (sleep > 0)
		Thread.sleep(sleep);
	}
    }

    private final void goExponential(double lambda, int interval)
	throws Exception {
	Exponential exp = new Exponential(lambda, new Ranlux());
	int cnt = 0;
	long fliptime;
	boolean on = true;

	while (true) {
	    fliptime = getNextInterval(exp);
	    // Prints the length of each phase in ms.
	    System.out.println(fliptime);

	    if (on) {
		long flipstart = System.currentTimeMillis();
		// Batches are sent only while the on phase lasts; a zero-length phase sends none.
		while (System.currentTimeMillis() - flipstart < fliptime) {
		    long start = System.currentTimeMillis();
		    publish(start);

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

    private final void publish(long timestamp)
	throws Exception {
	for (int i = 0; i < _batch; i++) {
	    // Produces text such as [tstamp=<start millis>, counter=7, value=412].
	    Event evt =
		EventFactory.getPlainEvent("[tstamp=" + 
					   Long.toString(timestamp)+
					   ", counter=" +
					   Integer.toString(_counter++) + 
					   ", value=" +
					   Integer.toString(_unigen.nextIntFromTo(0, 1000)) + 
					   "]");
	    _client.publish(_pubId, evt);
	}
    }

    private final long getNextInterval(Exponential exp) {
	// Truncates the draw to whole seconds first, so 0.9 gives 0 ms and 3.4 gives 3000 ms.
	return ((long)exp.nextDouble())*1000;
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
	PackClient client = new PackClient(host, port, opts);
	new PackSender().run(client, opts);
    }
}
