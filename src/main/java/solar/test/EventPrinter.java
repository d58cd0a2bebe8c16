package solar.test;

import java.io.FileInputStream;

import serp.util.Options;

import solar.Client;
import solar.api.Event;
import solar.util.FileUtil;

/**
 * Application that subscribes to the clock
 * and simply prints out events.
 *
 */
public class EventPrinter
    extends solar.service.dan.Application {

    /*************************************************************
     * Implementation of solar.service.dan.Application:
     ************************************************************/

    /**
     * Simply print event.
     *
     * @param evt The event object.
     *
     */
    public void handleEvent(Event evt)
	throws Exception {
	System.out.println("Received: " + evt);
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
            opts.load(new FileInputStream(cfg));
            opts.setFromCmdLine(args);
        }

	String host = opts.getProperty("host",
				       "localhost");
	int port = opts.getIntProperty("port", 5470);
	Client client = new Client(host, port, opts);
	String subfile = opts.getProperty("subfile");
	// A subscription file takes precedence over "query". Its contents are subscribed from "root",
	// which defaults to "$root".
	if (subfile == null) {
	    // Defaults to ClockSource's default advertised name.
	    String query = opts.getProperty("query", "[source=clock]");
	    client.subscribe(query, new EventPrinter());
	} else {
	    String root = opts.getProperty("root", "$root");
	    String sub = FileUtil.getContent(subfile);
	    client.subscribe(sub, root, new EventPrinter());
	}
    }
}
