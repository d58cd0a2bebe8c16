package solar.service.pubsub;

import solar.api.Event;

/**
 * A receiver of events attached to a publish/subscribe service under an id.
 */
public interface Subscriber {
    /**
     * Handle an event of a publisher this subscriber subscribed to.
     */
    public void handleEvent(Event evt) throws Exception;
}
