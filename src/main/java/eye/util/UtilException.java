package eye.util;

/** Thrown by the util classes when their input cannot be handled. */
public class UtilException extends RuntimeException {

	public UtilException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
