/*
 * Unchecked counterpart that carries an optional message and cause through
 * NestableRuntimeException, so callers need not declare it.
 */
package solar.util;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Simple Nestable exception.
 */
public class SolarRuntimeException extends NestableRuntimeException {
	
	public SolarRuntimeException() {
		super();
	}

	public SolarRuntimeException(String msg) {
		super(msg);
	}

	public SolarRuntimeException(Throwable nested) {
		super(nested);
	}

	public SolarRuntimeException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
