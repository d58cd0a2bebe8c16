/*
 * Reads output and script directories and an SNMP community from options, with defaults for both
 * directories; run, handleQuery and main have empty bodies, and handleQuery returns null.
 */
package campus.snmp;

import serp.util.Options;

import solar.api.Request;
import solar.service.dan.Source;

public class SnmpSource
	extends Source
{
	// output and script directory
	protected String _outputPath;
	protected String _scriptPath;

	// community
	protected String _community;

	public void run()
		throws Exception
	{
	}

	public Object handleQuery(Request query)
		throws Exception
	{
		return null;
	}

	public static void main(String[] args)
		throws Exception
	{
	}

	public SnmpSource(Options opts)
	{
		_outputPath = opts.getProperty("output_path", "/tmp/snmp");
		_scriptPath = opts.getProperty("script_path", "/u/jdoe/work/solar/script");

		_community = opts.getProperty("community");
		// Without a community option the constructor throws, so no instance exists without one.
		if(_community == null)
			throw new NullPointerException("Community value is not specified.");
	}
}
