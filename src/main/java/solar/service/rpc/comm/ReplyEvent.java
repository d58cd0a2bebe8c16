/*
 * Wraps an RPC reply value and a block Id as the two attributes of a serialized event. The copying
 * constructor rebuilds one from any Event that holds those keys, and the getters read them back by
 * key.
 */
package solar.service.rpc.comm;

import java.util.Vector;

import solar.api.Attribute;
import solar.api.Event;
import solar.api.Id;
import solar.impl.SerializedEvent;
import solar.service.rpc.RpcConstants;

public class ReplyEvent extends SerializedEvent implements RpcConstants {

    public Object getReply() {
        return getValue(RPC_REPLY);
    }

    public Id getBlock() {
        return (Id) getValue(RPC_BLOCK);
    }

    /**
     * Only a non-null reply attribute counts, so an event carrying a reply of null is never
     * recognised here.
     */
    public static boolean isReplyEvent(Event evt) {
        return (evt.getValue(RPC_REPLY) != null);
    }

    public ReplyEvent(Object reply, Id block) {
        super(new Vector());
        _attributes.add(new Attribute(RPC_REPLY, reply));
        _attributes.add(new Attribute(RPC_BLOCK, block));
    }

    public ReplyEvent(Event evt) {
        super(new Vector());
        _attributes.add(new Attribute(RPC_REPLY, evt.getValue(RPC_REPLY)));
        _attributes.add(new Attribute(RPC_BLOCK, evt.getValue(RPC_BLOCK)));
    }
}
