package solar.service.pack.proto;

import solar.api.Event;
import solar.api.Id;
import solar.module.protocol.Buffer;
import solar.module.protocol.BufferFullException;
import solar.service.pack.PackPolicy;

/**
 * An event buffer handle for a single subscriber.
 * 
 * See also its group counterpart, {@link GroupBufferHandle}.
 * 
 */
class SingleBufferHandle implements BufferHandle
{
    /**
     * Event buffers.
     */
    protected Buffer _buffer;
    protected boolean _suspended;
    protected int _suspendLimit;
    
    /**
     * Publisher ID.
     */
    protected Id _pubId;
    /**
     * Subscriber ID.
     */
    protected Id _subId;
    /**
     * Subscriber key.
     */
    protected Object _subkey;
    /**
     * Packer policy.
     */
    protected Object _policy;
    protected BufferPacker _packer;
    
    /**
     * Get the size of the buffers.
     */
    public synchronized int size() {
	// A suspended handle reports zero so it is skipped for sending; putEvent checks the buffer's
	// own size against the suspend limit.
	if (_suspended) {
	    return 0;
	}
	return _buffer.size();
    }
    
    /**
     * Get the publisher ID.
     *
     * @return The publisher ID.
     */
    public Id getPubId() {
	return _pubId;
    }

    /**
     * Get the subscriber key.
     *
     * @return The subscriber key.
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
	if (_subId == null) {
	    return false;
	} else {
	    return _subId.equals(subId);
	}
    }

    /**
     * Add a subscriber.
     * 
     * @param subId The subscriber ID.
     * @param policy The packing policy.
     * @param buffer The buffer to start with.
     */
    public synchronized void addSubscriber(Id subId, 
				    Object policy,
				    Buffer buffer) 
    {
	if (_subId == null) {
	    _subId = subId;
	} else if (!_subId.equals(subId)){
	    throw new IllegalArgumentException("Invalid subscriber ID "+
					       subId);
	}
	_policy = policy;
	// A null buffer keeps the current contents, so re-adding the same subscriber only replaces its
	// policy.
	_buffer = (buffer == null)? _buffer: buffer;
    }
    
    /**
     * Remove a subscriber.
     * 
     * @param subId The subscriber ID.
     * @return The buffer containing ousstanding events for the subscriber.
     */
    public synchronized Buffer removeSubscriber(Id subId) {
	// This throws for an unknown ID, unlike the group handle, which returns null.
	if (!hasSubscriber(subId)) {
	    throw new IllegalArgumentException("Invalid subscriber ID "+
					       subId);
	}
	// The handle can be reused afterwards: a new subscriber may be added and starts with an empty
	// buffer.
	_subId = null;
	Buffer ret = _buffer;
	_buffer = new Buffer();
	
	return ret;
    }
    
    /**
     * Put an event into the buffer.
     */
    public synchronized void putEvent(Id pubId, Id subId, Event evt) 
	throws BufferFullException 
    {
	_buffer.put(evt);
	// pack when suspended and over the limit
	if (isSuspended() && (_buffer.size() > _suspendLimit)) {
	    pack();
	}
    }
    
    /**
     * Put a group of events into the buffer.
     */
    public synchronized void putEvents(Id pubId, Id subId, Buffer buffer) 
	throws BufferFullException
    {
	_buffer.putAll(buffer.getAll());
	// pack when suspended and over the limit
	if (isSuspended() && (_buffer.size() > _suspendLimit)) {
	    pack();
	}
    }
    
    /**
     * Get the next event to send for this subscriber.
     */
    public synchronized BufferedEvent getBufferedEvent() {
	return 
	    new BufferedEvent(_pubId, _subId, _buffer.get());
    }
    
    /**
     * Pack outstanding events for this subscriber.
     */
    public synchronized void pack() {
	try {
	    // The policy must be a PackPolicy; on failure the old buffer is kept unchanged, although
	    // the packer may already have drained part of it.
	    _buffer = _packer.pack(_buffer, (PackPolicy)_policy);
	} catch(Exception ex) {
	    ex.printStackTrace();
	}
    }
    
    /**
     * Suspend the protocol.
     */
    public synchronized void suspend() {
	_suspended = true;
    }
    
    /**
     * Resume the protocol.
     */
    public synchronized void resume() {
	_suspended = false;
    }
    
    /**
     * Gets whether the protocol is suspended.
     */
    public synchronized boolean isSuspended() {
	return _suspended;
    }
    
    /**
     * Get a short description of this buffer handle.
     */
    public String toString() {
	return _pubId.toString()+" -> "+_subId+
	    " ["+size()+"]\n";
    }

    /**
     * Creates a new buffer handle.
     *
     * @param pubId The publisher ID.
     * @param subkey The subscriber key.
     * @param suspendLimit The suspend limit.
     */
    public SingleBufferHandle(Id pubId, Object subkey, int suspendLimit) {
	_pubId = pubId;
	_subkey = subkey;
	_suspended = false;
	_suspendLimit = suspendLimit;
	_buffer = new Buffer();
	// configure packer
	_packer = BufferPackerFactory.makeBufferPacker();
    }
}
