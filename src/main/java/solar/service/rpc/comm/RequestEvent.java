/*
 * Packs an RPC request, a handler name and a block Id into a serialized event's attributes and
 * reads them back by key. The copying constructor rebuilds the event from any Event holding those
 * keys.
 */
package solar.service.rpc.comm;

import java.util.Vector;

import solar.api.Attribute;
import solar.api.Event;
import solar.api.Id;
import solar.api.Request;
import solar.impl.SerializedEvent;
import solar.service.rpc.RpcConstants;

public class RequestEvent extends SerializedEvent implements RpcConstants {

    public Request getRequest() {
        return (Request) getValue(RPC_REQUEST);
    }

    public String getHandler() {
        return (String) getValue(RPC_HANDLER);
    }

    public Id getBlock() {
        return (Id) getValue(RPC_BLOCK);
    }

    /**
     * Detection rests only on the request attribute being non-null; handler and block are not
     * checked.
     */
    public static boolean isRequestEvent(Event evt) {
        return (evt.getValue(RPC_REQUEST) != null);
    }

    public RequestEvent(Request request, String handler, Id block) {
        super(new Vector());
        _attributes.add(new Attribute(RPC_REQUEST, request));
        _attributes.add(new Attribute(RPC_HANDLER, handler));
        _attributes.add(new Attribute(RPC_BLOCK, block));
    }

    /**
     * Values are copied as found, so a value of the wrong type shows up later as a
     * ClassCastException in getRequest, getHandler or getBlock.
     */
    public RequestEvent(Event evt) {
        super(new Vector());
        _attributes.add(new Attribute(RPC_REQUEST, evt.getValue(RPC_REQUEST)));
        _attributes.add(new Attribute(RPC_HANDLER, evt.getValue(RPC_HANDLER)));
        _attributes.add(new Attribute(RPC_BLOCK, evt.getValue(RPC_BLOCK)));
    }
}
