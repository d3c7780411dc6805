package eye.util;

/** The user could not be logged in; the message, if any, says why. */
public class LoginEx extends RuntimeException {

	public LoginEx(String message) {
		super(message);
	}

	public LoginEx(String message, Throwable cause) {
		super(message, cause);
	}
}
