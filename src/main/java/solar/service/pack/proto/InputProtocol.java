package solar.service.pack.proto;

import org.apache.log4j.Logger;

import solar.api.Address;
import solar.api.Id;

/*
 * Buffer-packing subscriber protocol implementation.
 */

public class InputProtocol extends BaseProtocol
{
    private static Class inputProtocolClass;

    public void addSubscriber(Id pubId, Id subId, Object policy, Address from) {
	throw new NoSuchMethodError("Protocol does not support aggregated "+
				    "link subscription.");
    }

    static Class classForName(String class_name) {
	try {
	    // The class object is resolved once and cached in a static field for the logger.
	    return Class.forName(class_name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    public InputProtocol(int bt, int mt, int st) {
	super(bt, mt, st);
	// The check-then-assign is not synchronized; at worst two threads resolve the same class
	// twice.
	_log =  Logger.getLogger((inputProtocolClass != null) ? 
			     inputProtocolClass : 
			     (inputProtocolClass = 
			      classForName("solar.service.pack.proto.InputProtocol")));
    }
}
