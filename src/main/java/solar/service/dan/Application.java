package solar.service.dan;

import solar.api.Event;
import solar.service.pubsub.Subscriber;

/**
 * An application: it takes the events of what it subscribed to through a
 * solar.Client, a source's name or the root of an operator graph.
 */
public abstract class Application implements Subscriber {
    /**
     * Handle an event of the subscription.
     */
    public abstract void handleEvent(Event evt) throws Exception;
}
