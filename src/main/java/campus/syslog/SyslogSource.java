/*
 * Turns the tab-separated records printed by SyslogParser back into events: each stdin line is
 * split into eleven named fields and wrapped as a plain event, which is printed in standalone mode
 * or handed to publish otherwise. main reads the options, then either runs the loop at once or
 * advertises the source under a fixed name to a client at the configured host and port.
 */
package campus.syslog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

import serp.util.Options;

import solar.Client;
import solar.api.Attribute;
import solar.api.Event;
import solar.api.Request;
import solar.impl.EventFactory;
import solar.service.dan.Source;

public class SyslogSource extends Source implements SyslogConstants
{
	/**
	 * Set once in the constructor; it chooses printing over publishing for every record.
	 */
	private boolean _standalone;

	public Object handleQuery(Request query)
		throws Exception
	{
		// Queries are not answered; every request gets null.
		return null;
	}

	public void run()
		throws Exception
	{
		// The one-character buffer keeps stdin from being read far ahead of the current line.
		BufferedReader in = new BufferedReader(
			new InputStreamReader(System.in), 1);

		Event evt;
		String line = in.readLine();
		while (line != null) {
			// A record of fewer than eleven fields makes a field index throw; the catch below
			// prints the line and trace, then reading goes on with the next line.
			String[] fields = line.split("\t");
			try {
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
				
				evt = EventFactory.getPlainEvent(attr);
				if (_standalone) {
					System.out.println(evt);
					System.out.flush();
				} else {
					publish(evt);
				}
			} catch (Exception ex) {
				System.err.println(line);
				ex.printStackTrace();
			}
			line = in.readLine();
		}
	}


	public static void main(String[] args)
		throws Exception
	{
		Options opts = new Options();
		opts.setFromCmdLine(args);

		boolean standalone = opts.getBooleanProperty("standalone", false);

		SyslogSource src = new SyslogSource(standalone);

		if (standalone) {
			src.run();
		} else {
			String host = opts.getProperty("host", "solar-server.example");
			int    port = opts.getIntProperty("port", 5470);

			String name = "[source=syslog, wlan=campus]";

			Client client = new Client(host, port);
			client.advertise(name, src);
		}
	}

	public SyslogSource(boolean standalone)
	{
		_standalone = standalone;
	}
}
