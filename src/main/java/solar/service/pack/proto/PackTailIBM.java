package solar.service.pack.proto;

import java.util.Hashtable;
import java.util.Iterator;

import solar.api.Event;
import solar.api.Id;
import solar.module.protocol.BufferFullException;

/**
 * Implements a "Pack on tail" input buffer manager.
 */
public class PackTailIBM implements InputBufferManager
{
    /**
     * State.
     */
    protected BaseProtocol.ProtocolState _state;

    /**
     * Put an event into buffer to be packed if necessary.
     */
    public void putEvent(Id pubId, Id subId, Event evt) 
	throws BufferFullException
    {
	// The whole protocol state is the monitor here, so the size accounting and the notification of
	// waiting senders stay consistent.
	synchronized(_state) {
	    Hashtable handles = (Hashtable)_state._buffers.get(pubId);
	    int nsize = 0;
	    int osize = 0;
	    for(Iterator itr = handles.values().iterator(); itr.hasNext();) {
		// Whether to pack is decided before the put, from the total size, which may already
		// include events added by earlier handles in this loop.
		boolean pack = (_state._size >= _state._memoryLimit);
		BufferHandle handle = (BufferHandle)itr.next();
		osize = handle.size();
		handle.putEvent(pubId, subId, evt);
		if (pack) {
		    System.out.println(_state._size);
		    handle.pack();
		}
		nsize = handle.size();
		// Only the net change is added to the total, so a pack that shrinks a buffer lowers
		// _state._size.
		_state._size += (nsize - osize);
	    }
	    // notify senders
	    if (_state._size > 0) {
		_state.notifyAll();
	    }
	}
    }

    /**
     * New tail packer.
     */
    public PackTailIBM(BaseProtocol.ProtocolState state) {
	_state = state;
    }
}
