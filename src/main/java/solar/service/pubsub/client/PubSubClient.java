package solar.service.pubsub.client;

import serp.util.Options;

import solar.api.Id;
import solar.service.pack.PackException;
import solar.service.pack.client.PackClient;
import solar.service.pubsub.Publisher;
import solar.service.pubsub.Subscriber;

/**
 * The client of a Planet's publish/subscribe service: the pack service,
 * through a {@link PackClient}, under the publish/subscribe names.
 */
public class PubSubClient extends PackClient {
    /**
     * Add a publisher of this client under an id.
     */
    public void addPublisher(Id pubId, Publisher publisher)
	throws PackException {
	// A rename of attachPublisher, so failures come as PackException from PackClient.
	attachPublisher(pubId, publisher);
    }

    /**
     * Add a subscriber of this client under an id.
     */
    public void addSubscriber(Id subId, Subscriber subscriber)
	throws PackException {
	// A rename of attachSubscriber; errors are the same PackException.
	attachSubscriber(subId, subscriber);
    }

    /**
     * A client of the publish/subscribe service of the Planet at host:port.
     */
    public PubSubClient(String host, int port, Options opts) throws Exception {
	super(host, port, opts);
    }
}
