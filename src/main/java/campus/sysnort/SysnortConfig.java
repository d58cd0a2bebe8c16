/*
 * Keeps trigger settings by name and turns them into live triggers: loadTriggers loads each
 * configured class from its codebase, initialises it with its arguments and names it. A second put
 * under the same name replaces the first, and the list order follows the hashtable, not the file.
 */
package campus.sysnort;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import solar.util.NetUtil;

class SysnortConfig
{
	protected Hashtable _config = new Hashtable();

	public TriggerConfig getTrigger(String name)
	{
		return (TriggerConfig) _config.get(name);
	}

	public void putTrigger(String name, TriggerConfig trigger)
	{
		_config.put(name, trigger);
	}

	public List loadTriggers()
		throws Exception
	{
		List ret = new Vector();

		Iterator itr = _config.keySet().iterator();
		String   name;
		TriggerConfig tc;
		Trigger		  trigger;
		while (itr.hasNext()) {
			name = (String) itr.next();

			tc = getTrigger(name);
			trigger = (Trigger) NetUtil.loadObject(tc.getCodebase(), 
				tc.getClassname());

			trigger.init(tc.getArguments());
			trigger.setName(tc.getName());

			ret.add(trigger);
		}

		return ret;
	}

	public SysnortConfig()
	{
	}
}
