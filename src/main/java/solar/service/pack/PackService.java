package solar.service.pack;

import solar.api.Event;
import solar.api.Id;
import solar.service.Service;
import solar.service.pubsub.Publisher;
import solar.service.pubsub.Subscriber;

/**
 * A publish/subscribe service that buffers events per subscriber and, when
 * buffers grow, packs them with the subscriber's policy.
 */
public interface PackService extends Service {
    /**
     * Attach a local publisher under an id.
     *
     * @throws PackException if the id is attached already.
     */
    public void attachPublisher(Id pubId, Publisher publisher)
	throws PackException;

    /**
     * Detach the publisher of an id.
     */
    public void detachPublisher(Id pubId) throws PackException;

    /**
     * Attach a local subscriber under an id.
     *
     * @throws PackException if the id is attached already.
     */
    public void attachSubscriber(Id subId, Subscriber subscriber)
	throws PackException;

    /**
     * Detach the subscriber of an id.
     */
    public void detachSubscriber(Id subId) throws PackException;

    /**
     * Subscribe an attached subscriber to a publisher's events, packed with
     * the given policy.
     *
     * @throws PackException if the subscriber is not attached.
     */
    public void subscribe(Id pubId, Id subId, Object policy)
	throws PackException;

    /**
     * Publish an event of an attached publisher.
     *
     * @throws PackException if the publisher is not attached.
     */
    public void publish(Id pubId, Event evt) throws PackException;
}
