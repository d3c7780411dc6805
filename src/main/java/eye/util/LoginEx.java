package eye.util;

/** The user could not be logged in; the message, if any, says why and is shown to the user. */
public class LoginEx extends UserException {

	public LoginEx(String message) {
		// Marked expected, so the message is shown without a stack trace.
		super(message, true);
	}

	public LoginEx(String message, Throwable cause) {
		// A login failure with a cause counts as unexpected and is reported with that cause.
		super(message, cause);
	}
}
