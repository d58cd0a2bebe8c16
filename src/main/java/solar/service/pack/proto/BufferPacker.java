package solar.service.pack.proto;

import solar.module.protocol.Buffer;
import solar.service.pack.PackPolicy;

/**
 * Packs a buffer of pack events: gives the events a policy's filters keep.
 */
public interface BufferPacker
{
    /**
     * Pack a buffer with a policy.
     */
    public Buffer pack(Buffer buffer, PackPolicy policy) throws Exception;
}
