package solar;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import serp.util.Options;

import solar.api.Id;
import solar.service.dan.Application;
import solar.service.dan.Operator;
import solar.service.dan.Source;
import solar.service.dan.SubscriptionParser;
import solar.service.pubsub.Subscriber;
import solar.service.pubsub.client.PubSubClient;

/**
 * A client of the pack service of the Planet at host:port for sources,
 * operators and applications. A source is advertised under a name, which
 * is its publisher id; an application subscribes to such a name, or to a
 * subscription (see solar.service.dan.SubscriptionParser), a graph of
 * operators fed by names. The options are those of PubSubClient.
 */
public class Client {
    protected static Logger _log = Logger.getLogger(Client.class);

    protected PubSubClient _client;

    /**
     * Advertise a source under a name and run it.
     */
    public void advertise(String name, Source source) throws Exception {
	advertise(name, null, source);
    }

    /**
     * Advertise a source under a name, its publisher id, and run it in this
     * thread: what it publishes goes to the subscribers of the name.
     *
     * @param obj not used: the pack service keeps only the name.
     */
    public void advertise(String name, Object obj, Source source)
	throws Exception {
	// The name itself is the publisher id, so sources advertised under one name share it.
	Id pubId = new Id(name);
	_client.addPublisher(pubId, source);
	// The source is registered as a publisher before it is attached and run, so it publishes under
	// an id the client knows.
	source.attach(_client, pubId);
	_log.debug("advertised " + name);
	// This runs in the calling thread, so advertise returns only when run returns.
	source.run();
    }

    /**
     * Hand the events published under the query, a source's name, to the
     * application.
     */
    public void subscribe(String query, Application app) throws Exception {
	// The query is taken as a name, not parsed.
	subscribe(new Id(query), app);
    }

    /**
     * Hand the events of the subscription's root operator to the
     * application, its operators fed by the sources they name.
     *
     * @param spec the subscription's XML text.
     * @param root the name of the root operator.
     */
    public void subscribe(String spec, String root, Application app)
	throws Exception {
	SubscriptionParser parser = SubscriptionParser.parse(spec, root);
	// The application becomes a sink of the root before any source is subscribed, so the first
	// events reaching the root already have a sink.
	parser.getRoot().addSink(app);
	Hashtable sources = parser.getSources();
	Enumeration names = sources.keys();
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    Vector ops = (Vector)sources.get(name);
	    for (int i = 0; i < ops.size(); i++) {
		// A name that feeds several operators is subscribed once per operator, each under its own
		// subscriber id.
		subscribe(new Id(name), (Operator)ops.get(i));
	    }
	}
    }

    /**
     * Attach the subscriber under a new id and subscribe it to a publisher.
     */
    private final void subscribe(Id pubId, Subscriber sub) throws Exception {
	// The id is unique only within this process: the prefix, then the time, then a counter.
	Id subId = Id.makeId("client-sub-");
	_client.addSubscriber(subId, sub);
	_client.subscribe(pubId, subId, null);
	_log.debug(subId + " subscribed to " + pubId);
    }

    /**
     * A client of the Planet at host:port.
     */
    public Client(String host, int port) throws Exception {
	// This uses default options.
	this(host, port, new Options());
    }

    /**
     * A client of the Planet at host:port, with PubSubClient's options.
     */
    public Client(String host, int port, Options opts) throws Exception {
	_client = new PubSubClient(host, port, opts);
    }
}
