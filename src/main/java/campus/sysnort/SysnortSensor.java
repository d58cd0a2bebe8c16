/*
 * Publishes parsed syslog records as events under the id SysnortSensor. The constructor
 * initialises the solar services and keeps the pack service. run attaches this object as the
 * publisher, then either reads tab-separated records from stdin until end of input or, when the
 * tracer option is set, hands control to a LogTracer that reports back through this observer. Each
 * record becomes an event with the same eleven attribute names that SyslogSource uses, is printed,
 * and is published.
 */
package campus.sysnort;

import campus.LogTracer;
import campus.syslog.SyslogConstants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import serp.util.Options;

import solar.api.Attribute;
import solar.api.Event;
import solar.api.Id;
import solar.impl.EventFactory;
import solar.service.ServiceManager;
import solar.service.SolarServices;
import solar.service.dispatch.DispatchService;
import solar.service.pack.PackService;
import solar.service.pubsub.Publisher;

public class SysnortSensor implements Publisher, LogTracer.TracerObserver,
	SyslogConstants
{
	private static Logger _log = Logger.getLogger("solar");

	protected Options 	_opts;
	/**
	 * Read from the tracer option; true replaces stdin reading with a LogTracer.
	 */
	protected boolean 	_tracer;
	protected PackService 	_pack;

	public void run()
		throws Exception
	{

		// Attached first, so it is in place before the first handleMessage publishes under the
		// same id.
		_pack.attachPublisher(new Id("SysnortSensor"), this);
		if (!_tracer) {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(System.in), 1);

			String line = in.readLine();
			while (line != null) {
				handleMessage(line);
				line = in.readLine();
			}
			// Returns at end of input; the tracer path below runs only when tracer is set.
			return;
		}
	
		LogTracer tracer = new LogTracer(_opts);
		tracer.setObserver(this);
		tracer.run();
	}

	public void handleMessage(String msg)
		throws Exception
	{
		// Expects the eleven fields in SyslogParser's order; a shorter record is printed on
		// stderr and skipped.
		String[] fields = msg.split("\t");
		if (fields.length < 11) {
			System.err.println("Record of fewer than eleven fields skipped {" + msg + "}");
			return;
		}
		
		List attr = new Vector();
		int idx = 0;

		attr.add(new Attribute("timestamp", fields[idx++]));
		attr.add(new Attribute("year",      fields[idx++]));
		attr.add(new Attribute("month",     fields[idx++]));
		attr.add(new Attribute("day",       fields[idx++]));
		attr.add(new Attribute("time",      fields[idx++]));
		attr.add(new Attribute("msgtype",   fields[idx++]));
		attr.add(new Attribute("apname",    fields[idx++]));
		attr.add(new Attribute("clienthost",fields[idx++]));
		attr.add(new Attribute("clientmac", fields[idx++]));
		attr.add(new Attribute("action",    fields[idx++]));
		attr.add(new Attribute("note",      fields[idx++]));
		
		Event evt = EventFactory.getPlainEvent(attr);
		System.out.println(evt);
		_pack.publish(new Id("SysnortSensor"), evt);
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
		
		// An optional properties file named by cfg is merged into the command-line options before
		// the constructor reads tracer.
		String cfg = opts.getProperty("cfg");

		if (cfg != null) {
			FileInputStream in = new FileInputStream(cfg);
			opts.load(in);
			in.close();
		}

		new SysnortSensor(opts).run();
	}

	public SysnortSensor(Options opts)
		throws Exception
	{
		_opts = opts;
		_tracer = opts.getBooleanProperty("tracer", false);
		
		// init the solar services
		ServiceManager sm = SolarServices.getInstance();
		sm.init(_opts);

		// do any necessary init of service providers
		DispatchService  tpt  = (DispatchService) sm.getService(
			"dispatch");

		_pack  = (PackService) sm.getService(
			"pack");
	}
}
