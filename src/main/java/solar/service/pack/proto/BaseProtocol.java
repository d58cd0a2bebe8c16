package solar.service.pack.proto;

import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Event;
import solar.api.Id;
import solar.api.ParsingException;
import solar.module.protocol.BufferFullException;
import solar.module.protocol.Protocol;
import solar.service.pack.PackException;
import solar.service.pack.PackPolicy;
import solar.service.pack.comm.PackEvent;
import solar.service.pack.lang.PolicyParser;

/**
 * Buffers the pack events of publishers for their subscribers and hands them
 * out to one sender. Per publisher, buffer handles are kept by subscriber
 * key: a destination address (a {@link GroupBufferHandle} for all the
 * subscribers reached there) or a local subscriber id (a
 * {@link SingleBufferHandle}). Events are put through a {@link PackTailIBM},
 * which packs the handles while the protocol holds more events than its
 * memory limit.
 */
public abstract class BaseProtocol implements Protocol
{
    /**
     * Key of the handle whose destination address is null.
     */
    protected static final Object NO_ADDRESS = new Object();

    protected Logger _log = Logger.getLogger(BaseProtocol.class);

    protected ProtocolState _state;
    protected InputBufferManager _ibm;
    protected Uniform _unigen = new Uniform(new MersenneTwister());

    /**
     * The state shared by a protocol and its buffer manager.
     */
    public static class ProtocolState {
	/**
	 * Publisher id to a Hashtable of subscriber key to BufferHandle.
	 */
	protected Hashtable _buffers = new Hashtable();
	/**
	 * Events held by the handles that are not suspended.
	 */
	protected int _size;
	/**
	 * The buffer limit the service configures; PackTailIBM packs on the
	 * memory limit and does not read it.
	 */
	protected int _bufferLimit;
	/**
	 * Held events from which each put packs the publisher's handles.
	 */
	protected int _memoryLimit;
	/**
	 * Events a suspended handle holds before it packs.
	 */
	protected int _suspendLimit;
    }

    /**
     * Add a publisher; nothing changes if it is there already.
     */
    public void addPublisher(Id pubId) {
	// Every read and write of the shared state holds the _state monitor, and getEvent also waits
	// on it.
	synchronized(_state) {
	    if (!_state._buffers.containsKey(pubId)) {
		_state._buffers.put(pubId, new Hashtable());
	    }
	}
    }

    /**
     * Remove a publisher and the events buffered for it.
     */
    public void removePublisher(Id pubId) {
	synchronized(_state) {
	    // _size counts only events of handles that are not suspended. A suspended handle reports
	    // size 0, so subtracting its size keeps the count right.
	    Hashtable handles = (Hashtable)_state._buffers.remove(pubId);
	    if (handles != null) {
		for(Iterator itr = handles.values().iterator(); itr.hasNext();) {
		    _state._size -= ((BufferHandle)itr.next()).size();
		}
	    }
	}
    }

    /**
     * Whether the publisher is there.
     */
    public boolean hasPublisher(Id pubId) {
	synchronized(_state) {
	    return _state._buffers.containsKey(pubId);
	}
    }

    /**
     * Add a local subscriber of a publisher, in its own handle keyed by its
     * id. A subscriber added again takes the new policy.
     */
    public void addSubscriber(Id pubId, Id subId, Object policy) {
	synchronized(_state) {
	    // pubId must have been added with addPublisher first, or handles is null.
	    Hashtable handles = (Hashtable)_state._buffers.get(pubId);
	    BufferHandle handle = (BufferHandle)handles.get(subId);
	    if (handle == null) {
		handle = new SingleBufferHandle(pubId, subId, _state._suspendLimit);
		handles.put(subId, handle);
	    }
	    // A policy text that does not parse throws IllegalArgumentException from here.
	    handle.addSubscriber(subId, makePolicy(policy), null);
	    _log.debug("add " + subId + " for " + pubId);
	}
    }

    /**
     * Add a subscriber of a publisher reached through an address, in the
     * handle of that address. A subscriber added again takes the new policy.
     */
    public void addSubscriber(Id pubId, Id subId, Object policy, Address from) {
	synchronized(_state) {
	    Hashtable handles = (Hashtable)_state._buffers.get(pubId);
	    // A Hashtable takes no null key, so a null address is stored under NO_ADDRESS. The handle
	    // itself keeps from as null.
	    Object key = (from == null) ? NO_ADDRESS : from;
	    BufferHandle handle = (BufferHandle)handles.get(key);
	    if (handle == null) {
		handle = new GroupBufferHandle(pubId, from, _state._suspendLimit);
		handles.put(key, handle);
	    }
	    handle.addSubscriber(subId, makePolicy(policy), null);
	    _log.debug("add " + subId + " at " + from + " for " + pubId);
	}
    }

    /**
     * Put a pack event for the subscribers of its publisher, or, if subId is
     * neither null nor the publisher's id, for that subscriber alone.
     */
    public void putEvent(Event evt, Id subId) throws PackException {
	try {
	    // evt must be a PackEvent, since its publisher id picks the handles. A full buffer comes
	    // out as PackException.
	    _ibm.putEvent(((PackEvent)evt).getPubId(), subId, evt);
	} catch(BufferFullException ex) {
	    throw new PackException(ex);
	}
    }

    /**
     * Get the next event of a handle that holds one, waiting until there is
     * one. Among such handles one is chosen at random.
     */
    public Object getEvent() throws InterruptedException {
	synchronized(_state) {
	    while (true) {
		// Rebuilt on every pass, because handles fill, empty and get suspended while wait releases
		// the lock.
		List ready = new Vector();
		for(Iterator itr = _state._buffers.values().iterator();
		    itr.hasNext();)
		{
		    Hashtable handles = (Hashtable)itr.next();
		    for(Iterator hitr = handles.values().iterator();
			hitr.hasNext();)
		    {
			BufferHandle handle = (BufferHandle)hitr.next();
			if (handle.size() > 0) {
			    ready.add(handle);
			}
		    }
		}
		if (ready.size() > 0) {
		    // A random pick keeps the table's iteration order from always serving the same handle
		    // first. nextIntFromTo includes both ends, so the range is 0 to size-1.
		    BufferHandle handle = (BufferHandle)
			ready.get(_unigen.nextIntFromTo(0, ready.size()-1));
		    // One event leaves a handle that is not suspended, so the count drops by one.
		    _state._size--;
		    return handle.getBufferedEvent();
		}
		// Releases _state until notified; resumeSubscriber notifies when sendable events exist.
		// The loop checks again, since another caller may take them first.
		_state.wait();
	    }
	}
    }

    /**
     * Suspend the handles of a subscriber key, or those a subscriber id is
     * in: they keep their events and hand out none.
     */
    public void suspendSubscriber(Object subkey) {
	synchronized(_state) {
	    for(Iterator itr = getHandles(subkey).iterator(); itr.hasNext();) {
		BufferHandle handle = (BufferHandle)itr.next();
		// The sizes before and after give the change in sendable events. Suspending drops size()
		// to zero, so _size falls by what the handle held. For example, a handle holding 3 lowers
		// _size by 3.
		int osize = handle.size();
		handle.suspend();
		_state._size += (handle.size() - osize);
	    }
	}
    }

    /**
     * Resume the handles of a subscriber key, or those a subscriber id is in.
     */
    public void resumeSubscriber(Object subkey) {
	synchronized(_state) {
	    for(Iterator itr = getHandles(subkey).iterator(); itr.hasNext();) {
		BufferHandle handle = (BufferHandle)itr.next();
		int osize = handle.size();
		handle.resume();
		_state._size += (handle.size() - osize);
	    }
	    // Waiting getEvent callers are woken only when there is something to take.
	    if (_state._size > 0) {
		_state.notifyAll();
	    }
	}
    }

    /**
     * The handles of a subscriber key, or those a subscriber id is in.
     */
    private final List getHandles(Object subkey) {
	// Runs under the _state lock, which both callers hold.
	List ret = new Vector();
	for(Iterator itr = _state._buffers.values().iterator(); itr.hasNext();) {
	    Hashtable handles = (Hashtable)itr.next();
	    for(Iterator hitr = handles.values().iterator(); hitr.hasNext();) {
		BufferHandle handle = (BufferHandle)hitr.next();
		// A key matches a handle's own key. An Id also matches any handle that holds that
		// subscriber, such as a group handle.
		if (subkey.equals(handle.getSubKey()) ||
		    ((subkey instanceof Id) && handle.hasSubscriber((Id)subkey)))
		{
		    ret.add(handle);
		}
	    }
	}
	return ret;
    }

    /**
     * A subscriber without a policy packs with one that keeps every event;
     * a policy in its text form is read with {@link PolicyParser}.
     *
     * @throws IllegalArgumentException if the text is not a pack policy.
     */
    private final Object makePolicy(Object policy) {
	// ParsingException is checked, so it is rethrown as IllegalArgumentException to fit the
	// callers' signatures.
	if (policy instanceof String) {
	    try {
		return PolicyParser.parse((String)policy);
	    } catch(ParsingException ex) {
		throw new IllegalArgumentException(ex.getMessage());
	    }
	}
	// Any other object passes through unchanged as the policy.
	return (policy == null) ? new PackPolicy() : policy;
    }

    /**
     * A protocol of the given buffer, memory and suspend limits.
     */
    public BaseProtocol(int bt, int mt, int st) {
	_state = new ProtocolState();
	_state._bufferLimit = bt;
	_state._memoryLimit = mt;
	_state._suspendLimit = st;
	// Built last, because PackTailIBM takes the state with its limits already set.
	_ibm = new PackTailIBM(_state);
    }
}
