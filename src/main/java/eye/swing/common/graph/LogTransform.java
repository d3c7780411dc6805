package eye.swing.common.graph;

import com.jidesoft.chart.axis.AxisTransform;

/**
 * Log scale for an axis of percent returns: a value v is placed at log10(100 + v), so a line that
 * doubles twice climbs the same height each time. Values at or below -100% have no logarithm and
 * are placed at the floor of -99.99%.
 */
public class LogTransform implements AxisTransform {

	private static final double FLOOR = 0.01;

	@Override
	public double transform(double value) {
		// For example 0 maps to 2, 100 to log10 200, and -100 or below to log10 0.01, which is -2.
		return Math.log10(Math.max(100 + value, FLOOR));
	}

	@Override
	public double inverseTransform(double position) {
		// A value below the floor comes back as -99.99, not as itself.
		return Math.pow(10, position) - 100;
	}
}
