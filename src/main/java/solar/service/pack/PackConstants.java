package solar.service.pack;

/**
 * Constants of the pack service: the attribute keys of its events.
 */
public interface PackConstants {
    // pack event attribute keys
    public static final String PACK_PUBID = "PACK_PUBID";
    /**
     * Each value is its constant's own name, so every pack key is distinct from the others and
     * from the subscribe keys.
     */
    public static final String PACK_SUBID = "PACK_SUBID";
    public static final String PACK_EVENT = "PACK_EVENT";
    public static final String PACK_FORWARDING = "PACK_FORWARDING";

    // subscribe event attribute keys
    public static final String SUBSCRIBE_PUBID = "SUBSCRIBE_PUBID";
    /**
     * Subscribe keys use their own prefix, so they never equal a pack key.
     */
    public static final String SUBSCRIBE_SUBID = "SUBSCRIBE_SUBID";
    public static final String SUBSCRIBE_POLICY = "SUBSCRIBE_POLICY";
    public static final String SUBSCRIBE_LASTHOP = "SUBSCRIBE_LASTHOP";
    public static final String SUBSCRIBE_FORWARDING = "SUBSCRIBE_FORWARDING";
}
