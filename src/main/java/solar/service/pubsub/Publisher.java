package solar.service.pubsub;

/**
 * A source of events attached to a publish/subscribe service under an id.
 */
public interface Publisher {
}
