package solar.service.pack.proto;

import org.apache.log4j.Logger;

import solar.api.Id;

/*
 * Buffer-packing publisher protocol implementation.
 */

public class OutputProtocol extends BaseProtocol
{
    private static Class outputProtocolClass;

    public void addSubscriber(Id pubId, Id subId, Object policy) {
	throw new NoSuchMethodError("Protocol does not support individual "+
				    "local subscription.");
    }

    static Class classForName(String class_name) {
	try {
	    // The lookup is cached in a static field, and a missing class is turned into an error
	    // rather than a checked exception.
	    return Class.forName(class_name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    public OutputProtocol(int bt, int mt, int st) {
	super(bt, mt, st);
	_log =  Logger.getLogger((outputProtocolClass != null) ? 
				 outputProtocolClass : 
				 (outputProtocolClass = 
				  classForName("solar.service.pack.proto.OutputProtocol")));
    }
}
