package eye.util;

import java.util.ArrayList;
import java.util.Arrays;

/** A list of named items, started from an array of them. */
public class NamedList<T> extends ArrayList<T> {

	public NamedList(T[] items) {
		// The elements are copied, so the list can grow and later changes to the array are not
		// seen.
		super(Arrays.asList(items));
	}
}
