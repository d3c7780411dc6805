package eye.util;

import java.util.HashMap;

/** A map of values by string key, for example one table row by column name. */
public class EyeMap<V> extends HashMap<String, V> {

	/** the value of key, which must be present */
	public V require(String key) {
		V value = get(key);
		// containsKey is consulted only for null, so a key mapped to null returns null instead of
		// failing.
		if (value == null && !containsKey(key)) {
			throw new IllegalStateException("Key " + key + " is not in the map. Keys are " + keySet());
		}
		return value;
	}
}
