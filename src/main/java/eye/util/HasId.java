package eye.util;

/** Something with a unique id. */
public interface HasId {

	/**
	 * A string id, unlike the long id of Modelable.
	 */
	String getId();
}
