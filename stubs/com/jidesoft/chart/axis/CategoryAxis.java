// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Category;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis of categories: each category has a slot one unit wide around its position, and a tick
 * labelled with its name.
 */
public class CategoryAxis<T> extends Axis {

	public CategoryAxis(CategoryRange<T> range) {
		setTickCalculator(new CategoryTickCalculator());
		setRange(range, false);
	}

	public CategoryAxis(CategoryRange<T> range, String label) {
		this(range);
		setLabel(label);
	}

	/**
	 * The categories stay with the range they belong to, so zoom and pan narrow that range in
	 * place.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Range<?> createRange(double lower, double upper) {
		CategoryRange<T> range = (CategoryRange<T>) getRange();
		range.setMinimum(lower);
		range.setMaximum(upper);
		return range;
	}

	private class CategoryTickCalculator implements TickCalculator<T> {

		@Override
		public Tick[] calculateTicks(Range<T> range) {
			List<Tick> ticks = new ArrayList<Tick>();
			for (Category<T> c : (CategoryRange<T>) range) {
				ticks.add(new Tick(c.position(), c.getName()));
			}
			return ticks.toArray(new Tick[0]);
		}
	}
}
