package solar.module.protocol;

import solar.util.SolarException;

/**
 * A buffer that takes no more events. Buffer puts and the buffer handles and
 * managers built on them declare it.
 */
public class BufferFullException extends SolarException {
}
