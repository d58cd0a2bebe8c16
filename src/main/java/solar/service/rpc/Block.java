package solar.service.rpc;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Used for thread blocking in RPC.
 * Each keyed block has one and only one unique RPC reply,
 * such that whoever consumes the block will delete
 * the block data.
 */
class Block {
    // list of blocked (key,value) pairs
    protected static Hashtable _blocks = new Hashtable();

    // object which represents a wake without value; represents
    // a null value, since a null value cannot be stored in a java
    // hashtable
    protected static final Object _nullobj = new Object();

    /**
     * Returns the original unique key instance added for the calling key.
     *
     * @throw IllegalArgumentException if the key does not exist.
     */
    public static Object getBlock(Object key) throws IllegalArgumentException {
        synchronized (_blocks) {
            if (!_blocks.containsKey(key))
                throw new IllegalArgumentException("RPC block "+key+" does not exist.");
            // Returns the stored key instance rather than the equal one passed in, because wait
            // and notify only pair on the same object; invoke waits on the stored instance.
            Vector vet = new Vector(_blocks.keySet());
            int index = vet.indexOf(key);
            return vet.elementAt(index);
        }
    }

    /**
     * Removes the passed key from the current list of blocked identifiers.
     */
    public static void removeBlock(Object key) {
        synchronized (_blocks) {
            _blocks.remove(key);
        }
    }

    /**
     * Makes the calling thread wait for the data value to be associated with
     * the blocked key.  This is already assumed to be synchronized on the key.
     *
     * @param timeout if zero, then wait forever, otherwise, wait only this
     * many milliseconds before stopping
     */
    public static Object waitBlock(Object key, long timeout) {
        // Caller must hold the key's monitor. A timeout, a notify and an interrupt all return here
        // alike.
        try {
            if (timeout == 0)
                key.wait();
            else
                key.wait(timeout);
        } catch (InterruptedException ie) { // kept for the caller
            Thread.currentThread().interrupt();
        }

        // returns the reply
        synchronized (_blocks) {
            // The entry is always removed. If nothing woke it, the value is still the placeholder
            // and null is returned, which the caller reads as a timeout.
            Object ret = _blocks.remove(key);
            if (ret.equals(_nullobj))
                return null;

            return ret;
        }
    }

    /**
     * To be done synchronized with the key, this inserts a value
     * into the RPC blocker hashtable, and the waiting thread(s) will
     * remove the block data.
     */
    public static void wakeBlock(Object key, Object obj) {
        synchronized (_blocks) {
            // Caller must hold the key's monitor for notifyAll; lock order is key first, then
            // _blocks.
            _blocks.put(key, obj);
            key.notifyAll();
        }
    }
    
    /**
     * Adds a key to the list of blocked identifiers, which are then wakeable
     * or waitable.
     */
    public static void putBlock(Object key) {
        synchronized (_blocks) {
            // The placeholder marks the call as pending; waitBlock turns it back into null.
            _blocks.put(key, _nullobj);
        }
    }

    // disallow instantiation
    private Block() {
    }
}
