package solar.service.pack.proto;

import org.apache.log4j.Logger;

import solar.api.Id;

/*
 * Buffer-packing forwarding protocol implementation.
 */

public class ForwardProtocol extends BaseProtocol
{
    public void addSubscriber(Id pubId, Id subId, Object policy) {
	throw new NoSuchMethodError("Protocol does not support individual "+
				    "local subscription.");
    }

    public ForwardProtocol(int bt, int mt, int st) {
	super(bt, mt, st);
	_log = Logger.getLogger(ForwardProtocol.class);
    }
}
