package eye.vodel.term;

import eye.util.UserException;

/**
 * Text the user typed could not be read as a term or value. It is the user's doing, so it is
 * always expected; the cause, if any, says what went wrong underneath.
 */
public class UserParseException extends UserException {

	public UserParseException(String message) {
		// The true flag is what makes this error always expected.
		super(message, true);
	}

	public UserParseException(String message, Throwable cause) {
		super(message, true);
		initCause(cause);
	}
}
