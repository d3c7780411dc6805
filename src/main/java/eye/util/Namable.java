package eye.util;

/** Something known by a name, the key it is stored under in a {@link NamedMap}. */
public interface Namable {

	/**
	 * NamedMap.put rejects an item whose name is null.
	 */
	String getName();
}
