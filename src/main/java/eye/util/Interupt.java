package eye.util;

/**
 * Unwinds the current flow on purpose, for example after a failure was already reported to the
 * user. Handlers only log it.
 */
public class Interupt extends RuntimeException {

	public Interupt() {
	}

	public Interupt(String message) {
		super(message);
	}

	/**
	 * Keeps the cause for the log; handlers do not report it to the user again.
	 */
	public Interupt(Throwable cause) {
		super(cause);
	}
}
