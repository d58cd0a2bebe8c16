package solar.service.pack.proto;

import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import solar.api.Address;
import solar.api.Event;
import solar.api.Id;
import solar.module.protocol.Buffer;
import solar.module.protocol.BufferFullException;

/**
 * An event buffer handle for multiple subscribers.  Events are kept in a 
 * shared buffer and, when packing or when addressed to a single subscriber, 
 * in private per-subscriber buffers.
 * 
 * This special buffer handle spends extra time in demultiplexing events for 
 * individual subscribers.
 * 
 */
class GroupBufferHandle implements BufferHandle
{
    protected Uniform _unigen;
    /**
     * Event buffers.
     */
    protected Object _plock = new Object();
    /**
     * Keyed by subscriber ID; each value is a SingleBufferHandle created lazily on the first
     * private event or the first pack.
     */
    protected Hashtable _privateBuffers;
    protected Buffer _sharedBuffer;

    /**
     * Total outstanding events across the shared buffer and all private buffers, kept in step by
     * every put, get and pack.
     */
    protected int _size;
    protected boolean _suspended;
    protected int _suspendLimit;

    /**
     * Publisher ID.
     */
    protected Id _pubId;
    /**
     * Subscriber key, remote address from which messages for these 
     * subscribers are sent.
     */
    protected Object _subkey;
    /**
     * Buffer policy.
     */
    protected Hashtable _policy;
    
    /**
     * Get the size of the buffers.
     */
    public int size() {
	// While suspended the handle reports zero so no sender picks it, though events are still
	// counted in _size.
	synchronized(_sharedBuffer) {
	    if (_suspended) {
		return 0;
	    }
	    return _size;
	}
    }
    
    /**
     * Get the publisher ID for all multiple subscribers.
     *
     * @return The publisher ID.
     */
    public Id getPubId() {
	return _pubId;
    }
 
    /**
     * Get the subscriber key for all multiple subscribers, in this case, 
     * the remote address from which messages for these subscribers will 
     * be sent out.
     *
     * @return The remote address for the subscribers.
     */
    public Object getSubKey() {
	return _subkey;
    }

    /**
     * Get whether the specified ID is a subscriber.
     *
     * param subId The subscriber ID.
     */
    public boolean hasSubscriber(Id subId) {
	synchronized(_sharedBuffer) {
	    return (_policy.get(subId) != null);
	}
    }

    /**
     * Add a subscriber.
     * 
     * @param subId The subscriber ID.
     * @param policy The packing policy.
     * @param buffer The buffer to start with.
     */
    public void addSubscriber(Id subId, Object policy, Buffer buffer) {
	synchronized(_sharedBuffer) {
	    // A starting buffer is only accepted while this handle holds no events at all, so its
	    // events become the shared buffer unchanged.
	    if ((buffer != null) && (buffer.size() > 0)) {
		// transfer events
		if ((_sharedBuffer.size() != 0) || 
		    (_privateBuffers.size() > 0)) 
		{
		    throw new IllegalStateException("Illegal state for buffer "+
						    "transfer");
		}
		_sharedBuffer.putAll(buffer.getAll());
		_size = buffer.size();
	    }
	    _policy.put(subId, policy);
	}
    }
    
    /**
     * Remove a subscriber.
     * 
     * @param subId The subscriber ID.
     * @return The buffer containing ousstanding events for the subscriber.
     */
    public Buffer removeSubscriber(Id subId) {
	if (!hasSubscriber(subId)) {
	    return null;
	}
	Buffer ret = null;
	// The private buffer's events are subtracted first, then the shared events are copied into the
	// returned buffer but left in place for the remaining subscribers.
	synchronized(_sharedBuffer) {
	    BufferHandle handle = (BufferHandle)_privateBuffers.get(subId);
	    if (handle != null) {
		_size -= handle.size();
		ret = handle.removeSubscriber(subId);
	    }
	    ret = (ret == null)? new Buffer(): ret;
	    ret.putAll(_sharedBuffer.getAll());
	    _policy.remove(subId);
	    // When the last subscriber leaves, the shared events have no one left to go to and are
	    // dropped.
	    if (_policy.size() == 0) {
		// clear buffer
		_size = 0;
		_sharedBuffer.clear();
	    }
	}
	return ret;
    }
    
    /**
     * Put an event into the buffer.
     */
    public void putEvent(Id pubId, Id subId, Event evt) 
	throws BufferFullException 
    {
	synchronized(_sharedBuffer) {
	    // An event addressed to the publisher itself, or with no subscriber, goes to the shared
	    // buffer for everyone.
	    if ((subId != null) && !subId.equals(pubId)) {
		if (!hasSubscriber(subId)) {
		    throw new IllegalArgumentException("Invalid subscriber ID "+
						       subId);
		}
		putSubEvent(subId, evt);
	    } else {
		_sharedBuffer.put(evt);
		// pack when suspended and over the limit
		if (isSuspended() &&
		    (_sharedBuffer.size() > _suspendLimit)) 
		{
		    pack();
		}
	    }
	    _size++;
	}
    }
    
    /**
     * Put a group of events into the buffer.
     */
    public void putEvents(Id pubId, Id subId, Buffer buffer) 
	throws BufferFullException 
    {
	synchronized(_sharedBuffer) {
	    if ((subId != null) && !subId.equals(pubId)) {
		if (!hasSubscriber(subId)) {
		    throw new IllegalArgumentException("Invalid subscriber "+
						       "ID "+subId);
		}
		putSubEvents(subId, buffer);
	    } else {
		_sharedBuffer.putAll(buffer.getAll());
		if (isSuspended() &&
		    (_sharedBuffer.size() > _suspendLimit)) 
		{
		    pack();
		}
	    }
	    _size += buffer.size();
	}
    }
    
    /**
     * Get the next event to send for this subscriber IDs.
     */
    public BufferedEvent getBufferedEvent() {
	// Private buffers are served before the shared buffer, choosing uniformly at random among
	// those that are not empty, so no subscriber is starved.
	List ret = new Vector();
	BufferedEvent bufevt;
	synchronized(_sharedBuffer) {
	    if (_privateBuffers.size() > 0) {
		BufferHandle handle = null;
		for(Iterator itr = _privateBuffers.values().iterator();
		    itr.hasNext(); ) 
		{
		    handle = (BufferHandle)itr.next();
		    if (handle.size() > 0) {
			ret.add(handle);
		    }
		}
		if (ret.size() > 0) {
		    handle = (BufferHandle)
			ret.get(_unigen.nextIntFromTo(0,ret.size()-1));
		    bufevt = new BufferedEvent(_pubId, 
					       (Address)_subkey, 
					       handle.getBufferedEvent().
					       getEvent());
		    // Once the last non-empty private buffer is drained, all private handles are discarded
		    // so later events go back to the shared buffer.
		    if ((handle.size() == 0) && (ret.size() == 1)) {
			_privateBuffers.clear();
		    }
		    synchronized(_sharedBuffer) {
			// Re-entering the monitor already held is harmless, as Java locks are reentrant.
			_size--;
		    }
		    return bufevt;
		}
	    }
	    bufevt = new BufferedEvent(_pubId, 
				       (Address)_subkey, 
				       _sharedBuffer.get());
	    _size--;
	}
	return bufevt;
    }
    
    /**
     * Pack outstanding events for this subscriber.
     */
    public void pack() {
	BufferHandle handle;
	synchronized(_sharedBuffer) {
	    // Every subscriber gets its own copy of the shared events; the net change of each private
	    // buffer is added and the shared count is subtracted once at the end. For example, with 10
	    // shared events and two subscribers packing down to 4 and 6, _size goes 10, 14, 20, then
	    // 10.
	    int oldsize = _size;
	    try {
		if (_policy.size() > 0) {
		    Id subId;
		    for(Iterator itr = _policy.keySet().iterator(); 
			itr.hasNext();) 
		    {
			subId = (Id)itr.next();
			handle = (BufferHandle)_privateBuffers.get(subId);
			if (handle == null) {
			    // create handle for subscriber
			    handle = 
				new SingleBufferHandle(_pubId,
						       subId,
						       _suspendLimit);
			    handle.addSubscriber(subId,
						 _policy.get(subId),
						 null);
			    _privateBuffers.put(subId, handle);
			}
			// put oustanding events
			int osize = handle.size();
			handle.putEvents(_pubId, subId, _sharedBuffer);
			handle.pack();
			int nsize = handle.size();
			_size += (nsize - osize);
		    }
		}
	    } catch(Exception ex) {
		ex.printStackTrace();
	    }
	    // update size  and clear buffers
	    _size -= _sharedBuffer.size();
	    _sharedBuffer.clear();
	}
    }
    
    /**
     * Suspend the protocol.
     */
    public void suspend() {
	synchronized(_sharedBuffer) {
	    _suspended = true;
	    // _plock is always taken inside the _sharedBuffer lock, so this order must be kept to
	    // avoid deadlock.
	    synchronized(_plock) {
		if (_privateBuffers.size() > 0) {
		    BufferHandle handle;
		    for(Iterator itr = _privateBuffers.values().iterator();
			itr.hasNext();) 
		    {
			handle = (BufferHandle)itr.next();
			handle.suspend();
		    }
		}
	    }
	}
    }
    
    /**
     * Resume the protocol.
     */
    public void resume() {
	synchronized(_sharedBuffer) {
	    _suspended = false;
	    synchronized(_plock) {
		if (_privateBuffers.size() > 0) {
		    BufferHandle handle;
		    for(Iterator itr = _privateBuffers.values().iterator(); 
			itr.hasNext();) 
		    {
			handle = (BufferHandle)itr.next();
			handle.resume();
		    }
		}
	    }
	}
    }
    
    /**
     * Gets whether the protocol is suspended.
     */
    public boolean isSuspended() {
	synchronized(_sharedBuffer) {
	    return _suspended;
	}
    }
    
    /**
     * Get a short description of this buffer handle.
     */
    public String toString() {
	return _pubId.toString()+" -> "+_subkey.toString()+
	    " ["+size()+"]\n";
    }

    /**
     * Put an event into a individual subscriber's buffer.
     */
    private final void putSubEvent(Id subId, Event evt) 
	throws BufferFullException 
    {
	synchronized(_sharedBuffer) {
	    BufferHandle handle = (BufferHandle)_privateBuffers.get(subId);
	    if (handle == null) {
		// create handle for subscriber
		handle = 
		    new SingleBufferHandle(_pubId, subId,
					   _suspendLimit);
		handle.addSubscriber(subId, _policy.get(subId), null);
		_privateBuffers.put(subId, handle);
	    }
	    handle.putEvent(_pubId, subId, evt);
	}
    }
    
    /**
     * Put a group of events to individual subscribers.
     */
    private final void putSubEvents(Id subId, Buffer buffer) 
	throws BufferFullException 
    {
	synchronized(_sharedBuffer) {
	    BufferHandle handle = (BufferHandle)_privateBuffers.get(subId);
	    if (handle == null) {
		// create handle for subscriber
		handle = 
		    new SingleBufferHandle(_pubId, subId,
					   _suspendLimit);
		handle.addSubscriber(subId, _policy.get(subId), null);
		_privateBuffers.put(subId, handle);
	    }
	    handle.putEvents(_pubId, subId, buffer);
	}
    }
    
    /**
     * Creates a new buffer handle.
     *
     * @param pubId The publisher ID.
     * @param subkey The subscriber key.
     * @param suspendLimit The suspend limit.
     */
    public GroupBufferHandle(Id pubId, Object subkey, int suspendLimit) {
	_pubId = pubId;
	_subkey = subkey;
	_policy = new Hashtable();
	_sharedBuffer = new Buffer();
	_privateBuffers = new Hashtable();
	_suspendLimit = suspendLimit;
	_unigen = new Uniform(new MersenneTwister());
    }
}
