package solar.service.pack.proto;

import solar.api.Event;
import solar.api.Id;
import solar.module.protocol.BufferFullException;

/*
 * Event buffer manager interface for input protocol.
 */

interface InputBufferManager
{
    /**
     * Put an event into buffer.
     */
    public void putEvent(Id pubId, Id subId, Event evt) 
	throws BufferFullException;
}
