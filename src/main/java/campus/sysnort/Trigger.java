/*
 * Base for configured triggers: a subscriber calls checkCondition and, on true, passes
 * getActionObject to takeAction.
 */
package campus.sysnort;

import serp.util.Options;

import solar.api.Event;

public abstract class Trigger
{ 
	protected Object	_actionObject;
	protected String	_name;

	public void init(Options opts)
		throws Exception
	{
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}
	
	public String getPackPolicy()
	{
		return "<pack/>";
	}

	public abstract boolean checkCondition(Event evt)
		throws Exception;

	public final Object getActionObject()
	{
		Object ret = _actionObject;
		// The field is cleared on handover, so a second call returns null until a subclass sets it
		// again.
		_actionObject = null;

		return ret;
	}

	public abstract void takeAction(Object actionObject)
		throws Exception;
}
