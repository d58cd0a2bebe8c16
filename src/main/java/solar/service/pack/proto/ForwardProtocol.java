/*
 * A BaseProtocol with the same three limits, which logs under this class's logger.
 */
package solar.service.pack.proto;

import org.apache.log4j.Logger;

/*
 * Buffer-packing forwarding protocol implementation.
 */

public class ForwardProtocol extends BaseProtocol
{
    public ForwardProtocol(int bt, int mt, int st) {
	super(bt, mt, st);
	_log = Logger.getLogger(ForwardProtocol.class);
    }
}
