// Stand-in for com.jidesoft.filter, written from the project's call sites only.
package com.jidesoft.filter;

/** Base for filters; subclasses decide in isValueFiltered. */
public abstract class AbstractFilter<T> implements Filter<T> {
}
