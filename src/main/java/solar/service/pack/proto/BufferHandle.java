package solar.service.pack.proto;

import solar.api.Event;
import solar.api.Id;
import solar.module.protocol.Buffer;
import solar.module.protocol.BufferFullException;

/**
 * The buffered events of one publisher for one subscriber key.
 */
interface BufferHandle
{
    /**
     * The number of events to send; zero while suspended.
     */
    public int size();

    /**
     * The subscriber key.
     */
    public Object getSubKey();

    /**
     * Whether the id is a subscriber of this handle.
     */
    public boolean hasSubscriber(Id subId);

    /**
     * Add a subscriber with its policy, optionally with events to start with.
     */
    public void addSubscriber(Id subId, Object policy, Buffer buffer);

    /**
     * Remove a subscriber, giving back its outstanding events.
     */
    public Buffer removeSubscriber(Id subId);

    /**
     * Put an event.
     */
    public void putEvent(Id pubId, Id subId, Event evt)
	throws BufferFullException;

    /**
     * Put the events of a buffer.
     */
    public void putEvents(Id pubId, Id subId, Buffer buffer)
	throws BufferFullException;

    /**
     * Take the next event to send.
     */
    public BufferedEvent getBufferedEvent();

    /**
     * Pack the outstanding events with the subscribers' policies.
     */
    public void pack();

    /**
     * Stop handing out events.
     */
    public void suspend();

    /**
     * Hand out events again.
     */
    public void resume();
}
