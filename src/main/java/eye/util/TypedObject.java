package eye.util;

/**
 * An object with a type name. Unless one is set, the type is the simple class name without the
 * class family's suffix, e.g. a TextBoxVodel whose suffix is "Vodel" has the type "TextBox".
 */
public abstract class TypedObject implements HasType {

	private String type;

	/** the simple name of the first named class, without the suffix when it ends with it */
	static String typeOf(Class<?> c, String suffix) {
		// An anonymous class has an empty simple name.
		while (c.getSimpleName().isEmpty()) {
			// anonymous classes take the type of the class they extend
			c = c.getSuperclass();
		}
		String name = c.getSimpleName();
		// The length check keeps a class named exactly the suffix, e.g. "Vodel", from getting an
		// empty type.
		if (!suffix.isEmpty() && name.endsWith(suffix) && name.length() > suffix.length()) {
			return name.substring(0, name.length() - suffix.length());
		}
		return name;
	}

	public String getDefaultType() {
		return typeOf(getClass(), getTypeSuffix());
	}

	@Override
	public String getType() {
		// A null type means the default, which is worked out again on each call.
		return type != null ? type : getDefaultType();
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	/** the suffix every class of this family ends with, dropped from the default type */
	protected String getTypeSuffix() {
		return "";
	}
}
