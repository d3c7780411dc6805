package eye.util.collection;

import java.util.HashMap;

public class MapUtil {

	/** a modifiable map holding the one entry */
	public static <K, V> HashMap<K, V> create(K key, V value) {
		// A HashMap, so a null key or value is accepted.
		HashMap<K, V> map = new HashMap<K, V>();
		map.put(key, value);
		return map;
	}
}
