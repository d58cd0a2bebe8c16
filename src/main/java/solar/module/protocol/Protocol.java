package solar.module.protocol;

/**
 * A protocol that buffers events and hands them out to its sender.
 */
public interface Protocol {
    /**
     * Get the next event to send, waiting until there is one.
     */
    public Object getEvent() throws InterruptedException;
}
