/*
 * Packs a buffer by keeping only the events that its policy's cool filter accepts, run within one
 * filter session, and returns the kept events in a new buffer.
 */
package solar.service.pack.proto;

import solar.api.Event;
import solar.module.protocol.Buffer;
import solar.service.pack.PackFilter;
import solar.service.pack.PackPolicy;
import solar.service.pack.PackSession;
import solar.service.pack.comm.PackEvent;

/**
 * A {@link BufferPacker} implementation that filters with the cool filter 
 * only.
 */
public class OptimisticBufferPacker implements BufferPacker 
{
    public OptimisticBufferPacker() {
    }
    
    public Buffer pack(Buffer buffer, PackPolicy policy) throws Exception 
    {
	System.out.println("OptimisticBufferPacker: packing "+buffer.size());
	Buffer newbuf = null;
	PackFilter cool = policy.getCoolFilter();
	PackSession session = new PackSession();
	cool.startSession(session);
	PackEvent pe;
	newbuf = new Buffer();
	int size = buffer.size();
	// Iterates over a count taken before the loop, so the number of get() calls stays fixed even
	// if the buffer's size changes while it is read.
	for(int i=0; i<size; i++) {
	    pe = (PackEvent)buffer.get();
	    Event evt = pe.getEvent();
	    if (cool.filter(evt)) {
		newbuf.put(pe);
	    }
	}
	cool.endSession(session);
	// Reports how many events were dropped: for example, 10 events in and 7 kept prints 3.
	System.out.println("OptimisticBufferPacker: packed "+
			   (size-newbuf.size()));
	return newbuf;
    }
}
