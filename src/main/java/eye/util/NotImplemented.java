package eye.util;

/** Marks an operation that this class does not provide. */
public class NotImplemented extends UnsupportedOperationException {

	public NotImplemented(String what) {
		// For example, "save" gives "save is not implemented".
		super(what + " is not implemented");
	}
}
