// Stand-in for com.jidesoft.chart.fit, written from the project's call sites only.
package com.jidesoft.chart.fit;

import com.jidesoft.chart.model.AnnotatedChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.range.Range;

/**
 * Turns a function into a model of points that a chart draws as its line.
 */
public class LineFitter {

	private static final LineFitter INSTANCE = new LineFitter();

	private LineFitter() {
	}

	public static LineFitter getInstance() {
		return INSTANCE;
	}

	/**
	 * n points of the polynomial, evenly spaced from the lower to the upper end of the range.
	 */
	public AnnotatedChartModel createModel(Polynomial p, Range<?> xRange, int n) {
		return createModel("Polynomial", p, xRange, n);
	}

	static AnnotatedChartModel createModel(String name, Polynomial p, Range<?> xRange, int n) {
		DefaultChartModel model = new DefaultChartModel(name);
		double lo = xRange.minimum();
		double hi = xRange.maximum();
		for (int i = 0; i < n; i++) {
			double x = n == 1 ? lo : lo + (hi - lo) * i / (n - 1);
			model.addPoint(new ChartPoint(new RealPosition(x), new RealPosition(p.eval(x))));
		}
		return model;
	}
}
