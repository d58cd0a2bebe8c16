package solar.service.dan;

import solar.api.Event;
import solar.api.Id;
import solar.api.Request;
import solar.service.pubsub.Publisher;
import solar.service.pubsub.client.PubSubClient;

/**
 * A source of events. A solar.Client advertises it under a name, the id of
 * a publisher of the pack service, and then runs it; what it publishes goes
 * to the subscribers of that name.
 */
public abstract class Source implements Publisher {
    /** The client this source is advertised through. */
    protected PubSubClient _client;
    /** The publisher id it is advertised under. */
    protected Id _id;

    /**
     * Produce the source's events; called once it is advertised.
     */
    public abstract void run() throws Exception;

    /**
     * Answer a query about this source.
     */
    public abstract Object handleQuery(Request query) throws Exception;

    /**
     * Send an event to the subscribers of this source's name.
     */
    public void publish(Event evt) throws Exception {
	// Until attach has been called, _client is null, so publish fails.
	_client.publish(_id, evt);
    }

    /**
     * Publish through the client under the publisher id from now on.
     */
    public void attach(PubSubClient client, Id id) {
	// Both fields must be set before run, because every publish uses them.
	_client = client;
	_id = id;
    }
}
