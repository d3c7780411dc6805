// Stand-in for com.jidesoft.filter, written from the project's call sites only.
package com.jidesoft.filter;

/** Decides which values to hide. */
public interface Filter<T> {
	/** True to hide the value. */
	boolean isValueFiltered(T value);
}
