/*
 * Feeds each received event to one trigger and takes its action only when the trigger's condition
 * holds.
 */
package campus.sysnort;

import solar.api.Event;
import solar.service.pubsub.Subscriber;

public class TriggerHandler implements Subscriber
{
	protected Trigger 	_trigger;

	public void handleEvent(Event evt)
		throws Exception
	{
		if (_trigger.checkCondition(evt)) {
			_trigger.takeAction(_trigger.getActionObject());
		}
	}

	public TriggerHandler(Trigger trigger)
	{
		_trigger = trigger;
	}
}
