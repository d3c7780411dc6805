package eye.util;

/** Something that can print itself, indented, for logs and debugging. */
public interface PrettyPrintable {

	/** appends this object to builder, each line starting with prefix */
	void toPrettyString(String prefix, StringBuilder builder);

	/**
	 * Prints with an empty prefix.
	 */
	default String toPrettyString() {
		return NamedObject.defaultPrettyString(this);
	}
}
