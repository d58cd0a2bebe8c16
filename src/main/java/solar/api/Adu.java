package solar.api;

import java.io.Serializable;

/**
 * An application data unit: what a transport carries.
 */
public interface Adu extends Serializable {
	/**
	 * The bytes of this unit.
	 */
	public byte[] toBytes();
}
