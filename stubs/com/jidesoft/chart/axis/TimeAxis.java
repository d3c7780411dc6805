// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;
import com.jidesoft.range.TimeRange;

/**
 * An axis of dates in epoch milliseconds; its range is always a TimeRange.
 */
public class TimeAxis extends Axis {

	public TimeAxis(TimeRange range) {
		setTickCalculator(new DefaultTimeTickCalculator());
		setRange(range, false);
	}

	@Override
	protected Range<?> createRange(double lower, double upper) {
		return new TimeRange((long) lower, (long) upper);
	}
}
