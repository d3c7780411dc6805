// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPointOHLC;
import com.jidesoft.chart.model.Chartable;

import java.util.List;

/**
 * Fits each axis to the data plotted on it with a twentieth of the span to spare at each end,
 * then widens it to take in zero where asked. A category x axis keeps its categories' range, and
 * an axis with no data keeps its range.
 */
public class ZeroAlignedAutoRanger implements AutoRanger {

	private static final double MARGIN = .05;

	private boolean alwaysIncludeXZero;
	private boolean alwaysIncludeYZeros;

	public void setAlwaysIncludeXZero(boolean include) {
		alwaysIncludeXZero = include;
	}

	public void setAlwaysIncludeYZeros(boolean include) {
		alwaysIncludeYZeros = include;
	}

	@Override
	public void adjustRanges(Chart chart) {
		List<ChartModel> models = chart.getModels();
		if (!(chart.getXAxis() instanceof CategoryAxis)) {
			double[] bounds = { Double.MAX_VALUE, -Double.MAX_VALUE };
			for (ChartModel m : models) {
				for (int i = 0; i < m.getPointCount(); i++) {
					Chartable c = m.getPoint(i);
					if (c != null) {
						include(bounds, c.getX().position());
					}
				}
			}
			apply(chart.getXAxis(), bounds, alwaysIncludeXZero);
		}
		for (int a = 0; a < chart.getYAxisCount(); a++) {
			Axis axis = chart.getYAxis(a);
			double[] bounds = { Double.MAX_VALUE, -Double.MAX_VALUE };
			for (ChartModel m : models) {
				if (chart.getYAxis(m) != axis) {
					continue;
				}
				for (int i = 0; i < m.getPointCount(); i++) {
					Chartable c = m.getPoint(i);
					if (c instanceof ChartPointOHLC) {
						include(bounds, ((ChartPointOHLC) c).getLow());
						include(bounds, ((ChartPointOHLC) c).getHigh());
					} else if (c != null) {
						include(bounds, c.getY().position());
					}
				}
			}
			apply(axis, bounds, alwaysIncludeYZeros);
		}
	}

	private static void include(double[] bounds, double v) {
		if (!Double.isNaN(v) && !Double.isInfinite(v)) {
			bounds[0] = Math.min(bounds[0], v);
			bounds[1] = Math.max(bounds[1], v);
		}
	}

	private static void apply(Axis axis, double[] bounds, boolean includeZero) {
		double lo = bounds[0];
		double hi = bounds[1];
		if (lo > hi) {
			return;
		}
		double margin = hi > lo ? (hi - lo) * MARGIN : Math.max(Math.abs(lo) * MARGIN, 1);
		lo -= margin;
		hi += margin;
		if (includeZero) {
			lo = Math.min(lo, 0);
			hi = Math.max(hi, 0);
		}
		axis.applyRange(lo, hi);
	}
}
