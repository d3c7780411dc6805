package eye.util;

/**
 * A typed object with a name and a label. Subclasses may check or register a name in setName;
 * setRawName only stores it.
 */
public abstract class NamedObject extends TypedObject implements Namable, Labelable, PrettyPrintable {

	private String name;

	public NamedObject() {
	}

	public NamedObject(String name) {
		this.name = name;
	}

	/** the text that toPrettyString(String, StringBuilder) gives with no prefix */
	public static String defaultPrettyString(PrettyPrintable p) {
		StringBuilder builder = new StringBuilder();
		p.toPrettyString("", builder);
		return builder.toString();
	}

	@Override
	public abstract String getLabel();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The constructor stores the name directly and does not call setName.
		setRawName(name);
	}

	/** the label, or the name when there is no label */
	public String toHandle() {
		String label = getLabel();
		// Only a null label falls back to the name; an empty label is kept.
		return label != null ? label : getName();
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder builder) {
		builder.append(prefix).append(toString());
	}

	/** the name, which is what lists and combo boxes show */
	@Override
	public String toString() {
		// valueOf prints a missing name as "null" instead of throwing.
		return String.valueOf(getName());
	}

	/** for asserts: fails with a message naming what is missing when value is null */
	protected boolean assertRequired(String what, Object value) {
		// Returns true so it can stand inside an assert statement, which only runs when assertions
		// are enabled.
		if (value == null) {
			throw new AssertionError(this + " must have a " + what);
		}
		return true;
	}

	protected void setRawName(String name) {
		this.name = name;
	}
}
