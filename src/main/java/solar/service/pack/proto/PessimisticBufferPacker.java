/*
 * Packs a buffer by keeping only the events that all three of the policy's cool, warm and hot
 * filters accept, with one shared session, and returns the kept events in a new buffer.
 */
package solar.service.pack.proto;

import solar.api.Event;
import solar.module.protocol.Buffer;
import solar.service.pack.PackFilter;
import solar.service.pack.PackPolicy;
import solar.service.pack.PackSession;
import solar.service.pack.comm.PackEvent;

/**
 * A {@link BufferPacker} implementation that filters with the cool, warm 
 * and hot filters.
 */
public class PessimisticBufferPacker implements BufferPacker 
{
    public PessimisticBufferPacker() {
    }
    
    public Buffer pack(Buffer buffer, PackPolicy policy) throws Exception 
    {
	System.out.println("PessimisticBufferPacker: packing "+buffer.size());
	Buffer newbuf = null;
	PackFilter cool = policy.getCoolFilter();
	PackFilter warm = policy.getWarmFilter();
	PackFilter hot = policy.getHotFilter();
	PackSession session = new PackSession();
	cool.startSession(session);
	warm.startSession(session);
	hot.startSession(session);
	PackEvent pe;
	newbuf = new Buffer();
	int size = buffer.size();
	for(int i=0; i<size; i++) {
	    pe = (PackEvent)buffer.get();
	    Event evt = pe.getEvent();
	    // Because of short-circuit evaluation, warm sees only events that cool accepted, and hot
	    // sees only events that both accepted.
	    if (cool.filter(evt) && 
		warm.filter(evt) &&
		hot.filter(evt)) 
	    {
		newbuf.put(pe);
	    }
	}
	// Sessions end in the same order they were started.
	cool.endSession(session);
	warm.endSession(session);
	hot.endSession(session);
	// Reports how many events were dropped: for example, 10 events in and 4 kept prints 6.
	System.out.println("PessimisticBufferPacker: packed "+
			   (size-newbuf.size()));
	return newbuf;
    }
}
