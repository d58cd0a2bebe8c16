package solar.service.pack.proto;

/*
 * Event buffer manager interface for output protocol.
 */

interface OutputBufferManager
{
    /**
     * Get an event from buffer.
     */
    public BufferedEvent getEvent() throws InterruptedException;

    /**
     * Suspend a subscriber.
     */
    public void suspendSubscriber(Object subkey);

    /**
     * Resume a subscriber.
     */
    public void resumeSubscriber(Object subkey);
}
