// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

/**
 * Works out the ticks, labels included, for a range of an axis.
 */
public interface TickCalculator<T> {

	Tick[] calculateTicks(Range<T> range);
}
