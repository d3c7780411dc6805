package eye.util;

import java.util.LinkedHashMap;

/** A map of values by string key that keeps its keys in the order they were put. */
public class LinkedEyeMap<V> extends LinkedHashMap<String, V> {

	/** the value of key, which must be present */
	public V require(String key) {
		V value = get(key);
		// containsKey tells a key stored with null, which returns null, from a key that is absent,
		// which throws.
		if (value == null && !containsKey(key)) {
			throw new IllegalStateException("Key " + key + " is not in the map. Keys are " + keySet());
		}
		return value;
	}
}
