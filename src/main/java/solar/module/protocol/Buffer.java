package solar.module.protocol;

import java.util.List;
import java.util.Vector;

import solar.api.Event;

/**
 * A first-in first-out buffer of events.
 */
public class Buffer {
    /**
     * The events, oldest first.
     */
    protected List _events = new Vector();

    /**
     * Put an event at the tail.
     */
    public void put(Event evt) throws BufferFullException {
	// The buffer has no bound: this class never throws the declared BufferFullException.
	_events.add(evt);
    }

    /**
     * Put a list of events at the tail, in their order.
     */
    public void putAll(List events) {
	_events.addAll(events);
    }

    /**
     * A copy of the list of events held, oldest first; the buffer keeps them.
     */
    public List getAll() {
	return new Vector(_events);
    }

    /**
     * Take the event at the head, or null if the buffer is empty.
     */
    public Event get() {
	if (_events.size() == 0) {
	    return null;
	}
	// Removing the head shifts the rest, so each get takes time in proportion to the number of
	// events held.
	return (Event)_events.remove(0);
    }

    /**
     * The number of events held.
     */
    public int size() {
	return _events.size();
    }

    /**
     * Drop every event.
     */
    public void clear() {
	_events.clear();
    }
}
