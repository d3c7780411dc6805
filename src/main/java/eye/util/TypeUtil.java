package eye.util;

public class TypeUtil {

	/** true when the iterable is not null and has at least one element */
	public static boolean hasContents(Iterable<?> iterable) {
		// Only asks whether there is a first element and never reads one.
		return iterable != null && iterable.iterator().hasNext();
	}
}
