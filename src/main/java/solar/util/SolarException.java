/*
 * Checked exception that can carry a message and a nested cause, held through NestableException.
 */
package solar.util;

import org.apache.commons.lang.exception.NestableException;

/**
 * Simple Nestable exception.
 */
public class SolarException extends NestableException {
	
	public SolarException() {
		super();
	}

	public SolarException(String msg) {
		super(msg);
	}

	public SolarException(Throwable nested) {
		super(nested);
	}

	public SolarException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
