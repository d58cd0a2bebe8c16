/*
 * Wires configured triggers to published events. The constructor parses the trigger XML file named
 * by the "triggers" option (default sysnort.xml) and builds the Trigger objects. run then
 * initialises the solar services and, for each trigger, attaches a TriggerHandler under a fresh id
 * and subscribes it to the publisher id with that trigger's pack policy. main sets the log level
 * and merges an optional properties file into the options before building and running the app.
 */
package campus.sysnort;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import serp.util.Options;

import solar.api.Id;
import solar.service.ServiceManager;
import solar.service.SolarServices;
import solar.service.dispatch.DispatchService;
import solar.service.pack.PackService;
import solar.service.transport.SocketAddress;

public class SysnortApp
{
	private static Logger _log = Logger.getLogger("solar");

	protected Options _opts;
	protected XmlConfigParser _parser;
	protected SysnortConfig	 _config;
	protected List			_triggers;

	public void run()
		throws Exception
	{
		// init the solar services
		ServiceManager sm = SolarServices.getInstance();
		sm.init(_opts);

		// do any necessary init of service providers
		DispatchService  tpt  = (DispatchService) sm.getService(
			"dispatch");

		PackService pack = (PackService) sm.getService(
			"pack");

		String host = _opts.getProperty("host", "localhost");
		int    port = _opts.getIntProperty("port", 5460);
		Id pubid = new Id(_opts.getProperty("pubid", "SysnortSensor"));

		SocketAddress cltaddr = new SocketAddress(host, port);

		Iterator itr = _triggers.iterator();
		Trigger trigger;
		while (itr.hasNext()) {
			trigger = (Trigger) itr.next();

			// Each trigger gets its own subscriber id; pubid defaults to SysnortSensor, the id
			// that SysnortSensor publishes under.
			Id subid = Id.makeId("sysnort-");
			pack.attachSubscriber(subid, new TriggerHandler(trigger));
			pack.subscribe(pubid, subid, trigger.getPackPolicy());
		}
	}

	public static void main(String[] args)
		throws Exception
	{
		Options opts = new Options();
		opts.setFromCmdLine(args);
		
		boolean debug = opts.getBooleanProperty("debug", false);
		
		if (debug) {
			_log.setLevel(Level.DEBUG);
		} else {
			_log.setLevel(Level.INFO);
		}
		
		BasicConfigurator.configure();
		
		String cfg = opts.getProperty("cfg");

		if (cfg != null) {
			FileInputStream in = new FileInputStream(cfg);
			// Loaded before the constructor reads the triggers option, so this file can name the
			// trigger file.
			opts.load(in);
			in.close();
		}

		new SysnortApp(opts).run();
	}

	public SysnortApp(Options opts)
		throws Exception
	{
		_opts = opts;
		
		String tgfile = _opts.getProperty("triggers", "sysnort.xml");
		
		_parser = new XmlConfigParser();
		_config = _parser.parse(new File(tgfile));
		
		_triggers = _config.loadTriggers();
	}
}
