package eye.swing.common.graph;

import com.jidesoft.chart.util.Pair;

/**
 * Helpers shared by the charts.
 */
public class ChartUtil {

	/**
	 * True when two (min, max) ranges are close enough to be read off one axis: both spans are
	 * within a factor of 3 of each other and they overlap by at least half of the smaller span.
	 * For example 0..100 and 20..150 share an axis, 0..100 and 0..1000 do not. A missing range
	 * shares with nothing.
	 */
	public static boolean compatableAxis(Pair<Double, Double> range, Pair<Double, Double> target) {
		if (range == null || target == null) {
			return false;
		}
		double span1 = range.getSecond() - range.getFirst();
		double span2 = target.getSecond() - target.getFirst();
		double small = Math.min(span1, span2);
		double large = Math.max(span1, span2);
		// A zero span cannot be compared by ratio. A reversed range, whose span is negative, also
		// lands here.
		if (small <= 0) {
			// a flat range fits any range that contains it
			return range.getFirst() >= target.getFirst() && range.getSecond() <= target.getSecond()
					|| target.getFirst() >= range.getFirst() && target.getSecond() <= range.getSecond();
		}
		// For 0..100 and 0..1000, 1000 exceeds 3 times 100.
		if (large > small * 3) {
			return false;
		}
		double overlap = Math.min(range.getSecond(), target.getSecond())
				- Math.max(range.getFirst(), target.getFirst());
		// For 0..100 and 20..150 the overlap is 20..100, 80, at least half of 100.
		return overlap >= small / 2;
	}
}
