package eye.util;

import java.util.Date;
import java.util.Objects;

public class ObjectUtil {

	/**
	 * Orders null first, numbers by value, and other values of one class by their natural order;
	 * values that cannot be compared so are ordered by their text.
	 */
	@SuppressWarnings("unchecked")
	public static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number && b instanceof Number) {
			// Compares across number classes, e.g. Integer 2 and Double 2.5. Longs beyond 2^53
			// lose precision in the conversion to double.
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		// Requiring the same class means compareTo never gets a value of another type.
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable<Object>) a).compareTo(b);
		}
		// Mixed values, e.g. a String and a Date, are ordered by their text.
		return a.toString().compareTo(b.toString());
	}

	/** true when both are null or a equals b */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * The parts as text, one after the other: numbers with grouping and few decimals, dates for
	 * display, arrays as lists of their formatted elements.
	 */
	public static String format(Object... parts) {
		// This is the case of a null varargs array, as from format((Object[]) null).
		if (parts == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder();
		for (Object part : parts) {
			builder.append(formatOne(part));
		}
		return builder.toString();
	}

	public static boolean notEquals(Object a, Object b) {
		return !equals(a, b);
	}

	private static String formatOne(Object o) {
		if (o == null) {
			return "null";
		} else if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			// Infinity is printed as "Infinity" and is not passed to formatDecimal.
			if (Double.isInfinite(d)) {
				return String.valueOf(d);
			}
			return NumberUtil.formatDecimal((Number) o);
		} else if (o instanceof Date) {
			return DateUtil.format(o);
		} else if (o instanceof Object[]) {
			Object[] array = (Object[]) o;
			StringBuilder builder = new StringBuilder("[");
			for (int i = 0; i < array.length; i++) {
				if (i > 0) {
					builder.append(", ");
				}
				builder.append(formatOne(array[i]));
			}
			return builder.append("]").toString();
		}
		return o.toString();
	}
}
