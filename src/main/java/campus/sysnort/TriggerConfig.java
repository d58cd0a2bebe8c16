/*
 * Holds one trigger's settings as read from the XML file: its name, class name, codebase and
 * name/value arguments. getArguments wraps the properties in a new Options on each call.
 */
package campus.sysnort;

import java.util.Properties;

import serp.util.Options;

class TriggerConfig
{
	protected String _name;
	protected String _classname;
	protected String _codebase;
	protected Properties  _arguments;

	public void setName(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public void setClassname(String classname)
	{
		_classname = classname;
	}

	public String getClassname()
	{
		return _classname;
	}

	public void setCodebase(String codebase)
	{
		_codebase = codebase;
	}

	public String getCodebase()
	{
		return _codebase;
	}

	public void addArgument(String name, String value)
	{
		// A repeated argument name keeps the last value.
		_arguments.setProperty(name, value);
	}

	public Options getArguments()
	{
		return new Options(_arguments);
	}

	public TriggerConfig()
	{
		_arguments = new Properties();
	}
}
