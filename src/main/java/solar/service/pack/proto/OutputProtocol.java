/*
 * Publisher-side protocol built on BaseProtocol that refuses individual local subscriptions made
 * without a remote address.
 */
package solar.service.pack.proto;

import org.apache.log4j.Logger;

import solar.api.Id;

/*
 * Buffer-packing publisher protocol implementation.
 */

public class OutputProtocol extends BaseProtocol
{
    /**
     * Throws an Error, not an Exception, so catch(Exception) handlers do not stop it.
     */
    public void addSubscriber(Id pubId, Id subId, Object policy) {
	throw new NoSuchMethodError("Protocol does not support individual "+
				    "local subscription.");
    }

    public OutputProtocol(int bt, int mt, int st) {
	super(bt, mt, st);
	_log = Logger.getLogger(OutputProtocol.class);
    }
}
