/*
 * Subscriber-side protocol built on BaseProtocol that refuses subscriptions arriving over an
 * aggregated link from a remote address.
 */
package solar.service.pack.proto;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Id;

/*
 * Buffer-packing subscriber protocol implementation.
 */

public class InputProtocol extends BaseProtocol
{
    /**
     * Throws an Error rather than an Exception, so catch(Exception) handlers let it propagate.
     */
    public void addSubscriber(Id pubId, Id subId, Object policy, Address from) {
	throw new NoSuchMethodError("Protocol does not support aggregated "+
				    "link subscription.");
    }

    public InputProtocol(int bt, int mt, int st) {
	super(bt, mt, st);
	_log = Logger.getLogger(InputProtocol.class);
    }
}
