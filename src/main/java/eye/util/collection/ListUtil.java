package eye.util.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListUtil {

	/** an immutable empty list, for example to mark a list as no longer used */
	public static final List EMPTY_LIST = Collections.EMPTY_LIST;

	/**
	 * Raw and immutable; adding to it throws UnsupportedOperationException.
	 */
	@SafeVarargs
	public static <T> void addAll(List<? super T> list, T... items) {
		// Collections.addAll also accepts a list of a supertype of the items.
		Collections.addAll(list, items);
	}

	/** the words of text, split at white space */
	public static ArrayList<String> asStringList(String text) {
		ArrayList<String> result = new ArrayList<String>();
		// Blank text splits into one empty word, which the isEmpty check drops, so the result is
		// an empty list.
		for (String word : text.trim().split("\\s+")) {
			if (!word.isEmpty()) {
				result.add(word);
			}
		}
		return result;
	}

	/** a modifiable copy, safe to iterate while the original changes */
	public static <T> List<T> copy(Collection<? extends T> list) {
		// Only the list is copied; it holds the same elements.
		return new ArrayList<T>(list);
	}

	/** a modifiable list of the items */
	@SafeVarargs
	public static <T> ArrayList<T> create(T... items) {
		ArrayList<T> result = new ArrayList<T>(items.length);
		Collections.addAll(result, items);
		return result;
	}

	/** true when the list is neither null nor empty */
	public static boolean hasContent(Collection<?> list) {
		return list != null && !list.isEmpty();
	}

	/** replaces every element equal to original by replacement */
	public static <T> void replaceAll(List<T> list, T original, T replacement) {
		// Matches by equals; a null original replaces every null element.
		Collections.replaceAll(list, original, replacement);
	}
}
