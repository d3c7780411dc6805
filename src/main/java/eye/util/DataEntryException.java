package eye.util;

/** The user typed something that cannot be accepted; always an expected user error. */
public class DataEntryException extends UserException {

	public DataEntryException(String message) {
		// Every instance passes true; no constructor lets a caller pass anything else.
		super(message, true);
	}
}
