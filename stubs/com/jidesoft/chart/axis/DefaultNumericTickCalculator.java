// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Ticks at round steps (1, 2 or 5 times a power of ten), about eight to a range. Labels use the
 * number format that was set, or else as many decimals as the step needs.
 */
public class DefaultNumericTickCalculator implements TickCalculator<Double> {

	private static final int TARGET_TICKS = 8;

	private NumberFormat numberFormat;

	public void setNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	@Override
	public Tick[] calculateTicks(Range<Double> range) {
		double min = range.minimum();
		double max = range.maximum();
		if (!(max > min) || Double.isInfinite(max - min)) {
			return new Tick[] { new Tick(min, format(min, 1)) };
		}
		double step = niceStep((max - min) / TARGET_TICKS);
		long first = (long) Math.ceil(min / step - 1e-9);
		long last = (long) Math.floor(max / step + 1e-9);
		List<Tick> ticks = new ArrayList<Tick>();
		for (long i = first; i <= last; i++) {
			double value = i * step;
			ticks.add(new Tick(value, format(value, step)));
		}
		return ticks.toArray(new Tick[0]);
	}

	private String format(double value, double step) {
		if (numberFormat != null) {
			return numberFormat.format(value);
		}
		int decimals = (int) Math.max(0, -Math.floor(Math.log10(step)));
		StringBuilder pattern = new StringBuilder("#,##0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('0');
			}
		}
		return new DecimalFormat(pattern.toString()).format(value);
	}

	private static double niceStep(double raw) {
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double r = raw / magnitude;
		double nice = r < 1.5 ? 1 : r < 3 ? 2 : r < 7 ? 5 : 10;
		return nice * magnitude;
	}
}
