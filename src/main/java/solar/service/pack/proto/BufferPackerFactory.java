package solar.service.pack.proto;

/**
 * Makes the buffer packer of the buffer handles.
 */
public class BufferPackerFactory
{
    /**
     * A packer that keeps the events all three filters of a policy keep.
     */
    public static BufferPacker makeBufferPacker() {
	// Always a PessimisticBufferPacker; nothing here selects another packer.
	return new PessimisticBufferPacker();
    }
}
