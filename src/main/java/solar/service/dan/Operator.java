package solar.service.dan;

import java.util.Vector;

import serp.util.Options;

import solar.api.Event;
import solar.api.Request;
import solar.service.pubsub.Subscriber;

/**
 * An operator of a subscription's graph (see SubscriptionParser): it takes
 * the events of what feeds it, sources or other operators, in handleEvent
 * and publishes its own to the operators it feeds and, at the root, to the
 * application.
 */
public abstract class Operator implements Subscriber {
    /** The Subscribers this operator feeds. */
    protected Vector _sinks = new Vector();

    /**
     * Take the operator's arguments.
     */
    public abstract void init(Options opts);

    /**
     * Handle an event of what feeds this operator.
     */
    public abstract void handleEvent(Event evt) throws Exception;

    /**
     * Answer a query about this operator.
     */
    public abstract Object handleQuery(Request query) throws Exception;

    /**
     * Hand an event to everything this operator feeds.
     */
    public void publish(Event evt) throws Exception {
	// Sinks get the event in the order they were added, on the caller's thread. An exception from
	// one sink stops the event reaching the sinks after it.
	for (int i = 0; i < _sinks.size(); i++) {
	    ((Subscriber)_sinks.get(i)).handleEvent(evt);
	}
    }

    /**
     * Feed a subscriber, an operator or an application, with this
     * operator's events.
     */
    public void addSink(Subscriber sink) {
	// A sink added twice is called twice for each event.
	_sinks.add(sink);
    }
}
