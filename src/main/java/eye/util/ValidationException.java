package eye.util;

/** An object failed its consistency checks, see {@link Validatable}. */
public class ValidationException extends RuntimeException {

	/**
	 * Unchecked, so validate() can throw it without declaring it.
	 */
	public ValidationException(String message) {
		super(message);
	}
}
