// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.range.NumericRange;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * An axis of plain numbers, labelled through its numeric tick calculator.
 */
public class NumericAxis extends Axis {

	public NumericAxis() {
	}

	public NumericAxis(double lower, double upper) {
		setRange(new NumericRange(lower, upper), false);
	}

	public NumericAxis(NumericRange range, String label) {
		setRange(range, false);
		setLabel(label);
	}

	public NumericAxis(AutoPositionedLabel label) {
		setLabel(label);
	}

	/**
	 * A DecimalFormat pattern for the tick labels.
	 */
	public void setNumberFormat(String pattern) {
		setNumberFormat(new DecimalFormat(pattern));
	}

	public void setNumberFormat(NumberFormat format) {
		if (getTickCalculator() instanceof DefaultNumericTickCalculator) {
			((DefaultNumericTickCalculator) getTickCalculator()).setNumberFormat(format);
			// set again so the ticks are labelled anew
			setTickCalculator(getTickCalculator());
		}
	}
}
