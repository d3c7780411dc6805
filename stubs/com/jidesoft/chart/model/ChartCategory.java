// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

import com.jidesoft.range.Category;

/**
 * A category used as the x position of a point on a category axis; its position is its place in
 * the category range it is added to.
 */
public class ChartCategory<T> extends Category<T> {

	public ChartCategory(T value) {
		super(value);
	}
}
