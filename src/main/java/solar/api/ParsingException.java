package solar.api;

import solar.util.SolarException;

/**
 * Bytes or text that do not parse.
 */
public class ParsingException extends SolarException {
	/**
	 * The constructors pass their arguments straight to SolarException.
	 */
	public ParsingException(String msg) {
		super(msg);
	}

	public ParsingException(String msg, Throwable nested) {
		super(msg, nested);
	}

	public ParsingException(Throwable nested) {
		super(nested);
	}
}
