package eye.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArrayUtil {

	/** a copy of array one longer, with item at the end */
	public static <T> T[] append(T[] array, T item) {
		// Arrays.copyOf keeps the runtime component type, so the result is a real T[] and not an
		// Object[].
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = item;
		return result;
	}

	/** the first index holding an item equal to item, or -1 */
	public static <T> int indexOf(T[] array, T item) {
		for (int i = 0; i < array.length; i++) {
			// A null item matches the first null slot instead of calling equals.
			if (array[i] == null ? item == null : array[i].equals(item)) {
				return i;
			}
		}
		return -1;
	}

	/** a copy of array with the given length, padded with nulls or cut off */
	public static <T> T[] resize(T[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/** the values of the list, which may hold no nulls */
	public static double[] toDoubleArray(List<Double> list) {
		double[] result = new double[list.size()];
		for (int i = 0; i < result.length; i++) {
			// Unboxing here throws NullPointerException on a null element.
			result[i] = list.get(i);
		}
		return result;
	}

	/** a modifiable list of the items */
	public static <T> List<T> toList(T[] array) {
		return new ArrayList<T>(Arrays.asList(array));
	}

	public static HashSet<String> toSet(String[] array) {
		return new HashSet<String>(Arrays.asList(array));
	}

	public static String toString(double[] array) {
		return Arrays.toString(array);
	}

	public static String toString(Object[] array) {
		// deepToString prints the contents of nested arrays rather than their identity.
		return Arrays.deepToString(array);
	}

	/** the items joined by separator, null items as empty text */
	public static String toString(Object[] array, String separator) {
		// StringUtils.join returns null for a null array.
		return StringUtils.join(array, separator);
	}
}
