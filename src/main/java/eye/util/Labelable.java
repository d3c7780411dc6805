package eye.util;

/** Something with a label, the text shown to the user. */
public interface Labelable {

	/**
	 * May be null; NamedObject.toHandle then uses the name instead.
	 */
	String getLabel();
}
