package eye.client;

import eye.page.stock.EyeRef;
import eye.transfer.EyeType;

import java.util.Date;
import java.util.List;

/**
 * Links a column type to the Java class its values have once loaded (see TsvLoader), which is
 * what tables need for sorting and rendering.
 */
public class EyeTypeLinker {

	/**
	 * Null, and any type not listed below, gives Object.class.
	 */
	public static Class<?> getType(EyeType type) {
		if (type == null) {
			return Object.class;
		}
		switch (type) {
		case Boolean:
			return Boolean.class;
		// Prices and percents load as Double, like other decimals.
		case Float:
		case Price:
		case Percent:
			return Double.class;
		case Integer:
			return Integer.class;
		case Long:
		case Date:
			// Date cells hold epoch milliseconds
			return Long.class;
		case DateTime:
		case DateOnly:
			return Date.class;
		case String:
			return String.class;
		case StringList:
			return String[].class;
		case DateList:
			return List.class;
		// Both kinds of cell hold a ref to another record.
		case pickFilter:
		case homework:
			return EyeRef.class;
		default:
			return Object.class;
		}
	}

}
