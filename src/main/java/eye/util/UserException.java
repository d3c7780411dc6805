package eye.util;

/**
 * An error meant to be shown to the user. An expected one is the user's doing (bad input, a
 * refused action) and is shown without a stack trace; an unexpected one is also reported with its
 * cause.
 */
public class UserException extends RuntimeException {

	public final boolean expected;

	public UserException(String message, boolean expected) {
		super(message);
		this.expected = expected;
	}

	/** Wraps a failure under a message for the user; never expected. */
	public UserException(String message, Throwable cause) {
		super(message, cause);
		// Always unexpected, so the cause is reported along with the message.
		this.expected = false;
	}
}
