// Stand-in for com.macrofocus.treemap, written from the project's call sites only.
package com.macrofocus.treemap;

import java.util.List;

/**
 * Combines the values of a field over the leaves of a group into the group's value.
 */
public interface Aggregation {

	/** The group's value from its leaves' values (which may hold nulls); null when there is none. */
	Object aggregate(List<Object> values);
}
