package eye.util;

/** Something with a type name, see {@link TypedObject}. */
public interface HasType {

	String getType();

	/**
	 * In TypedObject a null type falls back to the type taken from the class name.
	 */
	void setType(String type);
}
